// The start: plays the host's part for the app under Robolectric. Starts the replacement server
// (unless one already answers), launches SplashActivity, runs the main looper in real time, opens
// each activity the app starts and prints each screen's class and visible texts, dialogs included,
// until the app waits for the user. Run: mvn -B test -Dtest=AppHost
package server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrofen.saler.activities.SplashActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /** How long the app may stay still before it counts as waiting for the user. */
    private static final long QUIET_MS = 4000, LIMIT_MS = 60000;

    @Test
    public void run() throws Exception {
        StubServer.start();
        MediaProvider.register();
        Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print("screen", current.getClass().getName(), current.getWindow().getDecorView());
        Dialog shownDialog = null;
        long start = System.currentTimeMillis(), lastChange = start;
        while (System.currentTimeMillis() - lastChange < QUIET_MS && System.currentTimeMillis() - start < LIMIT_MS) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                print("screen", current.getClass().getName(), current.getWindow().getDecorView());
                lastChange = System.currentTimeMillis();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                print("dialog", dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
                lastChange = System.currentTimeMillis();
            }
        }
        System.out.println("The app waits for the user" + (current.isFinishing() ? " (its screen has closed)." : "."));
    }

    private static void print(String kind, String name, View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("== " + kind + ": " + name);
        for (String t : texts)
            System.out.println("   " + t);
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString().replace("\n", "\n   "));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
