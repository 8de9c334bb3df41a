// Stand-in for the VK SDK's access token (a sign-in service that can't be had here).
package com.vk.sdk;

import android.content.Context;

import java.util.UUID;

public class VKAccessToken {
    public final String accessToken = UUID.randomUUID().toString().replace("-", "");

    public void saveTokenToSharedPreferences(Context context, String tokenKey) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(tokenKey, accessToken).commit();
    }
}
