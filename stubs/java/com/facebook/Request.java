// Stand-in for com.facebook.Request of the Facebook Android SDK 3.x, with only the members the
// app calls. Nothing goes over the network: the "me" request answers with the account the open
// session signed in (see StandInAccount), and a photo upload succeeds only in an open session
// that was granted "publish_actions", when its parameters are kept in StandInAccount.posted().
// Any other case answers with an error. Callbacks run on the main thread, posted to the main
// looper.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Request {

    private static final String ME = "me";
    private static final String MY_PHOTOS = "me/photos";

    private final Session session;
    private final String graphPath;
    private final Callback callback;
    private Bundle parameters;

    private Request(Session session, String graphPath, Bundle parameters, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, ME, new Bundle(), new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    callback.onCompleted((GraphUser) response.getGraphObject(), response);
                }
            }
        });
    }

    public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
        newMeRequest(session, callback).executeAsync();
    }

    /** Uploads the image to the user's photos; the caller may add a "name" caption. */
    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        Bundle parameters = new Bundle();
        parameters.putParcelable("picture", image);
        return new Request(session, MY_PHOTOS, parameters, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** The request is answered as the session stands now; the callback runs later. */
    public void executeAsync() {
        // This runs the request on the calling thread. The SDK runs it on a background thread;
        // here only the callback waits for the main looper.
        final Response response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private Response execute() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookException("An open session is required."));
        }
        StandInAccount account = session.account();
        try {
            JSONObject json = new JSONObject();
            if (ME.equals(graphPath)) {
                json.put("id", account.id);
                json.put("name", account.name);
                if (account.name != null && account.name.trim().length() > 0) {
                    String name = account.name.trim();
                    json.put("first_name", name.split("\\s+")[0]);
                    if (name.contains(" ")) {
                        json.put("last_name", name.substring(name.lastIndexOf(' ') + 1));
                    }
                }
                if (session.getPermissions().contains("email")) {
                    json.put("email", account.email);
                }
            } else {
                if (!session.getPermissions().contains("publish_actions")) {
                    return new Response(null, new FacebookException("Requires extended permission: publish_actions"));
                }
                json.put("id", account.id + "_" + StandInAccount.post(parameters));
            }
            return new Response(new JsonGraphUser(json), null);
        } catch (JSONException e) {
            return new Response(null, new FacebookException(e.getMessage()));
        }
    }

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** A Graph answer held as JSON; also read as the user for "me". */
    private static final class JsonGraphUser implements GraphUser {

        private final JSONObject json;

        JsonGraphUser(JSONObject json) {
            this.json = json;
        }

        @Override
        public Map<String, Object> asMap() {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
            return map;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return json;
        }

        @Override
        public String getId() {
            return (String) json.opt("id");
        }

        @Override
        public String getName() {
            return (String) json.opt("name");
        }

        @Override
        public String getFirstName() {
            return (String) json.opt("first_name");
        }

        @Override
        public String getMiddleName() {
            return (String) json.opt("middle_name");
        }

        @Override
        public String getLastName() {
            return (String) json.opt("last_name");
        }

        @Override
        public String getUsername() {
            return (String) json.opt("username");
        }

        @Override
        public String getBirthday() {
            return (String) json.opt("birthday");
        }

        @Override
        public String toString() {
            return "GraphObject{" + json + "}";
        }
    }
}
