/*
 * Robolectric tests of the address picker and the add-sale form, driven through helpers from
 * AppTestSupport. The picker tests seed a last network fix and tap the map centre, then check the
 * result extras, the error for a point without a street address and the removal of location
 * listeners. The form test fills every field, feeds back picker and photo results, checks the
 * derived discount and size, then publishes and finds the sale through the server's search. The
 * last test refuses a past end date.
 */
package com.talrofen.saler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.talrofen.saler.activities.AddActivity;
import com.talrofen.saler.activities.AddressActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 14 and 15: adding a sale and picking its address. */
@RunWith(RobolectricTestRunner.class)
public class AddTest extends AppTestSupport {

    /**
     * Opens the date dialog, sets a date and confirms it. Month 4 is May because Calendar months
     * count from 0, which the expired_at check later matches as -05-17.
     */
    static void pickDate(View button, int yearsFromNow) {
        click(button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        picker.updateDate(c.get(Calendar.YEAR) + yearsFromNow, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /**
     * Seeds the shadow LocationManager with a network fix stamped with the current time, for
     * screens that read the last known network location.
     */
    static void lastLocation(double lat, double lng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    private static void tapMapCentre(Activity screen) {
        View map = ((SupportMapFragment) ((AddressActivity) screen).getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        int x = map.getWidth() / 2, y = map.getHeight() / 2;
        // A down and an up at the same point, both with event time 0, make one tap at the map's
        // centre.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static AddressActivity address(double lat, double lng) {
        lastLocation(lat, lng);
        // setup() takes the activity through create, start and resume; idling afterwards lets its
        // map and location work settle before the tap.
        AddressActivity screen = Robolectric.buildActivity(AddressActivity.class).setup().get();
        idle(100);
        tapMapCentre(screen);
        click(screen.findViewById(R.id.btnOk));
        return screen;
    }

    @Test
    public void addressPickerReturnsTheGeocodedPoint() throws Exception {
        AddressActivity screen = address(50.9401, 6.9601);
        // The picker closes itself once the geocoded address arrives; the result must be RESULT_OK
        // with both address extras equal.
        waitUntil(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(result.getStringExtra("ADDRESS_RU").contains("Cologne"));
        assertEquals(result.getStringExtra("ADDRESS_RU"), result.getStringExtra("ADDRESS_EN"));
    }

    @Test
    public void aPointWithoutAStreetAddressIsRefused() throws Exception {
        AddressActivity screen = address(0.5, -30.5);
        // The picker must refuse this point with ERROR_ADDRESS_EMPTY and stay open.
        waitUntil(() -> alertMessage().equals(app().getString(R.string.ERROR_ADDRESS_EMPTY)));
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void leavingThePickerBeforeAFixStopsItsLocationUpdates() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        ActivityController<AddressActivity> picker = Robolectric.buildActivity(AddressActivity.class).setup();
        // A listener is registered as soon as setup finishes; cancel and the destroy steps must
        // remove every one.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        click(picker.get().findViewById(R.id.btnCancel));
        picker.pause().stop().destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void addingASalePublishesItAndItsPhoto() throws Exception {
        account();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AddActivity screen = Robolectric.buildActivity(AddActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etName)).setText("Fresh fish");
        ((EditText) screen.findViewById(R.id.etDescription)).setText("Daily catch");
        ((SeekBar) screen.findViewById(R.id.seekBarSaleSize)).setProgress(25);
        EditText base = screen.findViewById(R.id.etBase);
        base.setText("200");
        // With the seekbar at 25, losing focus on a base of 200 must fill the discount as 200 × (1
        // − 0.25) = 150.
        screen.onFocusChange(base, false);
        EditText discount = screen.findViewById(R.id.etDiscount);
        assertEquals("150", discount.getText().toString());
        discount.setText("120");
        screen.onFocusChange(discount, false);
        // In the other direction, a discount of 120 sets the size to (200 − 120) / 200 = 40
        // percent.
        assertEquals("40", text(screen, R.id.tvSaleSize));

        click(screen.findViewById(R.id.btnCategory));
        ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.lvCategories);
        // Picks the third row; the published sale must later carry category 3.
        click(categories.getAdapter().getView(2, null, categories).findViewById(R.id.rlCategory));
        pickDate(screen.findViewById(R.id.btnDateFinish), 1);

        click(screen.findViewById(R.id.btnAdress));
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The geocode reply for the Cologne point is fetched directly and handed back in both
        // address extras, as the picker returns them.
        JsonObject place = http("GET", "maps/api/geocode/json?latlng=50.9401,6.9601&sensor=false&language=en", null);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("ADDRESS_RU", place.toString()).putExtra("ADDRESS_EN", place.toString()));

        click(screen.findViewById(R.id.btnSelectPhoto));
        // First a gallery pick, which is copied into the form's photo file.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnGalery));
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(app().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), png());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        click(screen.findViewById(R.id.btnSelectPhoto));
        // Then a camera shot; both sources share one file, so the uploaded photo must be the
        // camera bytes, not the gallery ones.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera));
        byte[] shot = Files.readAllBytes(new File("src/main/res/drawable/no_photo.png").toPath());
        takePhoto(screen, shot);
        click(screen.findViewById(R.id.btnAdress));
        // A second address pick is cancelled; the address asserted after publishing shows the
        // first pick is kept.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        // 3000000000 is above Integer.MAX_VALUE (2147483647); publishing must stop at ERROR_PARAMS
        // before the loader appears.
        base.setText("3000000000");
        click(screen.findViewById(R.id.rlPublish));
        assertEquals(app().getString(R.string.ERROR_PARAMS), alertMessage());
        assertFalse(loading());
        base.setText("200");
        click(screen.findViewById(R.id.rlPublish));
        waitUntil(screen::isFinishing);
        // Finds the published sale by name through the search endpoint for the Cologne geo tag.
        JsonObject sale = http("GET", "Sale/Search/Cologne?search=fresh%20fish", null).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(3, sale.get("category").getAsInt());
        assertEquals(40, sale.get("size").getAsInt());
        assertEquals(120, sale.get("discount_price").getAsInt());
        assertTrue(sale.get("address").getAsString().matches("Street \\d+, \\d+"));
        assertEquals("Cologne", sale.getAsJsonArray("geo_tags").get(0).getAsString());
        assertTrue(sale.get("expired_at").getAsString().matches("\\d{4}-05-17T00:00:00Z"));
        // The stored photo is fetched back and compared byte for byte with the camera shot.
        assertTrue(java.util.Arrays.equals(shot, fetch(sale.get("photo").getAsString())));
    }

    @Test
    public void aPastEndDateIsRefused() {
        AddActivity screen = Robolectric.buildActivity(AddActivity.class).setup().get();
        // An end date a year back must bring up ERROR_DATE_PAST and leave the button's hint text
        // in place.
        pickDate(screen.findViewById(R.id.btnDateFinish), -1);
        assertEquals(app().getString(R.string.ERROR_DATE_PAST), alertMessage());
        assertEquals(app().getString(R.string.H_ADD_SALE_DATEFINISH), ((android.widget.Button) screen.findViewById(R.id.btnDateFinish)).getText().toString());
    }
}
