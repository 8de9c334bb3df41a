/*
 * Robolectric tests of the demo pages, the main menu with its dialogs, and the about screen. The
 * demo test drives the page flipper by feeding swipes straight to its touch listener, then checks
 * the paging limits and the start button. The menu tests click each button and read which activity
 * was started or which alert was shown, both online and offline.
 */
package com.talrofen.saler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.talrofen.saler.activities.AboutActivity;
import com.talrofen.saler.activities.AddActivity;
import com.talrofen.saler.activities.CategoriesActivity;
import com.talrofen.saler.activities.DemoActivity;
import com.talrofen.saler.activities.MainActivity;
import com.talrofen.saler.activities.MapActivity;
import com.talrofen.saler.activities.RegistrationActivity;
import com.talrofen.saler.activities.WallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 to 6: the demo, the main menu and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestSupport {

    /**
     * Calls the view's own touch listener with a DOWN at x = from and an UP at x = to on the same
     * row, so the swipe bypasses the view's touch dispatch.
     */
    private static void swipe(View v, float from, float to) {
        View.OnTouchListener listener = shadowOf(v).getOnTouchListener();
        listener.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
        listener.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 100, 0));
    }

    @Test
    public void demoSwipesToTheLastScreenWhoseButtonOpensTheMenu() {
        DemoActivity demo = Robolectric.buildActivity(DemoActivity.class).setup().get();
        ViewFlipper flipper = demo.findViewById(R.id.viewFlipper);
        View button = demo.findViewById(R.id.btnGoToApp);
        assertEquals(4, flipper.getChildCount());
        assertEquals(4, ((LinearLayout) demo.findViewById(R.id.llDots)).getChildCount());
        // A 50-pixel move leaves the first page showing, while each of the 150-pixel swipes below
        // turns a page.
        swipe(flipper, 400, 350);
        assertEquals(0, flipper.getDisplayedChild());
        for (int i = 0; i < 3; i++)
            swipe(flipper, 400, 250);
        assertEquals(3, flipper.getDisplayedChild());
        // Swiping past the fourth and last page keeps it showing; the flipper does not wrap.
        swipe(flipper, 400, 250);
        assertEquals(3, flipper.getDisplayedChild());
        idle(700);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Swiping back from the last page hides the start button again.
        swipe(flipper, 250, 400);
        assertEquals(View.INVISIBLE, button.getVisibility());
        swipe(flipper, 400, 250);
        idle(700);
        click(button);
        next(demo, MainActivity.class);
        assertTrue(demo.isFinishing());
    }

    @Test
    public void mainMenuOpensItsScreensAndDialogs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main menu shows its help dialog on start, and dismissing it records HELP_MAIN.
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        click(help.findViewById(R.id.llMainHelp));
        assertTrue(settings().Get("HELP_MAIN", false));

        // The two arrays are paired by index, so they must keep the same length and order.
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own start.
        int[] buttons = { R.id.btnCatalog, R.id.btnAdd, R.id.btnMap, R.id.btnWall, R.id.btnRegistration };
        Class<?>[] screens = { CategoriesActivity.class, AddActivity.class, MapActivity.class, WallActivity.class, RegistrationActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            click(main.findViewById(buttons[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        click(main.findViewById(R.id.btnSettings));
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // Choosing About closes the settings dialog before opening the about screen.
        click(menu.findViewById(R.id.btnAbout));
        assertFalse(menu.isShowing());
        next(main, AboutActivity.class);

        // Back on the main menu raises an alert titled with the rating text.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app().getString(R.string.TEXT_RATE), shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void offlineTheMapAddAndRegistrationAreRefused() {
        offline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int id : new int[] { R.id.btnMap, R.id.btnAdd, R.id.btnRegistration }) {
            // Clearing the dialog record before each click keeps an earlier button's alert from
            // passing the check for this one.
            ShadowDialog.reset();
            click(main.findViewById(id));
            assertEquals(app().getString(R.string.ERROR_NO_INTERNET), alertMessage());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void mainMenuShowsTheUploadedAvatar() throws Exception {
        String auth = account();
        String url = upload("user/avatar?" + auth, png()).get("avatar").getAsString();
        // The avatar URL is stored as already uploaded, so the menu loads it from the server.
        settings().Set("AVATAR", url);
        settings().Set("AVATAR_UPLOADED", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView avatar = main.findViewById(R.id.ivAvatar);
        waitUntil(() -> avatar.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertNotNull(((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap());
    }

    @Test
    public void aboutShowsTheVersionAndTexts() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.5", text(about, R.id.tvVersion));
        assertTrue(text(about, R.id.tvAbout).startsWith("Sale'r shows the sales"));
        assertTrue(text(about, R.id.tvAboutPolicy).contains("location"));
    }
}
