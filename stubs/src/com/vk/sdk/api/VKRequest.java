// Stand-in for the VK SDK's request: reads the signed-in user off the main thread and answers on it
// as {"response":[user]}, keeping id, first_name, last_name and the fields asked for.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a local JSON file instead of calling the VK API over the network, and any failure, such as
 * a missing file, reaches onError as an empty VKError, unlike the SDK's, which carries the error's
 * details.
 */
public class VKRequest {
    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }
    }

    private final VKParameters parameters;

    VKRequest(VKParameters parameters) {
        this.parameters = parameters;
    }

    public void executeWithListener(final VKRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final VKResponse response = new VKResponse();
                try {
                    String path = System.getProperty("stubs.vk.user", "stubs/vk-user.json");
                    JSONObject user = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                    Set<String> keep = new HashSet<String>(Arrays.asList("id", "first_name", "last_name"));
                    for (String field : String.valueOf(parameters.get(VKApiConst.FIELDS)).split(","))
                        keep.add(field.trim());
                    for (Iterator<String> keys = user.keys(); keys.hasNext();)
                        if (!keep.contains(keys.next()))
                            keys.remove();
                    response.json = new JSONObject().put("response", new JSONArray().put(user));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.json != null)
                            listener.onComplete(response);
                        else
                            listener.onError(new VKError());
                    }
                });
            }
        }).start();
    }
}
