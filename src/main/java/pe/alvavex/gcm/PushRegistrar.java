package pe.alvavex.gcm;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Random;

import pe.alvavex.entity.GcmRegistration;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;
import roboguice.util.RoboAsyncTask;

@ContextSingleton
public class PushRegistrar {

	public static interface ServerRegistrar{
		boolean register(final GcmRegistration registration) throws IOException;
		boolean unregister(final GcmRegistration regId) throws IOException;
	}

	private final static String TAG = "GCM";
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final boolean ALWAYS_REGISTER_ON_SERVER = true;
	@Inject public ServerRegistrar server;

	@Inject private Context context;
	@Inject private Random random;

	/**
	 * The maximum number of attempts to send the push registration to the 
	 * application server.
	 */
	private static final int MAX_ATTEMPTS = 5;

	/**
	 * The initial backoff time, in milliseconds, to use when retrying the
	 * push registration in the application server.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	/**
	 * Begins the push notification registration process.
	 */
	public void  register() {

		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);

		// An empty id means the device is not registered with GCM yet; GCM then calls
		// onRegistered, which does the server step.
		final String regId = GCMRegistrar.getRegistrationId(context);
		if (TextUtils.isEmpty(regId)) {
			GCMRegistrar.register(context, SENDER_ID);
		} else { 
			// The server call sleeps between retries, so it runs off the calling thread; a failed
			// registration undoes the GCM registration so the next register() starts fresh.
			final RoboAsyncTask<Void> registerOnServerTask = new RoboAsyncTask<Void>(context){
				public Void call() {
					final boolean registeredOnServer = registerOnServer(context, regId);
					if (!registeredOnServer){
						GCMRegistrar.unregister(context);
					}

					return null;
				}

				protected void onActivityDestroy(@Observes OnDestroyEvent onDestroyEvent) {
					Log.v(TAG, "Killing background thread %s");
					cancel(true);
				}

			};        	

			registerOnServerTask.execute();
		}

	}

	public void unregister(){
	}

	/**
	 * Register this account/device pair within the server.
	 *
	 */
	protected boolean registerOnServer(Context context, String regId) {

		boolean registered = false;
		Log.i(TAG, "registering device (registrationId = " + regId + ")");

		// Jitter of 0 to 999 ms is added once, then doubled after each failure: with 2000 + 300
		// the waits are 2300, 4600, 9200 and 18400 ms.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {

				if (!server.register(new GcmRegistration(regId))) {
					throw new IOException("Server refused registration");
				}
				// Marks the device as registered on the server so onUnregistered knows to tell the
				// server later.
				GCMRegistrar.setRegisteredOnServer(context, true);

				return true;

			} catch (IOException e) {
				// Retry on any error, doubling the backoff each time.
				Log.e(TAG, "Failed to register on attempt " + i, e);
				// No sleep after the last failed attempt; the loop ends and false is returned.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d(TAG, "Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag so the caller can still see the cancellation.
					Thread.currentThread().interrupt();
					return registered;
				}
				backoff *= 2;
			}
		}

		return registered;
	}

	/**
	 * Logs the unregistration of this device; nothing is sent to the server.
	 */
	protected void unregisterOnServer(Context context, String regId) {
		Log.i(TAG, "unregistering device (regId = " + regId + ")");
	}

}
