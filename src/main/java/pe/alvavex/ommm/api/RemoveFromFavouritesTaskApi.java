/*
 * Deletes a favourite on the server in the background. On success it broadcasts a
 * "favourite_removed" intent carrying the place, so any registered receiver can update its own
 * list.
 */
package pe.alvavex.ommm.api;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;
import pe.alvavex.entity.Place;

public class RemoveFromFavouritesTaskApi extends DialogApiAsyncTask<Void> {

    private Place place;

    @Inject
    private PlaceListFromServer placeListFromServer;

    public RemoveFromFavouritesTaskApi(Context ctx, Place place) {
        super(ctx);
        this.place = place;
    }

    @Override
    public Void call() throws Exception {
        placeListFromServer.removeFromFavourites(place);
        return null;
    }

    @Override
    protected void onSuccess(Void aVoid) throws Exception {
        Intent i = new Intent("favourite_removed");
        // This putExtra call compiles only because Place is Serializable or Parcelable, so the
        // place is copied into the intent.
        i.putExtra("place", place);
        getContext().sendBroadcast(i);
    }

}
