/*
 * Robolectric tests of the splash screen's first and later starts and of the location service. On
 * a first start the licence appears; accepting creates the account and opens the demo, while
 * refusing closes the screen with no account. A later start starts the location service, deletes
 * expired sales, tries to upload a chosen avatar and opens the main menu exactly once, even across
 * a pause. The service test feeds a location fix and checks the stored place tags.
 */
package com.talrofen.saler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;

import com.talrofen.saler.activities.DemoActivity;
import com.talrofen.saler.activities.MainActivity;
import com.talrofen.saler.activities.SplashActivity;
import com.talrofen.saler.adapters.DBAdapter;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.services.GpsService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 3: the first start, a later start and the location tags. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    /**
     * Sets the splash up, lets 2 seconds of scheduled work pass and waits for the licence alert,
     * which it returns for the caller to answer.
     */
    private AlertDialog licence(ActivityController<SplashActivity> splash) throws Exception {
        splash.setup();
        idle(2000);
        waitUntil(() -> alertMessage().contains("Licence agreement of Sale'r"));
        return latestAlert();
    }

    @Test
    public void firstStartAcceptCreatesTheAccountAndOpensTheDemo() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        AlertDialog dialog = licence(splash);
        // The alert must carry the licence text from the file; its third line is compared.
        String licence = new String(Files.readAllBytes(Paths.get("stubs/license.txt")), StandardCharsets.UTF_8);
        assertTrue(alertMessage().contains(licence.split("\n")[2]));
        assertEquals("", settings().Get("KEY", ""));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !settings().Get("KEY", "").isEmpty());
        // Accepting clears the first-start flag and stores a 32-character secret beside the key.
        assertFalse(settings().Get("FIRST_START_V1_5", true));
        assertEquals(32, settings().Get("SECRET", "").length());
        next(splash.get(), DemoActivity.class);
    }

    @Test
    public void refusingTheLicenceLeavesNoAccountAndAsksAgain() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        licence(splash).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(2000);
        // Refusing finishes the splash with no account and no next screen.
        assertTrue(splash.get().isFinishing());
        assertEquals("", settings().Get("KEY", ""));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        ShadowDialog.reset();
        // A fresh splash must ask for the licence again.
        licence(Robolectric.buildActivity(SplashActivity.class));
    }

    @Test
    public void firstStartOfflineShowsTheErrorAndGoesNoFurther() throws Exception {
        offline();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(app().getString(R.string.ERROR_INTERNET_OFF), alertMessage());
        // Three seconds later the screen still has started nothing and the same error shows.
        idle(3000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(app().getString(R.string.ERROR_INTERNET_OFF), alertMessage());
    }

    @Test
    public void laterStartCleansOldSalesUploadsTheAvatarAndOpensTheMenu() throws Exception {
        account();
        ModelSale old = new ModelSale(), live = new ModelSale();
        old.sale_id("old");
        old.expired_at("2000-01-01T00:00:00Z");
        live.sale_id("live");
        live.expired_at("2099-01-01T00:00:00Z");
        DBAdapter dba = new DBAdapter(app());
        dba.UpdateSales(new ArrayList<>(Arrays.asList(old, live)));
        dba.Close();
        File avatar = new File(app().getCacheDir(), "avatar.png");
        // The avatar file holds three raw bytes and is marked as selected but not yet uploaded.
        Files.write(avatar.toPath(), new byte[] { 1, 2, 3 });
        settings().Set("AVATAR", avatar.getPath());
        settings().Set("AVATAR_SELECTED", true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle(2000);
        Intent service = shadowOf(splash).getNextStartedService();
        assertEquals(GpsService.class.getName(), service.getComponent().getClassName());
        // Once the upload is done, AVATAR holds a server URL, and the sale that expired in 2000 is
        // gone.
        waitUntil(() -> settings().Get("AVATAR_UPLOADED", false));
        assertTrue(settings().Get("AVATAR", "").matches("http://saler.example/uploads/avatar/\\w+\\.jpg"));
        dba = new DBAdapter(app());
        assertEquals(1, dba.GetSalesByCategory("", "0", null).size());
        dba.Close();
        next(splash, MainActivity.class);
        // A second call finds no further started activity, so the menu opened only once.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void laterStartWithAnAvatarItCannotSendOpensTheMenuOnce() throws Exception {
        account();
        settings().Set("AVATAR", new File(app().getCacheDir(), "gone.png").getPath());
        settings().Set("AVATAR_SELECTED", true);
        // The avatar file does not exist, so it cannot be sent in either pass. Each time the menu
        // still opens exactly once and AVATAR_UPLOADED stays false.
        for (boolean online : new boolean[] { true, false }) {
            if (!online)
                offline();
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idle(2000);
            next(splash, MainActivity.class);
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertFalse(settings().Get("AVATAR_UPLOADED", false));
        }
    }

    @Test
    public void aSplashLeftOnTheWayOpensTheMenuOnceOrNotAtAll() throws Exception {
        account();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(1000);
        // Pausing and resuming during the wait must not queue a second menu start.
        splash.pause().resume();
        idle(2000);
        next(splash.get(), MainActivity.class);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // A splash that is paused and never resumed opens nothing.
        left.pause();
        idle(3000);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void gpsServiceStoresTheTagsOfTheFix() throws Exception {
        Robolectric.buildService(GpsService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.9401);
        fix.setLongitude(6.9601);
        fix.setTime(System.currentTimeMillis());
        // The fix goes through the shadow location manager, and the service turns it into four
        // comma-joined tags.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitUntil(() -> !settings().Get("GEO_TAGS", "").isEmpty());
        assertEquals("Cologne,Cologne District,North Rhine-Westphalia,Germany", settings().Get("GEO_TAGS", ""));
        assertNotEquals("", settings().Get("GEO_TAGS", ""));
    }
}
