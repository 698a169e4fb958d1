/*
 * Background task that either creates a feedback entry from rating, factor and suggestion or, when
 * an id is given, updates that entry's phone. It then hands the resulting Feedback to the
 * listener.
 */
package pe.alvavex.ommm.api;

import android.content.Context;

import com.google.inject.Inject;

import pe.alvavex.api.DialogApiAsyncTask;
import pe.alvavex.entity.Feedback;

public class FeedbackSaveToServerTaskApi extends DialogApiAsyncTask<Feedback> {
	@Inject
	private FeedbackSaverToServer feedSaver;
	private FeedbackChangedListener feedListener;
	private String suggestion;
	private String id;
	private String phone;
	private float rating;
	@Inject
	private String factor;
	private Context context;
	
	public FeedbackSaveToServerTaskApi(Context context, float rating, String factor, String suggestion, String id, String phone, FeedbackChangedListener listener) {
		super(context);
		this.context = context;
		this.factor = factor;
		this.suggestion = suggestion;
		this.rating = rating;
		this.id = id;
		this.phone = phone;
		this.feedListener = listener;
	}

	
	public void dismiss() {
	}

	@Override
	public Feedback call() throws Exception {
		
		// An empty id selects the create path, and id must be non-null because equals is called on
		// it. With id "abc", only id and phone are sent; rating, factor and suggestion are
		// ignored.
		if(id.equals("")){
			return feedSaver.saveToServer(rating, factor, suggestion);
		}else{
			return feedSaver.updateToServer(id, phone);
		}
	}
	
	@Override
	protected void onSuccess(Feedback result) throws Exception {
		// The listener must be non-null; it receives the Feedback passed to onSuccess.
		feedListener.onFeedbackChanged(result);
	}
	



}
