// Stand-in for the Facebook SDK's Graph Request: "me" answers on the main thread with the profile in
// stubs/facebook-user.json, or in the file that the system property stubs.facebook.user names.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final GraphUserCallback callback;

    private Request(GraphUserCallback callback) {
        this.callback = callback;
    }

    /**
     * The session is ignored in this stub, and no request goes out; the profile comes from the
     * file read in executeAsync.
     */
    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(callback);
    }

    public void executeAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = System.getProperty("stubs.facebook.user", "stubs/facebook-user.json");
                    final JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCompleted(new GraphUser() {
                                @Override
                                public JSONObject getInnerJSONObject() {
                                    return json;
                                }
                            }, new Response());
                        }
                    });
                } catch (Exception e) {
                    // A missing or unparsable file only prints the trace, and the callback never
                    // runs; the Facebook SDK instead calls back with a null user and an error in
                    // the Response.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
