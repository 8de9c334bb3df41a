package com.talrofen.saler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrofen.saler.adapters.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the job tests share: the replacement server, waits for replies, the next screen, seeded data. */
public abstract class AppTestSupport {
    @BeforeClass
    public static void startServer() throws Exception {
        server.StubServer.start();
    }

    /** SplashActivity makes the shared HTTP client at every start; screens opened directly need it too. */
    @Before
    public void startClient() {
        com.talrofen.saler.adapters.Connector.initial();
        server.MediaProvider.register();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static Settings settings() {
        return new Settings(app());
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void offline() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The screen the activity started, built and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, or "" when none is showing. */
    protected static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing())
            return "";
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Whether a loading dialog (LoadDialog) is still showing. */
    protected static boolean loading() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.pwLoad) != null);
    }

    /** Puts a small image in the app's file cache under url, as if it had been downloaded. */
    protected static void cached(String url) throws Exception {
        java.nio.file.Files.write(new com.talrofen.saler.loader.FileCache(app()).getFile(url).toPath(), png());
    }

    /** Binds a list's first row, whose sale has the brand icon at url, then recycles it for the second, which has none. */
    protected static void recycleBrandRow(android.widget.ListView list, String url) throws Exception {
        cached(url);
        View row = list.getAdapter().getView(0, null, list);
        android.widget.ImageView brand = row.findViewById(R.id.ivIconBrand);
        waitUntil(() -> brand.getDrawable() != null);
        list.getAdapter().getView(1, row, list);
        org.junit.Assert.assertNull(brand.getDrawable());
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void click(View v) {
        assertTrue(v.performClick());
    }

    // --- the server, over plain HTTP, to seed data and read what it holds ---

    protected static JsonObject http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://saler.example/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Uploads bytes as the multipart "file" of a POST, as the app's uploads do. */
    protected static JsonObject upload(String path, byte[] file) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://saler.example/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.png\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(file);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        c.getInputStream().transferTo(bytes);
        return JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Plays the camera the app started: writes the image to the output it named and returns RESULT_OK. */
    protected static void takePhoto(Activity screen, byte[] image) throws Exception {
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (OutputStream out = app().getContentResolver().openOutputStream(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT), "wt")) {
            out.write(image);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** The bytes the server holds at a URL. */
    protected static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A small real image. */
    protected static byte[] png() throws Exception {
        return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/ic_launcher.png"));
    }

    /** A new account's "key=..&secret=..", also stored as the app's own. */
    protected static String account() throws Exception {
        JsonObject a = http("POST", "User/CreateAccount", null);
        settings().Set("KEY", a.get("key").getAsString());
        settings().Set("SECRET", a.get("secret").getAsString());
        settings().Set("FIRST_START_V1_5", false);
        return "key=" + a.get("key").getAsString() + "&secret=" + a.get("secret").getAsString();
    }

    /** Posts a sale with an account of its own and answers it as the server holds it. */
    protected static JsonObject sale(String name, int category, int size, String tag, double lat, double lng) throws Exception {
        JsonObject a = http("POST", "User/CreateAccount", null);
        String auth = "key=" + a.get("key").getAsString() + "&secret=" + a.get("secret").getAsString();
        return http("POST", "sale/AddSale?" + auth, "{\"name\":\"" + name + "\",\"description\":\"About " + name + "\",\"category\":" + category
                + ",\"size\":" + size + ",\"lat\":" + lat + ",\"lng\":" + lng + ",\"base_price\":100,\"discount_price\":" + (100 - size)
                + ",\"address\":\"Main Street, 1\",\"geo_tags\":[\"" + tag + "\"],\"expired_at\":\"2099-01-01T00:00:00Z\"}");
    }
}
