/*
 * Background task that sends one place to the server's favourites. It then broadcasts the place
 * app-wide; that broadcast happens in onSuccess, which ignores its Void argument.
 */
package pe.alvavex.ommm.api;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;
import pe.alvavex.entity.Place;

public class AddToFavouriteTaskApi extends DialogApiAsyncTask<Void> {

	@Inject
	private PlaceListFromServer placeListFromServer;
	private Place place;

	public AddToFavouriteTaskApi(Context ctx, Place place) {
		super(ctx);
		this.place = place;
	}

	@Override
	public Void call() throws Exception {
		placeListFromServer.addToFavourites(place);
		return null;
	}
	
	@Override
	protected void onSuccess(Void t) throws Exception {
		// Receivers must match the "favourite_added" action and read the "place" extra. This
		// putExtra call compiles only because Place is Parcelable or Serializable.
		Intent intent = new Intent("favourite_added");
		intent.putExtra("place", place);
		
		getContext().sendBroadcast(intent);
	}

}
