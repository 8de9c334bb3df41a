/*
 * Represents a sale listing, including the current user's like and dislike state, and turns it
 * into ContentValues rows. Most text getters turn null into "". Geo tags are an array in memory
 * and a ";"-joined string in a row. The full constructor takes row-shaped values (tags as one
 * string, like flags as 0/1 ints), while the copy constructor rebuilds from another sale's
 * getters. GetCreatedTimeAgo converts created_at into a count and a resource label, and the two
 * convert methods differ only in the sign of category.
 */
package com.talrofen.saler.models;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.ISO8601;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

public class ModelSale {
    /**
     * Extra images beyond the main photo; album() puts photo in front when reading.
     */
    private String[] album;
    private int size;
    private String price_type;
    private int base_price;
    private int discount_price;
    private String category_icon;
    private String created_at;
    private String expired_at;
    /**
     * When null or empty, getAllAddresses falls back to the sale's own address and coordinates.
     */
    private ModelAddress[] places;
    private String address;

    public String sale_id() {
        // Null becomes "" here, but convertCV reads the field directly and can write null.
        return sale_id == null ? "" : sale_id;
    }

    public void sale_id(String sale_id) {
        this.sale_id = sale_id;
    }

    public double lng() {
        return lng;
    }

    public void lng(double lng) {
        this.lng = lng;
    }

    public double lat() {
        return lat;
    }

    public void lat(double lat) {
        this.lat = lat;
    }

    public String[] geo_tags() {
        // A set array is returned itself, so a caller's changes reach this sale; only a null field
        // yields a fresh empty array.
        return geo_tags == null ? new String[0] : geo_tags;
    }

    public String concatedGeo_tags() {

        // Inverse of geo_tags(String): ["a","b"] gives "a;b", and an empty array gives "".
        return TextUtils.join(";", geo_tags());
    }

    public void geo_tags(String[] tags) {
        geo_tags = tags;
    }

    public void geo_tags(String tags) {
        // String.split drops trailing empty pieces, so "a;b;" gives ["a","b"], but "" gives one
        // empty tag [""] rather than an empty array. A null argument throws NullPointerException.
        geo_tags = tags.split(";");
    }

    public int category() {
        return category;
    }

    public void category(int category) {
        this.category = category;
    }

    public String name() {
        return name == null ? "" : name;
    }

    public void name(String name) {
        this.name = name;
    }

    public String description() {
        return description == null ? "" : description;
    }

    public void description(String description) {
        this.description = description;
    }

    public String address() {
        return address == null ? "" : address;
    }

    public void address(String address) {
        this.address = address;
    }

    public String created_at() {
        return created_at == null ? "" : created_at;
    }

    public void created_at(String created_at) {
        this.created_at = created_at;
    }

    public String expired_at() {
        return expired_at == null ? "" : expired_at;
    }

    public void expired_at(String expired_at) {
        this.expired_at = expired_at;
    }

    public int size() {
        return size;
    }

    public void size(int size) {
        this.size = size;
    }

    public String price_type() {
        return price_type == null ? "" : price_type;
    }

    public void price_type(String price_type) {
        this.price_type = price_type;
    }

    public int base_price() {
        return base_price;
    }

    public void base_price(int base_price) {
        this.base_price = base_price;
    }

    public int discount_price() {
        return discount_price;
    }

    public void discount_price(int discount_price) {
        this.discount_price = discount_price;
    }

    public String photo() {
        return photo == null ? "" : photo;
    }

    public void photo(String photo) {
        this.photo = photo;
    }

    public String[] album() {
        // Builds a new array on each call, with photo first and then the album entries in order:
        // photo "p" and album ["a","b"] give ["p","a","b"]. A null photo is skipped rather than
        // turned into "".
        ArrayList<String> fullAlbum = new ArrayList<>();

        if(photo!=null){
            fullAlbum.add(photo);
        }

        if (album != null) {
            for (String item : album) {
                fullAlbum.add(item);
            }
        }

        return fullAlbum.toArray(new String[fullAlbum.size()]);
    }

    public void album(String[] album) {
        this.album = album;
    }

    public String category_icon() {
        return category_icon == null ? "" : category_icon;
    }

    public void category_icon(String category_icon) {
        this.category_icon = category_icon;
    }

    public int likes_count() {
        return likes_count;
    }

    public void likes_count(int likes_count) {
        this.likes_count = likes_count;
    }

    public int dislikes_count() {
        return dislikes_count;
    }

    public void dislikes_count(int dislikes_count) {
        this.dislikes_count = dislikes_count;
    }

    public int comments_count() {
        return comments_count;
    }

    public void comments_count(int comments_count) {
        this.comments_count = comments_count;
    }

    public int repost_count() {
        return repost_count;
    }

    public void repost_count(int reposts_count) {
        this.repost_count = reposts_count;
    }

    public boolean isLikedByMe() {
        return isLikedByMe;
    }

    public void isLikedByMe(boolean likedByMe) {
        isLikedByMe = likedByMe;
    }

    public void isLikedByMe(int likedByMe) {
        // Only exactly 1 counts as true; 0, 2 or -1 all give false.
        isLikedByMe = likedByMe == 1;
    }

    public boolean isDislikedByMe() {
        return isDislikedByMe;
    }

    public void isDislikedByMe(boolean dislikedByMe) {
        isDislikedByMe = dislikedByMe;
    }

    public void isDislikedByMe(int dislikedByMe) {
        isDislikedByMe = dislikedByMe == 1;
    }

    public ModelAddress[] places() {
        return places;
    }

    public void places(ModelAddress[] places) {
        this.places = places;
    }

    private String sale_id;
    private double lng;
    private double lat;
    private String[] geo_tags;
    private int category;
    private String name;
    private String description;
    private int repost_count;
    private int likes_count;
    private int dislikes_count;
    private int comments_count;
    private String photo;
    private boolean isLikedByMe;
    private boolean isDislikedByMe;

    public ModelSale() {
    }

    public ArrayList<ModelAddress> getAllAddresses(){
        ArrayList<ModelAddress> addresses = new ArrayList<>();
        if(places!=null && places.length>0){
            // Copies the places into a new list, so adding to the result leaves places unchanged.
            for(ModelAddress add : places){
                addresses.add(add);
            }
        }
        else{
            // Without places, one address is built from this sale's address(), lng() and lat(), so
            // the list is never empty.
            addresses.add(new ModelAddress(address(), lng(), lat()));
        }

        return addresses;
    }

    public ModelSale(String sale_id,
                     double lng,
                     double lat,
                     String geo_tags,
                     int category,
                     String name,
                     String description,
                     String address,
                     String created_at,
                     String expired_at,
                     int size,
                     int base_price,
                     int discount_price,
                     String photo,
                     String category_icon,
                     int likes_count,
                     int dislikes_count,
                     int comments_count,
                     int repost_count,
                     int isLikedByMe,
                     int isDislikedByMe) {
        this.sale_id = sale_id;
        this.lng = lng;
        this.lat = lat;
        // Goes through the splitting setter, so a null tag string throws here.
        geo_tags(geo_tags);
        this.category = category;
        this.name = name;
        this.description = description;
        this.address = address;
        this.created_at = created_at;
        this.expired_at = expired_at;
        this.size = size;
        this.base_price = base_price;
        this.discount_price = discount_price;
        this.photo = photo;
        this.category_icon = category_icon;
        this.likes_count = likes_count;
        this.dislikes_count = dislikes_count;
        this.comments_count = comments_count;
        this.repost_count = repost_count;
        // The int flags go through the setters where only 1 means true.
        this.isLikedByMe(isLikedByMe);
        this.isDislikedByMe(isDislikedByMe);
    }

    /**
     * Reads through the getters, so null strings arrive as "" and a null geo_tags as an empty
     * array, while a non-null geo_tags array is shared, not copied. album, places, price_type and
     * discount_price are not copied and keep their defaults.
     */
    public ModelSale(ModelSale sale) {
        lat = sale.lat();
        lng = sale.lng();
        sale_id = sale.sale_id();
        expired_at = sale.expired_at();
        name = sale.name();
        created_at = sale.created_at();
        description = sale.description();
        size = sale.size();
        base_price(sale.base_price());
        photo(sale.photo());
        category_icon(sale.category_icon());
        repost_count = sale.repost_count();
        likes_count = sale.likes_count();
        comments_count = sale.comments_count();
        dislikes_count = sale.dislikes_count();
        category = sale.category();
        geo_tags = sale.geo_tags();
        address = sale.address();
        isLikedByMe = sale.isLikedByMe();
        isDislikedByMe = sale.isDislikedByMe();

    }

    public LatLng GetLatLng() {
        // LatLng takes latitude first, so lat is passed before lng.
        return new LatLng(lat, lng);
    }

    // Time since creation in the largest non-zero unit (minutes, hours, days, months or years)
    public ValueMeassure GetCreatedTimeAgo(Context context) {


        ValueMeassure meassure = null;
        try {
            // A ParseException from toCalendar lands in the catch below, which makes the method
            // return null.
            Calendar d1 = ISO8601.toCalendar(created_at());
            Calendar d2 = Calendar.getInstance();
            // Both instants are absolute (created_at is read as UTC), so the device's zone plays
            // no part.
            long dismil = d2.getTimeInMillis() - d1.getTimeInMillis();

            // Each unit divides the same millisecond gap and truncates; a month counts as 30 days
            // and a year as 12 such months (360 days). A gap of 90 minutes gives hours 1 and days
            // 0, so 1 hour; 400 days gives months 13 and years 1, so 1 year.
            long minuts = dismil / 1000 / 60;
            long hours = dismil / 1000 / 60 / 60;
            long days = dismil / 1000 / 60 / 60 / 24;
            long months = dismil / 1000 / 60 / 60 / 24 / 30;
            long years = dismil / 1000 / 60 / 60 / 24 / 30 / 12;

            // The first unit whose next larger count is zero is chosen, so a gap under an hour
            // reports minutes, and under a minute reports 0. A created_at in the future truncates
            // toward zero, so 30 minutes ahead gives -30 minutes.
            if (hours == 0) {
                meassure = new ValueMeassure((int) minuts, context.getString(R.string.AGO_MIN));

            } else if (days == 0) {
                meassure = new ValueMeassure((int) hours, context.getString(R.string.AGO_HOUR));
            } else if (months == 0) {
                meassure = new ValueMeassure((int) days, context.getString(R.string.AGO_DAYS));
            } else if (years == 0) {
                meassure = new ValueMeassure((int) months, context.getString(R.string.AGO_MONTHS));
            } else {
                meassure = new ValueMeassure((int) years, context.getString(R.string.AGO_YEARS));
            }


        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }

        return meassure;

    }

    /**
     * Keys are the column names. Fields are written raw, so null strings stay null rather than the
     * getters' "". album, places and price_type get no column. In SQLite the two booleans become 1
     * or 0, which the int setters map back.
     */
    public ContentValues convertCV() {
        ContentValues cv = new ContentValues();

        cv.put("sale_id", sale_id);
        cv.put("lng", lng);
        cv.put("lat", lat);
        cv.put("geo_tags", concatedGeo_tags());
        cv.put("category", category);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("address", address);
        cv.put("created_at", created_at);
        cv.put("expired_at", expired_at);
        cv.put("size", size);
        cv.put("base_price", base_price);
        cv.put("discount_price", discount_price);
        cv.put("photo", photo);
        cv.put("category_icon", category_icon);
        cv.put("likes_count", likes_count);
        cv.put("dislikes_count", dislikes_count);
        cv.put("comments_count", comments_count);
        cv.put("repost_count", repost_count);

        cv.put("isLikedByMe", isLikedByMe);
        cv.put("isDislikedByMe", isDislikedByMe);

        return cv;
    }

    /**
     * Same columns as convertCV; only category differs.
     */
    public ContentValues convertCVForSave() {
        ContentValues cv = new ContentValues();

        cv.put("sale_id", sale_id);
        cv.put("lng", lng);
        cv.put("lat", lat);
        cv.put("geo_tags", concatedGeo_tags());
        // saved sales are stored with a negated category
        cv.put("category", category * -1);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("address", address);
        cv.put("created_at", created_at);
        cv.put("expired_at", expired_at);
        cv.put("size", size);
        cv.put("base_price", base_price);
        cv.put("discount_price", discount_price);
        cv.put("photo", photo);
        cv.put("category_icon", category_icon);
        cv.put("likes_count", likes_count);
        cv.put("dislikes_count", dislikes_count);
        cv.put("comments_count", comments_count);
        cv.put("repost_count", repost_count);

        cv.put("isLikedByMe", isLikedByMe);
        cv.put("isDislikedByMe", isDislikedByMe);

        return cv;
    }
}
