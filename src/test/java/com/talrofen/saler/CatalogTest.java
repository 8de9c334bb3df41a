/*
 * Robolectric tests that drive the categories and catalog screens against the stub server and the
 * local database. They check per-category counts, the search dialog, paging of server sales, the
 * size filter and the saved and offline catalogs. Server data is seeded through sale(), and the
 * area a screen asks for is picked by the GEO_TAGS or GEO_TAGS_SERVER setting. Database cases
 * write rows through DBAdapter first, then call offline() before building the screen so that it
 * reads the database instead of the server.
 */
package com.talrofen.saler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrofen.saler.activities.CatalogActivity;
import com.talrofen.saler.activities.CategoriesActivity;
import com.talrofen.saler.activities.DescriptionPreviewActivity;
import com.talrofen.saler.adapters.DBAdapter;
import com.talrofen.saler.models.ModelCategories;
import com.talrofen.saler.models.ModelSale;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 7 to 9: categories, search and the catalog. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends AppTestSupport {

    /**
     * Casts the adapter item at that position, so the categories adapter must hold ModelCategories
     * or the test fails with a ClassCastException.
     */
    private static ModelCategories category(ListView list, int position) {
        return (ModelCategories) list.getAdapter().getItem(position);
    }

    /**
     * The category id goes in as a string ("-1" selects saved sales further down), and "empty"
     * asks for the empty screen; setup() runs create, start and resume.
     */
    private static CatalogActivity catalog(String category, boolean empty) {
        return Robolectric.buildActivity(CatalogActivity.class, new Intent(app(), CatalogActivity.class)
                .putExtra("category", category).putExtra("empty", empty)).setup().get();
    }

    /**
     * Each call opens its own DBAdapter and closes it after UpdateSales, so no handle stays open
     * into the screen under test.
     */
    private static void store(ModelSale... sales) {
        DBAdapter dba = new DBAdapter(app());
        dba.UpdateSales(new ArrayList<>(Arrays.asList(sales)));
        dba.Close();
    }

    /**
     * Only the id, category, size and a fixed created_at are set; every other field keeps
     * ModelSale's default.
     */
    private static ModelSale local(String id, int category, int size) {
        ModelSale s = new ModelSale();
        s.sale_id(id);
        s.category(category);
        s.size(size);
        s.created_at("2026-01-01T00:00:00Z");
        return s;
    }

    /**
     * Three sales are in Septown and one in Othertown, so the Othertown one must not count. Row
     * positions are category minus one: row 0 holds category 1 (Bread, 1) and row 2 holds category
     * 3 (Lamp and Chair, 2). GEO_TAGS_SERVER becoming equal to GEO_TAGS marks the end of the
     * server load. SUBSCRIBE5 false shows up as row 4 unsubscribed. Clicking row 2's button turns
     * SUBSCRIBE3 off.
     */
    @Test
    public void categoriesCountTheServersSalesOfTheArea() throws Exception {
        sale("Lamp", 3, 30, "Septown", 10, 10);
        sale("Chair", 3, 30, "Septown", 10, 10);
        sale("Bread", 1, 30, "Septown", 10, 10);
        sale("Elsewhere", 3, 30, "Othertown", 10, 10);
        settings().Set("GEO_TAGS", "Septown,Region,Country");
        settings().Set("SUBSCRIBE5", false);
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvCategories);
        waitUntil(() -> "Septown,Region,Country".equals(settings().Get("GEO_TAGS_SERVER", "")));
        assertEquals(23, list.getAdapter().getCount());
        assertEquals(1, category(list, 0).count());
        assertEquals(2, category(list, 2).count());
        assertEquals(false, category(list, 4).subscribe());
        assertEquals("0", text(screen, R.id.tvCountSales));

        click(list.getAdapter().getView(2, null, list).findViewById(R.id.btnSubscrible));
        assertEquals(false, settings().Get("SUBSCRIBE3", true));
    }

    /**
     * With no network the counts come from the database: two category 4 rows at position 3 and one
     * category 7 row at position 6. The total of saved sales is 1 because only "c" was saved. A
     * fixed idle is enough here because there is no server reply to wait for.
     */
    @Test
    public void offlineCategoriesCountTheDatabase() {
        store(local("a", 4, 10), local("b", 4, 10), local("c", 7, 10));
        DBAdapter dba = new DBAdapter(app());
        dba.SaveSale(local("c", 7, 10), true);
        dba.Close();
        offline();
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lvCategories);
        idle(100);
        assertEquals(2, category(list, 3).count());
        assertEquals(1, category(list, 6).count());
        assertEquals("1", text(screen, R.id.tvCountSales));
    }

    /**
     * Searching "hose" in lower case finds "Garden Hose Sale", so the search ignores case, and the
     * Othertown sale stays out because of the area tag. The dialog closes before the preview
     * screen lists the single match.
     */
    @Test
    public void searchFindsTheAreasSalesByAWordAndShowsThem() throws Exception {
        sale("Garden Hose Sale", 21, 40, "Searchville", 10, 10);
        sale("Hose elsewhere", 21, 40, "Othertown", 10, 10);
        settings().Set("GEO_TAGS_SERVER", "Searchville");
        CategoriesActivity screen = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        click(screen.findViewById(R.id.btnFindDeals));
        Dialog find = ShadowDialog.getLatestDialog();
        ((EditText) find.findViewById(R.id.etSearch)).setText("hose");
        click(find.findViewById(R.id.btnSearch));
        waitUntil(() -> !find.isShowing());
        DescriptionPreviewActivity preview = next(screen, DescriptionPreviewActivity.class);
        ListView list = preview.findViewById(R.id.lvCatalog);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Garden Hose Sale", ((ModelSale) list.getAdapter().getItem(0)).name());
    }

    /**
     * Of the 55 sales, Items 0 to 4 have size 70 and the rest size 20. The first page holds 50
     * sales, with the last one posted (Item 54) on top. Binding row 25 fetches the next page,
     * giving 55, and all 55 are then in the database. Moving the bar to 59 and pressing plus
     * stores 60, which leaves the five size 70 sales. Reopening the catalog keeps that filter, and
     * the help dialog is not shown again once HELP_CATALOG is set.
     */
    @Test
    public void catalogPagesTheServersSalesCachesThemAndFiltersBySize() throws Exception {
        for (int i = 0; i < 55; i++)
            sale("Item " + i, 6, i < 5 ? 70 : 20, "Ninetown", 10, 10);
        settings().Set("GEO_TAGS_SERVER", "Ninetown");
        CatalogActivity screen = catalog("6", false);
        ListView list = screen.findViewById(R.id.lvCatalog);
        waitUntil(() -> list.getAdapter().getCount() == 50);
        assertEquals("Item 54", ((ModelSale) list.getAdapter().getItem(0)).name());
        idle(100);
        assertEquals(1, helps());
        assertTrue(settings().Get("HELP_CATALOG", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rlCatalogSaleSize).getVisibility());
        list.getAdapter().getView(25, null, list);
        waitUntil(() -> list.getAdapter().getCount() == 55);
        DBAdapter dba = new DBAdapter(app());
        assertEquals(55, dba.GetSalesByCategory("6", "0", null).size());
        dba.Close();

        ((SeekBar) screen.findViewById(R.id.seekBarSaleSize)).setProgress(59);
        click(screen.findViewById(R.id.btnPlus));
        assertEquals(60, settings().Get("CATALOG_SALE_SIZE", 0));
        waitUntil(() -> list.getAdapter().getCount() == 5);

        ListView again = catalog("6", false).findViewById(R.id.lvCatalog);
        waitUntil(() -> again.getAdapter().getCount() == 5);
        idle(100);
        assertEquals(1, helps());
    }

    /**
     * Counts every dialog shown during the test whose layout holds the catalog help, including
     * ones already dismissed.
     */
    private static long helps() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.rlHelpCatalog) != null).count();
    }

    /**
     * No sales are seeded; the "empty" extra alone has to bring up the empty text and the add
     * button.
     */
    @Test
    public void anEmptyCategoryShowsTheEmptyScreen() {
        CatalogActivity screen = catalog("23", true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvEmtyScreen1).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnAdd).getVisibility());
    }

    /**
     * Category "-1" lists the two saved sales, s1 and s2, and s1's "shop" icon is drawn from the
     * catalog host's URL. Offline, with a minimum size of 50, category 8 drops "x" (size 10) and
     * keeps only "y" (size 90).
     */
    @Test
    public void savedAndOfflineCatalogsComeFromTheDatabase() throws Exception {
        store(local("x", 8, 10), local("y", 8, 90));
        DBAdapter dba = new DBAdapter(app());
        ModelSale branded = local("s1", 2, 10);
        branded.category_icon("shop");
        dba.SaveSale(branded, true);
        dba.SaveSale(local("s2", 9, 10), true);
        dba.Close();
        ListView saved = catalog("-1", false).findViewById(R.id.lvCatalog);
        idle(100);
        assertEquals(2, saved.getAdapter().getCount());
        recycleBrandRow(saved, "http://catalog-host.example/uploads/sale/icon_shop_catalog.png");

        offline();
        settings().Set("CATALOG_SALE_SIZE", 50);
        ListView list = catalog("8", false).findViewById(R.id.lvCatalog);
        idle(100);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("y", ((ModelSale) list.getAdapter().getItem(0)).sale_id());
    }
}
