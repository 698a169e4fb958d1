/*
 * Downloads cab positions off the calling thread through a RoboGuice async task and hands the
 * list, together with the type given at construction, to a listener. call runs the download and
 * onSuccess forwards its result. onException only logs the error, so when a download fails the
 * listener is not called.
 */
package pe.alvavex.cabs;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;

import java.util.List;

import pe.alvavex.entity.SingleCabLocation;

import roboguice.util.RoboAsyncTask;

public class GetCabLocationsTask extends RoboAsyncTask<List<SingleCabLocation>> {

    @Inject
    private CabLocationsDownloader cabLocationsDownloader;

    private CabLocationsListener cabLocationsListener;
    private String type;

    public GetCabLocationsTask(Context context, CabLocationsListener listener, String type) {
        super(context);
        this.cabLocationsListener = listener;
        this.type = type;
    }

    @Override
    public List<SingleCabLocation> call() throws Exception {
        return cabLocationsDownloader.getCabLocations(null);
    }

    @Override
    protected void onSuccess(final List<SingleCabLocation> cabLocations) throws Exception {
        // The type string is passed through unchanged, so the listener filters by whatever type
        // the task was created with.
        cabLocationsListener.onNewCabsPositions(cabLocations, type);
    }

    @Override
    protected void onException(final Exception e) throws RuntimeException {
        Log.e(getClass().getName(), "Error during downloading cabs positions", e);
    }
}
