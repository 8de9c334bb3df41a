// Stand-in for the Facebook SDK's Session: opened by LoginButton with public_profile granted and
// reported to the status callback of the screen's UiLifecycleHelper.
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    private static Session active;
    static StatusCallback callback;

    private SessionState state = SessionState.CREATED;
    private final List<String> permissions = new ArrayList<String>();

    public static Session getActiveSession() {
        return active;
    }

    /** Opens a new active session with the given permissions and reports it on the main thread. */
    public static void openActive(List<String> granted) {
        active = new Session();
        active.permissions.addAll(granted);
        active.state = SessionState.OPENED;
        active.report();
    }

    private void report() {
        final StatusCallback target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null)
                    target.call(Session.this, state, null);
            }
        });
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        for (String p : request.permissions)
            if (!permissions.contains(p))
                permissions.add(p);
        report();
    }
}
