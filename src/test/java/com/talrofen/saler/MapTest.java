/*
 * Robolectric tests of the map, route and full-screen image screens, run on sales made through the
 * shared test helpers. The map test places sales around the camera and waits for the markers. It
 * then taps them through the map projection and narrows them with the size control. The route test
 * hands the route screen a sale as JSON and checks the drawn line and its length text. The image
 * test uploads a photo, opens it by URL and closes it with a tap.
 */
package com.talrofen.saler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talrofen.saler.activities.DescriptionActivity;
import com.talrofen.saler.activities.DescriptionPreviewActivity;
import com.talrofen.saler.activities.ImageActivity;
import com.talrofen.saler.activities.MapActivity;
import com.talrofen.saler.activities.WayActivity;
import com.talrofen.saler.models.ModelSale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 16 to 18: the map, the route and the full-screen image. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestSupport {

    /**
     * Finds the map fragment by the shared R.id.map id, so the same helper serves both the map
     * screen and the route screen.
     */
    private static SupportMapFragment fragment(android.support.v4.app.FragmentActivity screen) {
        return (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    /**
     * Taps a marker as a user would: the map projection turns the marker's position into a screen
     * pixel, and a DOWN then an UP at that pixel go to the map view.
     */
    private static void tap(SupportMapFragment map, Marker marker) {
        Point p = map.getMap().getProjection().toScreenLocation(marker.getPosition());
        map.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
    }

    /**
     * Returns the first marker whose snippet equals the text, and fails the test when none does.
     * Here the snippet is a sale_id, and the helper does not check that the match is unique.
     */
    private static Marker only(GoogleMap map, String snippet) {
        for (Marker m : map.getMarkers())
            if (m.getSnippet().equals(snippet))
                return m;
        throw new AssertionError("no marker " + snippet);
    }

    @Test
    public void mapShowsClusteredSalesAroundTheCameraAndFiltersThem() throws Exception {
        sale("Map near A", 1, 10, "Maptown", 48.0, 5.0);
        sale("Map near B", 2, 40, "Maptown", 48.0001, 5.0001);
        JsonObject far = sale("Map far C", 3, 60, "Maptown", 48.003, 5.0);
        sale("Map other cat", 4, 60, "Maptown", 48.002, 5.0);
        // Category 4 is turned off, A and B lie about 13 m apart and merge into one cluster, and C
        // stands alone about 330 m north, so exactly two markers are expected.
        settings().Set("CAT4", false);
        AddTest.lastLocation(48.0, 5.0);
        MapActivity screen = Robolectric.buildActivity(MapActivity.class).setup().get();
        SupportMapFragment map = fragment(screen);
        waitUntil(() -> map.getMap().getMarkers().size() == 2);
        idle(600);
        String c = far.get("sale_id").getAsString();
        tap(map, only(map.getMap(), c));
        assertEquals("Map far C", new Gson().fromJson(next(screen, DescriptionActivity.class).getIntent().getStringExtra("sale"), ModelSale.class).name());
        // Of the two markers, the one whose snippet is not C's sale_id must be the cluster of A
        // and B.
        Marker cluster = null;
        for (Marker m : map.getMap().getMarkers())
            if (!m.getSnippet().equals(c))
                cluster = m;
        tap(map, cluster);
        assertTrue(next(screen, DescriptionPreviewActivity.class).getIntent().getStringExtra("cluster").contains("Map near B"));

        ((SeekBar) screen.findViewById(R.id.seekBarSaleSize)).setProgress(45);
        // The plus button lifts the seek bar from 45 to 50 and stores it. The map then drops A and
        // B, sized 10 and 40, and keeps only C, sized 60.
        click(screen.findViewById(R.id.btnPlus));
        assertEquals(50, settings().Get("MAP_SALE_SIZE", 0));
        waitUntil(() -> map.getMap().getMarkers().size() == 1);
        only(map.getMap(), c);
    }

    @Test
    @Config(qualifiers = "xxxhdpi")
    public void aDenseScreenShowsASalesOwnMapIcon() throws Exception {
        http("POST", "sale/AddSale?" + account(), "{\"name\":\"Branded\",\"category\":2,\"size\":30,\"lat\":40.0,\"lng\":-3.0,"
                + "\"category_icon\":\"shop\",\"geo_tags\":[\"Dense\"],\"expired_at\":\"2099-01-01T00:00:00Z\"}");
        // The sale's own icon is put in the cache so the marker can be drawn from it on this dense
        // screen.
        cached("http://app-host.example/uploads/sale/icon_shop_map.png");
        AddTest.lastLocation(40.0, -3.0);
        GoogleMap map = fragment(Robolectric.buildActivity(MapActivity.class).setup().get()).getMap();
        waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals(48, map.getMarkers().get(0).getIcon().bitmap.getWidth());
    }

    @Test
    public void routeRunsFromTheDeviceToTheSale() throws Exception {
        AddTest.lastLocation(50.94, 6.96);
        JsonObject sale = sale("Route sale", 5, 10, "Routetown", 50.95, 6.97);
        WayActivity screen = Robolectric.buildActivity(WayActivity.class, new Intent(app(), WayActivity.class)
                .putExtra("type", "sale").putExtra("data", sale.toString())).setup().get();
        GoogleMap map = fragment(screen).getMap();
        waitUntil(() -> map.getPolylines().size() == 1);
        // The sale lies 0.01 degrees north and east of the device, about 1.11 km north and 0.70 km
        // east. That is some 1.31 km in a straight line, shown as 1.3 km.
        assertEquals("1.3 km", text(screen, R.id.tvWayLength));
        assertEquals(2, map.getPolylines().get(0).getPoints().size());
        assertEquals(50.95, map.getPolylines().get(0).getPoints().get(1).latitude, 1e-5);
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void imageScreenShowsThePictureAndClosesOnATap() throws Exception {
        String id = sale("Pictured", 5, 10, "Pictown", 50.95, 6.97).get("sale_id").getAsString();
        String url = upload("sale/AddPhoto?saleId=" + id, png()).get("photo").getAsString();
        ImageActivity screen = Robolectric.buildActivity(ImageActivity.class, new Intent(app(), ImageActivity.class)
                .putExtra("TYPE", "URL").putExtra("DATA", url)).setup().get();
        ImageView image = screen.findViewById(R.id.img);
        waitUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // A tap on the picture finishes the screen.
        click(image);
        assertTrue(screen.isFinishing());
    }
}
