/*
 * Robolectric tests of the rules the screens rely on: the sales database, time-ago values, the
 * save form, clustering, geocoding results, the category table, settings, ISO 8601 dates and the
 * add form's price arithmetic. The class does not extend the shared support class and reaches the
 * application through RuntimeEnvironment. Each database test opens a DBAdapter through db, which
 * upserts the given rows, and closes it at the end.
 */
package com.talrofen.saler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.EditText;
import android.widget.SeekBar;

import com.talrofen.saler.activities.AddActivity;
import com.talrofen.saler.adapters.DBAdapter;
import com.talrofen.saler.adapters.ISO8601;
import com.talrofen.saler.adapters.ResourceGetter;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.models.ModelCluster;
import com.talrofen.saler.models.ModelComment;
import com.talrofen.saler.models.ModelLocation;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.models.ValueMeassure;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static ModelSale sale(String id, int category, int size, String expiredAt) {
        ModelSale s = new ModelSale();
        s.sale_id(id);
        s.category(category);
        s.size(size);
        s.expired_at(expiredAt);
        s.name(id);
        return s;
    }

    /**
     * Opens the database and upserts the rows; every test closes the adapter when done.
     */
    private static DBAdapter db(ModelSale... rows) {
        DBAdapter dba = new DBAdapter(RuntimeEnvironment.getApplication());
        dba.UpdateSales(new ArrayList<>(Arrays.asList(rows)));
        return dba;
    }

    @Test
    public void upsertReplacesTheRowOfTheSameSaleAndCategoryOnly() {
        DBAdapter dba = db(sale("1", 5, 10, null), sale("2", 5, 10, null));
        ModelSale changed = sale("1", 5, 40, null);
        // Row 1 of category 5 is replaced in place, so category 5 still holds two rows and a size
        // filter of 40 finds only the changed one. The same sale_id in category 6 adds a row, so
        // sale_id and category together pick the row to replace.
        dba.UpdateSales(new ArrayList<>(Arrays.asList(changed, sale("1", 6, 10, null))));
        assertEquals(2, dba.GetSalesByCategory("5", "0", null).size());
        assertEquals(1, dba.GetSalesByCategory("5", "40", null).size());
        assertEquals(1, dba.GetSalesByCategory("6", "0", null).size());
        dba.Close();
    }

    @Test
    public void savedCopiesLiveBesideTheCatalogRow() {
        ModelSale s = sale("9", 7, 10, null);
        DBAdapter dba = db(s);
        // Saving keeps a copy with the category negated, -7 here, beside the catalog row. The
        // count for category 7 stays 1, and unsaving removes only the copy.
        assertFalse(dba.CheckOnSaveSale(s));
        dba.SaveSale(s, true);
        assertTrue(dba.CheckOnSaveSale(s));
        assertEquals(-7, dba.GetSalesSaved("0", null).get(0).category());
        assertEquals(1, dba.GetCountSalesSaved("0"));
        assertEquals(1, dba.GetCountSalesInCategory("7", "0"));
        dba.SaveSale(s, false);
        assertFalse(dba.CheckOnSaveSale(s));
        assertEquals(1, dba.GetSalesByCategory("7", "0", null).size());
        dba.Close();
    }

    @Test
    public void aFailedReadLeavesTheDatabaseWritable() {
        DBAdapter dba = db();
        // An unknown column in the third argument yields an empty list rather than throwing, and
        // the database still takes writes; reopening shows the row was stored.
        assertEquals(0, dba.GetSalesByCategory("1", "0", "no_such_column").size());
        dba.UpdateSales(new ArrayList<>(Arrays.asList(sale("kept", 1, 10, null))));
        dba.Close();
        dba = db();
        assertEquals(1, dba.GetSalesByCategory("1", "0", null).size());
        dba.Close();
    }

    @Test
    public void categoryFiltersTakeOneIdACommaListOrNone() {
        DBAdapter dba = db(sale("a", 3, 10, null), sale("b", 12, 50, null), sale("c", 20, 50, null));
        // The size argument is a minimum: 50 passes the size-50 row and 60 does not. A comma list
        // picks several categories, while an empty list returns all three rows even at 99.
        assertEquals(1, dba.GetSalesByCategory("12", "0", null).size());
        assertEquals(0, dba.GetSalesByCategory("12", "60", null).size());
        assertEquals(2, dba.GetSalesByCategory("3,12", "0", null).size());
        assertEquals(2, dba.GetSalesByCategory("3,12,20", "50", "sale_id").size());
        assertEquals(3, dba.GetSalesByCategory("", "99", null).size());
        dba.Close();
    }

    @Test
    public void deleteOldSalesDropsOnlyThePassedOnes() {
        Calendar past = Calendar.getInstance(), future = Calendar.getInstance();
        past.add(Calendar.MINUTE, -1);
        future.add(Calendar.MINUTE, 1);
        ModelSale old = sale("old", 1, 10, ISO8601.fromCalendar(past));
        DBAdapter dba = db(old, sale("new", 1, 10, ISO8601.fromCalendar(future)));
        // The expired sale is also saved, so DeleteOldSales must drop its catalog row and its
        // saved copy, while the sale expiring in a minute stays.
        dba.SaveSale(old, true);
        dba.DeleteOldSales();
        assertEquals(1, dba.GetSalesByCategory("1", "0", null).size());
        assertEquals("new", dba.GetSalesByCategory("1", "0", null).get(0).sale_id());
        assertEquals(0, dba.GetCountSalesSaved("0"));
        dba.Close();
    }

    private static ValueMeassure ago(long minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, (int) -minutes);
        ModelSale s = new ModelSale();
        s.created_at(ISO8601.fromCalendar(c));
        return s.GetCreatedTimeAgo(RuntimeEnvironment.getApplication());
    }

    @Test
    public void timeAgoTakesTheLargestWholeUnitInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched to a non-UTC one and restored in finally, so later tests
        // see the usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            checkTimeAgo();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void checkTimeAgo() {
        String min = RuntimeEnvironment.getApplication().getString(R.string.AGO_MIN);
        // Each value keeps the largest whole unit and drops the rest: 59 minutes stays 59 min, 90
        // is 1 hour, 2 days 5 minutes is 2 days, 45 days counts in months and 400 days is 1 year.
        assertEquals(59, ago(59).valueInt());
        assertEquals(min, ago(59).meassure());
        assertEquals(1, ago(90).valueInt());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.AGO_HOUR), ago(90).meassure());
        assertEquals(2, ago(2 * 24 * 60 + 5).valueInt());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.AGO_DAYS), ago(2 * 24 * 60).meassure());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.AGO_MONTHS), ago(45L * 24 * 60).meassure());
        assertEquals(1, ago(400L * 24 * 60).valueInt());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.AGO_YEARS), ago(400L * 24 * 60).meassure());
        ModelComment comment = new ModelComment();
        comment.created_at(ISO8601.fromCalendar(Calendar.getInstance()));
        // The comment version takes no context and gives its unit as a fixed string rather than a
        // resource; after it, an unparsable date gives null.
        assertEquals(0, comment.GetCreatedTimeAgo().valueInt());
        assertEquals("мин", comment.GetCreatedTimeAgo().meassure());
        ModelSale broken = new ModelSale();
        broken.created_at("yesterday");
        assertNull(broken.GetCreatedTimeAgo(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theSaveFormNegatesTheCategoryAndJoinsTheTags() {
        ModelSale s = sale("4", 8, 10, null);
        s.geo_tags(new String[] { "Kyiv", "Ukraine" });
        // The save form negates the category, 8 to -8, and joins the tags with semicolons, while
        // the catalog form keeps 8.
        ContentValues cv = s.convertCVForSave();
        assertEquals(-8, (int) cv.getAsInteger("category"));
        assertEquals("Kyiv;Ukraine", cv.getAsString("geo_tags"));
        assertEquals(8, (int) s.convertCV().getAsInteger("category"));
    }

    private static ModelSale at(String id, double lat, double lng) {
        ModelSale s = sale(id, 2, 10, null);
        s.lat(lat);
        s.lng(lng);
        return s;
    }

    @Test
    public void clustersJoinSalesWithin50Metres() {
        // 0.0005 degrees of latitude is about 55.6 m and is refused, while 0.0004, about 44.5 m,
        // joins. A cluster of two then reports category -1, and its latitude is the mean, (50.0 +
        // 50.0004) / 2 = 50.0002.
        ModelCluster c = new ModelCluster(at("a", 50.0, 30.0));
        assertEquals(2, c.category());
        assertFalse(c.AddSale(at("far", 50.0005, 30.0)));
        assertTrue(c.AddSale(at("near", 50.0004, 30.0)));
        assertEquals(-1, c.category());
        assertEquals(2, c.sales().size());
        assertEquals(50.0002, c.lat(), 1e-9);
    }

    @Test
    public void locationReadsTheFirstGeocodingResult() throws Exception {
        JSONObject ok = new JSONObject("{\"status\":\"OK\",\"results\":[{\"address_components\":["
                + "{\"long_name\":\"12\",\"types\":[\"street_number\"]},{\"long_name\":\"Main St\",\"types\":[\"route\"]},"
                + "{\"long_name\":\"Lviv\",\"types\":[\"locality\",\"political\"]},{\"long_name\":\"Lviv Oblast\",\"types\":[\"administrative_area_level_1\"]},"
                + "{\"long_name\":\"Ukraine\",\"types\":[\"country\"]}],\"geometry\":{\"location\":{\"lat\":49.8,\"lng\":24.0}}},"
                + "{\"address_components\":[{\"long_name\":\"Other\",\"types\":[\"locality\"]}],\"geometry\":{\"location\":{\"lat\":1,\"lng\":1}}}]}");
        // Only the first result is read, and the address puts the route before the street number.
        // getGeoTagsSep keeps four slots with the second empty, while getGeoTags joins the filled
        // ones with commas.
        ModelLocation l = new ModelLocation(ok);
        assertEquals("Main St, 12", l.getAddress());
        assertEquals("Lviv,Lviv Oblast,Ukraine", l.getGeoTags());
        assertEquals(Arrays.asList("Lviv", "", "Lviv Oblast", "Ukraine"), Arrays.asList(l.getGeoTagsSep()));
        assertEquals(49.8, l.lat(), 0);

        ModelLocation none = new ModelLocation(new JSONObject("{\"status\":\"ZERO_RESULTS\",\"results\":[]}"));
        assertEquals("", none.getAddress());
        assertEquals("", none.getGeoTags());
        assertEquals(0, none.lat(), 0);
    }

    @Test
    public void resourceGetterMapsIdsAndPositions() {
        // Ids 1 to 23 sit at positions 0 to 22, so position 23 and id 0 both give -1. Name lookup
        // is case-sensitive, an unknown id gives icon 0, and the boolean picks a different map
        // icon.
        ResourceGetter rg = new ResourceGetter(RuntimeEnvironment.getApplication());
        assertEquals(23, rg.count());
        assertEquals(1, rg.getIdByPosition(0));
        assertEquals(23, rg.getIdByPosition("22"));
        assertEquals(-1, rg.getIdByPosition(23));
        assertEquals(4, rg.getPositionById(5));
        assertEquals(-1, rg.getPositionById(0));
        assertEquals(7, rg.getCategoryIdByName("Health"));
        assertEquals(-1, rg.getCategoryIdByName("health"));
        assertEquals("Health and pharmacy", rg.getCategoryName("6", true));
        assertTrue(rg.getImageCategoryIcon("23", true) != 0);
        assertTrue(rg.getMapCategoryIcon(1, false) != rg.getMapCategoryIcon(1, true));
        assertEquals(0, rg.getImageCategoryIcon("99", false));
    }

    @Test
    public void settingsStoreTheFirstDefault() {
        // Get stores its default on first use, so a later Get with another default still returns
        // the first. Set overrides the stored value, and a new Settings instance sees the stored
        // float.
        Settings set = new Settings(RuntimeEnvironment.getApplication());
        assertEquals("a", set.Get("K", "a"));
        assertEquals("a", set.Get("K", "b"));
        assertTrue(set.Get("B", true));
        assertTrue(set.Get("B", false));
        set.Set("B", false);
        assertFalse(set.Get("B", true));
        assertEquals(3, set.Get("I", 3));
        assertEquals(3, set.Get("I", 4));
        assertEquals(15f, set.Get("F", 15f), 0);
        assertEquals(15f, new Settings(RuntimeEnvironment.getApplication()).Get("F", 1f), 0);
    }

    @Test
    public void iso8601ReadsAndWritesUtc() throws Exception {
        Calendar c = ISO8601.toCalendar("2026-03-04T05:06:07Z");
        // 1772600767000 ms is 20516 days plus 5:06:07 after the epoch, so the trailing Z is read
        // as UTC.
        assertEquals(1772600767000L, c.getTimeInMillis());
        assertEquals("2026-03-04T05:06:07Z", ISO8601.fromCalendar(c));
        // Text that does not parse prints as empty, a full timestamp prints as day.month.year, and
        // a date without a time throws ParseException.
        assertEquals("", ISO8601.toString("soon"));
        assertEquals("04.03.2026", ISO8601.toString("2026-03-04T05:06:07Z"));
        try {
            ISO8601.toCalendar("2026-03-04");
            throw new AssertionError("parsed");
        } catch (ParseException expected) {
        }
    }

    @Test
    public void addFormDerivesPricesAndDiscountFromEachOther() {
        AddActivity add = Robolectric.buildActivity(AddActivity.class).setup().get();
        EditText base = add.findViewById(R.id.etBase), discount = add.findViewById(R.id.etDiscount);
        SeekBar size = add.findViewById(R.id.seekBarSaleSize);
        // The size bar acts as the discount percent, and the base follows from the discounted
        // price: 80 at 20% gives 80 / 0.8 = 100, and at 60% gives 80 / 0.4 = 200.
        size.setProgress(20);
        discount.setText("80");
        add.onFocusChange(discount, false);
        assertEquals("100", base.getText().toString());
        size.setProgress(60);
        assertEquals("200", base.getText().toString());

        // Entering 50 against the base of 200 sets the percent to (1 - 50/200) × 100 = 75 and
        // leaves the base unchanged.
        discount.setText("50");
        add.onFocusChange(discount, false);
        assertEquals(75, size.getProgress());
        assertEquals("200", base.getText().toString());

        // Going from 1000 down to 1 would be 99.9%; the bar shows 99 and the ERROR_PERCENT alert
        // appears.
        base.setText("1000");
        discount.setText("1");
        add.onFocusChange(base, false);
        assertEquals(99, size.getProgress());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ERROR_PERCENT), AppTestSupport.alertMessage());

        // An empty base clears the discounted price.
        base.setText("");
        add.onFocusChange(base, false);
        assertEquals("", discount.getText().toString());
    }
}
