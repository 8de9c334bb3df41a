/*
 * Keeps sale rows in one local SQLite table and moves them to and from ModelSale objects. The
 * constructor opens a writable database once, and every method reuses that handle until Close is
 * called. Each method runs inside its own transaction. Catalog rows are upserted in batches and
 * read back by category and minimum size. A separate "saved" set lives in the same table: SaveSale
 * inserts the row built by convertCVForSave, and the saved queries select only rows whose category
 * is below zero. Expired rows are pruned by comparing expiry text with the current time.
 */
package com.talrofen.saler.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talrofen.saler.models.ModelSale;

import java.util.ArrayList;
import java.util.Calendar;

public class DBAdapter {

	/**
	 * Kept from the constructor; no method here reads it again.
	 */
	Context context;
	DBHelper dbh;
	SQLiteDatabase db;

	/**
	 * Opens the writable database up front, so every later call shares the same connection and
	 * none of them reopen it.
	 */
	public DBAdapter(Context context) {
		this.context = context;
		dbh = new DBHelper(context);
		db = dbh.getWritableDatabase();
	}

	/**
	 * Releases the helper and the database; no other method of this adapter can run afterwards.
	 */
	public void Close() {
		dbh.close();
		db.close();
	}

	/**
	 * Upserts each row by the pair (sale_id, category). It updates first and inserts only when no
	 * row matched. The whole batch is one transaction, so an SQLException skips
	 * setTransactionSuccessful and endTransaction discards every row of this call.
	 */
	public void UpdateSales(ArrayList<ModelSale> rows) {
		db.beginTransaction();
		try {
			for (ModelSale r : rows) {
				// Matching on category as well means a saved copy (negative category) is never
				// overwritten by its catalog row. Example: sale "a7" stored with category -3 is
				// left alone by an update for category 3. That update matches 0 rows, so a second
				// row is inserted.
				int rez = db.update(DBHelper.SALES, r.convertCV(),
						"sale_id = ? AND category = ? ",
						new String[] { r.sale_id(), String.valueOf(r.category()) });
				if (rez == 0)
					db.insert(DBHelper.SALES, null, r.convertCV());
			}
			db.setTransactionSuccessful();
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reads full rows filtered by a category string and a minimum size, sorted by the raw orderby
	 * clause. An empty category gives no WHERE clause, so every row is returned and size is
	 * ignored. A value longer than two characters is inlined into IN ( ... ) and only size is
	 * bound. For example, "1,4" becomes "category in ( 1,4 ) AND size >= ?". Shorter values such
	 * as "3" or "12" are bound with "category = ?".
	 */
	public ArrayList<ModelSale> GetSalesByCategory(String category, String size, String orderby) {

		ArrayList<ModelSale> result = new ArrayList<ModelSale>();
		Cursor mCursor = null;
		db.beginTransaction();
		try {

			mCursor = db.query(DBHelper.SALES, new String[] { DBHelper.sale_id, DBHelper.lng, DBHelper.lat, DBHelper.geo_tags, DBHelper.category, DBHelper.name, DBHelper.description,
					DBHelper.address, DBHelper.created_at, DBHelper.expired_at, DBHelper.size, DBHelper.base_price, DBHelper.discount_price, DBHelper.photo, DBHelper.category_icon,
					DBHelper.likes_count, DBHelper.dislikes_count, DBHelper.comments_count, DBHelper.repost_count, DBHelper.isLikedByMe, DBHelper.isDislikedByMe },
					(category.equals("") ? ""
							: category.length() > 2 ? DBHelper.category + " in ( " + category + " ) AND " + DBHelper.size + " >= ? " : DBHelper.category + " = ? AND " + DBHelper.size
									+ " >= ? "), (category.equals("") ? new String[] {} : category.length() > 2 ? new String[] { size } : new String[] { category, size }), null, null, orderby);

			// Columns are looked up by name, so their order in the projection does not matter. The
			// arguments still have to follow the ModelSale constructor's parameter order.
			while (mCursor.moveToNext()) {
				ModelSale r = new ModelSale(mCursor.getString(mCursor.getColumnIndex(DBHelper.sale_id)), mCursor.getDouble(mCursor.getColumnIndex(DBHelper.lng)),
						mCursor.getDouble(mCursor.getColumnIndex(DBHelper.lat)), mCursor.getString(mCursor.getColumnIndex(DBHelper.geo_tags)), mCursor.getInt(mCursor
								.getColumnIndex(DBHelper.category)), mCursor.getString(mCursor.getColumnIndex(DBHelper.name)), mCursor.getString(mCursor.getColumnIndex(DBHelper.description)),
						mCursor.getString(mCursor.getColumnIndex(DBHelper.address)), mCursor.getString(mCursor.getColumnIndex(DBHelper.created_at)), mCursor.getString(mCursor
								.getColumnIndex(DBHelper.expired_at)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.size)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.base_price)),
						mCursor.getInt(mCursor.getColumnIndex(DBHelper.discount_price)), mCursor.getString(mCursor.getColumnIndex(DBHelper.photo)), mCursor.getString(mCursor
								.getColumnIndex(DBHelper.category_icon)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.likes_count)), mCursor.getInt(mCursor
								.getColumnIndex(DBHelper.dislikes_count)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.comments_count)), mCursor.getInt(mCursor
								.getColumnIndex(DBHelper.repost_count)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.isLikedByMe)), mCursor.getInt(mCursor
								.getColumnIndex(DBHelper.isDislikedByMe)));
				result.add(r);
			}
			db.setTransactionSuccessful();
		} catch (android.database.SQLException e) {
		} finally {
			if (mCursor != null)
				mCursor.close();
			db.endTransaction();
		}
		// If an SQLException is raised partway through, the rows collected before it are still
		// returned; this can be an empty list.
		return result;
	}

	/**
	 * Returns only saved rows (category below zero), mapped the same way as GetSalesByCategory and
	 * sorted by orderby.
	 */
	public ArrayList<ModelSale> GetSalesSaved(String size, String orderby) {

		ArrayList<ModelSale> result = new ArrayList<ModelSale>();
		Cursor mCursor = null;
		db.beginTransaction();
		try {
			mCursor = db.query(DBHelper.SALES, new String[] { DBHelper.sale_id, DBHelper.lng, DBHelper.lat, DBHelper.geo_tags, DBHelper.category, DBHelper.name, DBHelper.description,
					DBHelper.address, DBHelper.created_at, DBHelper.expired_at, DBHelper.size, DBHelper.base_price, DBHelper.discount_price, DBHelper.photo, DBHelper.category_icon,
					DBHelper.likes_count, DBHelper.dislikes_count, DBHelper.comments_count, DBHelper.repost_count, DBHelper.isLikedByMe, DBHelper.isDislikedByMe }, DBHelper.category + " < 0", null,
					null, null, orderby);

			while (mCursor.moveToNext()) {
				ModelSale r = new ModelSale(mCursor.getString(mCursor.getColumnIndex(DBHelper.sale_id)), mCursor.getDouble(mCursor.getColumnIndex(DBHelper.lng)),
						mCursor.getDouble(mCursor.getColumnIndex(DBHelper.lat)), mCursor.getString(mCursor.getColumnIndex(DBHelper.geo_tags)), mCursor.getInt(mCursor
								.getColumnIndex(DBHelper.category)), mCursor.getString(mCursor.getColumnIndex(DBHelper.name)), mCursor.getString(mCursor.getColumnIndex(DBHelper.description)),
						mCursor.getString(mCursor.getColumnIndex(DBHelper.address)), mCursor.getString(mCursor.getColumnIndex(DBHelper.created_at)), mCursor.getString(mCursor
								.getColumnIndex(DBHelper.expired_at)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.size)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.base_price)),
						mCursor.getInt(mCursor.getColumnIndex(DBHelper.discount_price)), mCursor.getString(mCursor.getColumnIndex(DBHelper.photo)), mCursor.getString(mCursor
								.getColumnIndex(DBHelper.category_icon)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.likes_count)), mCursor.getInt(mCursor
								.getColumnIndex(DBHelper.dislikes_count)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.comments_count)), mCursor.getInt(mCursor
								.getColumnIndex(DBHelper.repost_count)), mCursor.getInt(mCursor.getColumnIndex(DBHelper.isLikedByMe)), mCursor.getInt(mCursor
								.getColumnIndex(DBHelper.isDislikedByMe)));
				result.add(r);
			}
			db.setTransactionSuccessful();
		} catch (android.database.SQLException e) {
		} finally {
			if (mCursor != null)
				mCursor.close();
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Counts rows by stepping through a one-column cursor and adding one per row. The category is
	 * always bound as a single value with "=". Returns 0 on an SQLException.
	 */
	public int GetCountSalesInCategory(String category, String size) {

		int result = 0;
		Cursor mCursor = null;
		db.beginTransaction();
		try {
			mCursor = db.query(DBHelper.SALES, new String[] { DBHelper.sale_id }, DBHelper.category + " = ? AND " + DBHelper.size + " >= ? ", new String[] { category, size }, null,
					null, null);
			while (mCursor.moveToNext()) {
				result++;
			}
			db.setTransactionSuccessful();
		} catch (android.database.SQLException e) {
		} finally {
			if (mCursor != null)
				mCursor.close();
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Counts saved rows whose size is at least the given value.
	 */
	public int GetCountSalesSaved(String size) {
		int result = 0;
		Cursor mCursor = null;
		db.beginTransaction();
		try {
			mCursor = db.query(DBHelper.SALES, new String[] { DBHelper.sale_id }, DBHelper.category + " < 0 AND " + DBHelper.size + " >= ? ", new String[] { size }, null, null, null);
			while (mCursor.moveToNext()) {
				result++;
			}
			db.setTransactionSuccessful();
		} catch (android.database.SQLException e) {
		} finally {
			if (mCursor != null)
				mCursor.close();
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Deletes rows whose expiry text sorts before the current time formatted by
	 * ISO8601.fromCalendar. The comparison is between strings, so it orders correctly only while
	 * stored expiry values use that same format.
	 */
	public void DeleteOldSales() {
		db.beginTransaction();
		try {
			db.delete(DBHelper.SALES, DBHelper.expired_at + " < ?", new String[] { ISO8601.fromCalendar(Calendar.getInstance()) });
			db.setTransactionSuccessful();
		} catch (android.database.SQLException e) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * true inserts a saved copy. false deletes only rows with a negative category and this
	 * sale_id, so the catalog row with the positive category stays. The insert does not look for
	 * an existing saved copy; CheckOnSaveSale reports whether one is present.
	 */
	public void SaveSale(ModelSale value, boolean isSave) {

		db.beginTransaction();
		try {
			if (isSave)
				db.insert(DBHelper.SALES, null, value.convertCVForSave());
			else
				db.delete(DBHelper.SALES, DBHelper.category + " < ? AND " + DBHelper.sale_id + " = ? ", new String[] { "0", value.sale_id() });
			db.setTransactionSuccessful();
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Reports whether at least one saved row (category below zero) has this sale's id.
	 */
	public boolean CheckOnSaveSale(ModelSale value) {
		Cursor mCursor = null;
		db.beginTransaction();
		try {
			mCursor = db.query(DBHelper.SALES, new String[] { DBHelper.sale_id }, DBHelper.category + " < ? AND " + DBHelper.sale_id + " = ? ", new String[] { "0", value.sale_id() },
					null, null, null);
			// finally closes the cursor and ends the transaction on each exit path, errors included.
			if (mCursor.moveToNext()) {
				db.setTransactionSuccessful();
				return true;
			}
			db.setTransactionSuccessful();

		} catch (android.database.SQLException e) {

		} finally {
			if (mCursor != null)
				mCursor.close();
			db.endTransaction();
		}
		// Reached when no saved row matched or the query threw.
		return false;
	}
}
