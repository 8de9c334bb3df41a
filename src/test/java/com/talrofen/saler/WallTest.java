/*
 * Robolectric tests of the wall and registration screens. The wall tests shape the visible list
 * with per-category SUBSCRIBE flags and the stored GEO_TAGS, online through the server and offline
 * from the database. The registration tests check the name and birth-date checks and the
 * camera-and-crop path for the avatar. They also check the saved profile and filling the form from
 * the two social sign-in buttons.
 */
package com.talrofen.saler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.talrofen.saler.activities.RegistrationActivity;
import com.talrofen.saler.activities.WallActivity;
import com.talrofen.saler.adapters.DBAdapter;
import com.talrofen.saler.models.ModelSale;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 and 20: the wall and registration. */
@RunWith(RobolectricTestRunner.class)
public class WallTest extends AppTestSupport {

    @Test
    public void wallShowsTheSubscribedCategoriesAndTakesMarks() throws Exception {
        account();
        // There are two Walltown sales in categories 10 and 11 and one Othertown sale in 10. With
        // category 11 unsubscribed and the tags set to Walltown, only Wall ten should show.
        sale("Wall ten", 10, 30, "Walltown", 1, 1);
        sale("Wall eleven", 11, 30, "Walltown", 1, 1);
        sale("Elsewhere ten", 10, 30, "Othertown", 2, 2);
        settings().Set("SUBSCRIBE11", false);
        settings().Set("GEO_TAGS", "Walltown,Wall District,Wall Land,Wallonia");
        WallActivity screen = Robolectric.buildActivity(WallActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvWall);
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("Wall ten", ((ModelSale) list.getAdapter().getItem(0)).name());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tvEmtyScreen1).getVisibility());
        // Only the shown sale ends up stored for category 10, not the Othertown one.
        DBAdapter dba = new DBAdapter(app());
        assertEquals(1, dba.GetSalesByCategory("10", "0", null).size());
        dba.Close();

        // The row is built straight from the adapter with no recycled view, and its like button
        // updates both the row's count and the model.
        View row = list.getAdapter().getView(0, null, list);
        click(row.findViewById(R.id.btnLike));
        waitUntil(() -> text(row, R.id.tvLikesCount).equals("1"));
        assertTrue(((ModelSale) list.getAdapter().getItem(0)).isLikedByMe());
    }

    /**
     * Reads the text of a TextView found under the given view. findViewById also matches the view
     * itself, which the empty-wall check relies on when it passes the text view directly.
     */
    private static String text(View v, int id) {
        return ((android.widget.TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineWallReadsTheDatabaseAndAnEmptyOneSaysSo() {
        ModelSale a = new ModelSale(), b = new ModelSale();
        a.sale_id("a");
        a.category(12);
        a.created_at("2026-01-01T00:00:00Z");
        b.sale_id("b");
        b.category(13);
        b.created_at("2026-01-01T00:00:00Z");
        DBAdapter dba = new DBAdapter(app());
        dba.UpdateSales(new ArrayList<>(Arrays.asList(a, b)));
        dba.Close();
        settings().Set("SUBSCRIBE13", false);
        // Offline, the list comes from the stored rows, and the unsubscribed category 13 is left
        // out.
        offline();
        ListView list = Robolectric.buildActivity(WallActivity.class).setup().get().findViewById(R.id.lvWall);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("a", ((ModelSale) list.getAdapter().getItem(0)).sale_id());

        // Unsubscribing all 23 categories leaves nothing to show, so the empty-wall text appears.
        for (int id = 1; id <= 23; id++)
            settings().Set("SUBSCRIBE" + id, false);
        WallActivity empty = Robolectric.buildActivity(WallActivity.class).setup().get();
        assertEquals(0, ((ListView) empty.findViewById(R.id.lvWall)).getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tvEmtyScreen1).getVisibility());
        assertEquals(app().getString(R.string.TEXT_EMPTY_WALL), text(empty.findViewById(R.id.tvEmtyScreen1), R.id.tvEmtyScreen1));
    }

    @Test
    public void registrationSendsTheProfileAndTheCroppedAvatar() throws Exception {
        account();
        // External storage is marked mounted before the camera is used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        click(screen.findViewById(R.id.btnRegistration));
        // An empty form shows the name and birth-date error icons.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivErrorName).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivErrorBDate).getVisibility());

        ((EditText) screen.findViewById(R.id.etName)).setText("Maria");
        ((RadioButton) screen.findViewById(R.id.rbFemale)).setChecked(true);
        Button bdate = screen.findViewById(R.id.btnBDate);
        // A hand-set 17.05 with no year is refused: the click resets the button to its placeholder
        // and keeps the error icon.
        bdate.setText("17.05");
        click(screen.findViewById(R.id.btnRegistration));
        idle(10);
        assertEquals(app().getString(R.string.BTN_BDATE), bdate.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivErrorBDate).getVisibility());
        AddTest.pickDate(bdate, -30);
        click(screen.findViewById(R.id.ivAva));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera));
        takePhoto(screen, png());
        // The camera photo goes to the system crop action. Its result carries, as data, the bitmap
        // decoded from the crop's input path.
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", BitmapFactory.decodeFile(crop.getData().getPath())));

        click(screen.findViewById(R.id.btnRegistration));
        // Registration finishes the screen once the profile and avatar are stored. The avatar is
        // then fetched back and must decode 48 pixels wide.
        waitUntil(screen::isFinishing);
        assertTrue(settings().Get("REGISTERED", false));
        assertEquals("Maria", settings().Get("NAME", ""));
        assertEquals("female", settings().Get("GENDER", ""));
        assertTrue(settings().Get("BDATE", "").matches("17\\.05\\.\\d{4}"));
        assertTrue(settings().Get("AVATAR_UPLOADED", false));
        byte[] avatar = fetch(settings().Get("AVATAR", ""));
        assertEquals(48, BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getWidth());
    }

    @Test
    public void aFutureBirthDateIsRefused() {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // A future date picked through the dialog raises the future-date alert, and the button
        // keeps its placeholder.
        AddTest.pickDate(screen.findViewById(R.id.btnBDate), 1);
        assertEquals(app().getString(R.string.ERROR_DATE_FUTURE), alertMessage());
        assertEquals(app().getString(R.string.BTN_BDATE), ((Button) screen.findViewById(R.id.btnBDate)).getText().toString());
    }

    @Test
    public void socialButtonsFillTheFormFromTheirSignIns() throws Exception {
        RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.etName);
        // Each sign-in button fills the name and gender once its answer arrives; the first also
        // fills the birth date.
        click(screen.findViewById(R.id.btnRegVK));
        waitUntil(() -> name.getText().toString().equals("Ivan Petrov"));
        assertTrue(((RadioButton) screen.findViewById(R.id.rbMale)).isChecked());
        assertEquals("17.05.1988", ((Button) screen.findViewById(R.id.btnBDate)).getText().toString());

        click(screen.findViewById(R.id.btnRegFB));
        waitUntil(() -> name.getText().toString().equals("Anna Weber"));
        assertTrue(((RadioButton) screen.findViewById(R.id.rbFemale)).isChecked());
    }
}
