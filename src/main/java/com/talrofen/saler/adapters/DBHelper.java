/*
 * Creates and opens the local file "saler.db" at schema version 1 through the platform's
 * SQLiteOpenHelper. On first creation, onCreate builds the single SALES table from string
 * fragments. The static column-name constants are the same names DBAdapter uses in its projections
 * and selections.
 */
package com.talrofen.saler.adapters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "saler.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The id and the type fragments are instance fields used only to assemble the CREATE
	 * statement. Each fragment carries its own spaces, so plain concatenation needs no separators.
	 */
	public final String ID = "_id";

	// TYPES
	public final String TEXT = " TEXT ";
	public final String INT = " INTEGER ";
	public final String REAL = " REAL ";
	/**
	 * Only "_id" is a key. sale_id has no uniqueness constraint, so one sale can occupy several
	 * rows, such as a catalog row and a saved row.
	 */
	public final String PK = " PRIMARY KEY AUTOINCREMENT ";
	public final String CT = "CREATE TABLE ";
	public final String COM = ",";

	// TABLE SALES
	public static final String SALES = "SALES";
	/**
	 * Editing a value here renames the column in both the schema and every query. An existing
	 * database keeps its old columns, because onCreate runs only when the file is first created.
	 */
	public static final String sale_id = "sale_id";
	public static final String lng = "lng";
	public static final String lat = "lat";
	public static final String geo_tags = "geo_tags";
	public static final String category = "category";
	public static final String name = "name";
	public static final String description = "description";
	public static final String address = "address";
	public static final String created_at = "created_at";
	public static final String expired_at = "expired_at";
	public static final String size = "size";
	public static final String base_price = "base_price";
	public static final String discount_price = "discount_price";
	public static final String photo = "photo";
	public static final String category_icon = "category_icon";
	public static final String likes_count = "likes_count";
	public static final String dislikes_count = "dislikes_count";
	public static final String comments_count = "comments_count";
	public static final String repost_count = "repost_count";
	public static final String isLikedByMe = "isLikedByMe";
	public static final String isDislikedByMe = "isDislikedByMe";

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Runs once, when the database file does not yet exist.
		db.execSQL(CreateSalesTable());
	}

	private String CreateSalesTable() {

		// Produces "CREATE TABLE SALES (_id INTEGER  PRIMARY KEY AUTOINCREMENT ,sale_id TEXT ,lng
		// REAL ,...,isDislikedByMe INTEGER );". The doubled spaces come from the padded fragments
		// and are harmless to SQLite.
		return CT + SALES + " (" + ID + INT + PK + COM + sale_id + TEXT + COM + lng + REAL + COM + lat + REAL + COM + geo_tags + TEXT + COM + category + INT + COM + name + TEXT + COM
				+ description + TEXT + COM + address + TEXT + COM + created_at + TEXT + COM + expired_at + TEXT + COM + size + INT + COM + base_price + INT + COM + discount_price + INT + COM
				+ photo + TEXT + COM + category_icon + TEXT + COM + likes_count + INT + COM + dislikes_count + INT + COM + comments_count + INT + COM + repost_count + INT + COM + isLikedByMe
				+ INT + COM + isDislikedByMe + INT + ");";
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
