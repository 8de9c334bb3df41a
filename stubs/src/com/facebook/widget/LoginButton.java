// Stand-in for the Facebook SDK's LoginButton: a click opens the active session with public_profile.
package com.facebook.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

public class LoginButton extends Button {
    public LoginButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                com.facebook.Session.openActive(Arrays.asList("public_profile"));
            }
        });
    }

    public void setApplicationId(String applicationId) {
    }
}
