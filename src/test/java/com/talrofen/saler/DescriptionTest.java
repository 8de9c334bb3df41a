/*
 * Robolectric tests for a sale's description screen, its likes and dislikes, its comments and the
 * preview list of several sales. Each screen gets a sale exactly as the stub server returned it,
 * as JSON in the "sale" or "cluster" extra. Tests that act as a user call account() first, so the
 * app's stored key and secret belong to an account the server knows. saved() reads the database to
 * see whether a sale was saved, and next() checks which screen a click opened.
 */
package com.talrofen.saler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talrofen.saler.activities.DescriptionActivity;
import com.talrofen.saler.activities.DescriptionPreviewActivity;
import com.talrofen.saler.activities.ImageActivity;
import com.talrofen.saler.activities.RegistrationActivity;
import com.talrofen.saler.activities.WayActivity;
import com.talrofen.saler.adapters.DBAdapter;
import com.talrofen.saler.models.ModelSale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 10 to 13: a sale's description, marks, comments and the preview list. */
@RunWith(RobolectricTestRunner.class)
public class DescriptionTest extends AppTestSupport {

    /**
     * The server's JSON goes in as a string; Gson turns it back into a ModelSale in saved() and in
     * the assertions.
     */
    private static DescriptionActivity describe(JsonObject sale) {
        return Robolectric.buildActivity(DescriptionActivity.class,
                new Intent(app(), DescriptionActivity.class).putExtra("sale", sale.toString())).setup().get();
    }

    /**
     * Opens and closes its own DBAdapter so that the check sees whatever the screen last wrote.
     */
    private static boolean saved(JsonObject sale) {
        DBAdapter dba = new DBAdapter(app());
        boolean saved = dba.CheckOnSaveSale(new Gson().fromJson(sale, ModelSale.class));
        dba.Close();
        return saved;
    }

    /**
     * sale() sets base_price to 100 and discount_price to 100 minus the size, so a size of 30
     * shows "30%" and "70". The expiry 2099-01-01 shows as "01.01.2099", and category 2 shows as
     * "Clothes". The save button toggles: the first click saves, the second removes. Tapping the
     * address opens WayActivity with the sale in "data". Share wraps the sharing link, with the
     * category in "cat", in a chooser, and the repost count turns to 1 once the server replies.
     * The logo finishes the screen with result 111 and returns the updated sale.
     */
    @Test
    public void descriptionShowsTheSaleAndSavesAndSharesIt() throws Exception {
        account();
        JsonObject sale = sale("Leather shoes", 2, 30, "Tentown", 50.1, 8.1);
        String id = sale.get("sale_id").getAsString();
        DescriptionActivity screen = describe(sale);
        assertEquals("Leather shoes", text(screen, R.id.tvSaleName));
        assertEquals("30%", text(screen, R.id.tvSaleSize));
        assertEquals("70", text(screen, R.id.tvDiscounPrice));
        assertEquals("100", text(screen, R.id.tvBasePrice));
        assertEquals("01.01.2099", text(screen, R.id.tvDateFinish));
        assertEquals("Clothes", text(screen, R.id.tvSaleCategoryName));

        click(screen.findViewById(R.id.btnSave));
        assertTrue(saved(sale));
        click(screen.findViewById(R.id.btnSave));
        assertFalse(saved(sale));

        ListView addresses = screen.findViewById(R.id.lvSaleAddresses);
        assertEquals(1, addresses.getAdapter().getCount());
        click(addresses.getAdapter().getView(0, null, addresses).findViewById(R.id.tvSaleAdress));
        WayActivity way = next(screen, WayActivity.class);
        assertEquals(id, new Gson().fromJson(way.getIntent().getStringExtra("data"), ModelSale.class).sale_id());

        click(screen.findViewById(R.id.btnShare));
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://saler.example/sale/sharing/" + id + "?cat=2", share.getStringExtra(Intent.EXTRA_TEXT));
        waitUntil(() -> text(screen, R.id.tvRepostsCount).equals("1"));

        click(screen.findViewById(R.id.ivLogo));
        assertEquals(111, shadowOf(screen).getResultCode());
        assertEquals(1, new Gson().fromJson(shadowOf(screen).getResultIntent().getStringExtra("sale"), ModelSale.class).repost_count());
    }

    /**
     * The main photo plus one album photo give two flipper children. A press at x 300 released at
     * 100 is a 200 px swipe to the left, which moves to the next photo. A press and release at the
     * same x then counts as a tap, and the opened image is b.jpg, which proves the swipe advanced.
     */
    @Test
    public void photoAlbumOpensThePhotoFullScreen() throws Exception {
        JsonObject sale = sale("Album sale", 4, 10, "Tentown", 50.1, 8.1);
        sale.addProperty("photo", "http://saler.example/uploads/sale/a.jpg");
        JsonArray album = new JsonArray();
        album.add("http://saler.example/uploads/sale/b.jpg");
        sale.add("album", album);
        DescriptionActivity screen = describe(sale);
        ViewFlipper photos = screen.findViewById(R.id.vfSalePhoto);
        assertEquals(2, photos.getChildCount());
        View.OnTouchListener touch = shadowOf(photos).getOnTouchListener();
        touch.onTouch(photos, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
        touch.onTouch(photos, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 50, 0));
        touch.onTouch(photos, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
        touch.onTouch(photos, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 50, 0));
        assertEquals("http://saler.example/uploads/sale/b.jpg", next(screen, ImageActivity.class).getIntent().getStringExtra("DATA"));
    }

    /**
     * A like sets likes to 1 and turns its text white. A dislike then replaces it, so likes fall
     * back to 0. Pressing the active mark a second time removes it, so each count returns to 0.
     */
    @Test
    public void marksFollowTheServersReply() throws Exception {
        account();
        DescriptionActivity screen = describe(sale("Marked sale", 5, 10, "Tentown", 50.1, 8.1));
        click(screen.findViewById(R.id.btnLike));
        waitUntil(() -> text(screen, R.id.tvLikesCount).equals("1"));
        assertEquals(app().getResources().getColor(R.color.WHITE), ((android.widget.TextView) screen.findViewById(R.id.tvLikesCount)).getCurrentTextColor());
        click(screen.findViewById(R.id.btnDislike));
        waitUntil(() -> text(screen, R.id.tvDislikesCount).equals("1"));
        assertEquals("0", text(screen, R.id.tvLikesCount));
        click(screen.findViewById(R.id.btnDislike));
        waitUntil(() -> text(screen, R.id.tvDislikesCount).equals("0"));
        click(screen.findViewById(R.id.btnLike));
        waitUntil(() -> text(screen, R.id.tvLikesCount).equals("1"));
        click(screen.findViewById(R.id.btnLike));
        waitUntil(() -> text(screen, R.id.tvLikesCount).equals("0"));
    }

    /**
     * The comment input appears only after the comments have loaded, so the tests wait for it
     * before typing.
     */
    private static DescriptionActivity withComments(JsonObject sale) throws Exception {
        DescriptionActivity screen = describe(sale);
        waitUntil(() -> screen.findViewById(R.id.etCommentMy) != null);
        return screen;
    }

    /**
     * The profile name "Olga" and REGISTERED true let the screen post comments. Twelve comments
     * are preloaded and all twelve are listed. Adding one raises the list and the counter to 13
     * and empties the input. The server lists the newest comment first and stores Olga as its
     * creator. Dragging the handle far upward leaves the comments panel only as tall as the main
     * layout.
     */
    @Test
    public void commentsLoadAndAdd() throws Exception {
        String auth = account();
        http("POST", "user/profile?" + auth, "{\"name\":\"Olga\",\"birth\":\"1990-01-02\",\"gender\":\"female\"}");
        settings().Set("REGISTERED", true);
        JsonObject sale = sale("Commented sale", 6, 10, "Tentown", 50.1, 8.1);
        String id = sale.get("sale_id").getAsString();
        for (int i = 0; i < 12; i++)
            http("POST", "sale/" + id + "/comment?" + auth, "{\"comment\":\"First!\"}");
        DescriptionActivity screen = withComments(sale);
        ListView list = screen.findViewById(R.id.lvDescriptionComments);
        waitUntil(() -> list.getAdapter().getCount() == 12);

        ((EditText) screen.findViewById(R.id.etCommentMy)).setText("Great deal");
        click(screen.findViewById(R.id.ivAddComment));
        waitUntil(() -> list.getAdapter().getCount() == 13);
        assertEquals("13", text(screen, R.id.tvCommentsCount));
        assertEquals("", ((EditText) screen.findViewById(R.id.etCommentMy)).getText().toString());
        JsonArray held = http("GET", "sale/" + id + "/comments?" + auth, null).getAsJsonArray("items");
        assertEquals("Great deal", held.get(0).getAsJsonObject().get("comment").getAsString());
        assertEquals("Olga", held.get(0).getAsJsonObject().get("creator_name").getAsString());

        View handle = screen.findViewById(R.id.rlOpenHideComments);
        shadowOf(handle).getOnTouchListener().onTouch(handle, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -100000, 0));
        assertEquals(screen.findViewById(R.id.rlMain).getHeight(), screen.findViewById(R.id.rlDescriptionComments).getLayoutParams().height);
    }

    /**
     * An empty comment gives ERROR_COMMENT0, and 401 characters give ERROR_COMMENT400, so 400 is
     * the longest text allowed. Valid text without registration gives TEXT_NOT_REGISTERED, and
     * that alert's positive button opens RegistrationActivity after the looper runs.
     */
    @Test
    public void badCommentsAndUnregisteredUsersAreStopped() throws Exception {
        account();
        DescriptionActivity screen = withComments(sale("Quiet sale", 6, 10, "Tentown", 50.1, 8.1));
        EditText input = screen.findViewById(R.id.etCommentMy);
        click(screen.findViewById(R.id.ivAddComment));
        assertEquals(app().getString(R.string.ERROR_COMMENT0), alertMessage());
        input.setText(new String(new char[401]).replace('\0', 'a'));
        click(screen.findViewById(R.id.ivAddComment));
        assertEquals(app().getString(R.string.ERROR_COMMENT400), alertMessage());
        input.setText("Hello");
        click(screen.findViewById(R.id.ivAddComment));
        assertEquals(app().getString(R.string.TEXT_NOT_REGISTERED), alertMessage());
        latestAlert().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        next(screen, RegistrationActivity.class);
    }

    /**
     * The "cluster" extra carries two server sales; the first gets a "shop" category icon so its
     * row can be recycled into the second. The second row shows its own size, "20%", and tapping
     * it opens that sale's description.
     */
    @Test
    public void previewListsTheGivenSalesAndOpensOne() throws Exception {
        JsonArray cluster = new JsonArray();
        JsonObject branded = sale("Near one", 7, 10, "Tentown", 50.1, 8.1);
        branded.addProperty("category_icon", "shop");
        cluster.add(branded);
        cluster.add(sale("Near two", 7, 20, "Tentown", 50.1, 8.1));
        DescriptionPreviewActivity screen = Robolectric.buildActivity(DescriptionPreviewActivity.class,
                new Intent(app(), DescriptionPreviewActivity.class).putExtra("cluster", cluster.toString())).setup().get();
        ListView list = screen.findViewById(R.id.lvCatalog);
        assertEquals(2, list.getAdapter().getCount());
        recycleBrandRow(list, "http://saler.example/uploads/sale/icon_shop_catalog.png");
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("20%", ((android.widget.TextView) row.findViewById(R.id.tvSaleSize)).getText().toString());
        click(row.findViewById(R.id.rlClick));
        DescriptionActivity description = next(screen, DescriptionActivity.class);
        assertEquals("Near two", text(description, R.id.tvSaleName));
    }
}
