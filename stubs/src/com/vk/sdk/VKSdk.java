// Stand-in for the VK SDK: authorize() hands a new token to the listener given to initialize(), on
// the main thread.
package com.vk.sdk;

import android.os.Handler;
import android.os.Looper;

public final class VKSdk {
    private static VKSdkListener listener;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        final VKSdkListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null)
                    target.onReceiveNewToken(new VKAccessToken());
            }
        });
    }
}
