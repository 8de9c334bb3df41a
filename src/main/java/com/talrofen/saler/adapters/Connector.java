/*
 * Sends every HTTP request the app makes through one static AsyncHttpClient, using the API base
 * URL from resources or Google's public geocoding and directions endpoints. initial must run
 * before any request, and setConnector must run before calls that use the context, the API base or
 * the stored credentials. Calls return at once, and each result is delivered to the response
 * handler passed in. Many endpoints append urlParams, a query string holding the stored KEY and
 * SECRET settings.
 */
package com.talrofen.saler.adapters;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talrofen.saler.R;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class Connector {
    private static Context context;
    private static AsyncHttpClient client;
    private static String api;
    /**
     * Built from the settings when setConnector runs, so later changes to the stored key and
     * secret are seen only after setConnector or RegistrUser rebuilds it.
     */
    private static String urlParams;

    public static void initial() {
        client = new AsyncHttpClient();
    }

    public static void setConnector(Context c) {
        context = c;
        Settings settings = new Settings(context);
        urlParams = "?key=" + settings.Get("KEY", "") + "&secret=" + settings.Get("SECRET", "");
        api = context.getResources().getString(R.string.API);
    }

    private static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(url, params, responseHandler);
    }

    /**
     * The params argument is not sent; the entity is posted as the JSON request body.
     */
    private static void post(String url, RequestParams params, StringEntity Entity, AsyncHttpResponseHandler responseHandler) {
        client.post(context, url, Entity, "application/json; charset=utf-8", responseHandler);
    }

    /**
     * Sends params as the form body of the POST.
     */
    private static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(url, params, responseHandler);
    }


    public static void GetLicense(String language, AsyncHttpResponseHandler response) {
        get(api + "User/License?lang=" + language, null, response);
    }

    public static void CreateAccount(AsyncHttpResponseHandler responseHandler) {
        post(api + "User/CreateAccount", null, null, responseHandler);
    }

    public static void RegistrUser(StringEntity entity, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        Settings settings = new Settings(context);
        // Reads the settings again so the profile request carries the key and secret stored at
        // that moment.
        urlParams = "?key=" + settings.Get("KEY", "") + "&secret=" + settings.Get("SECRET", "");
        post(api + "user/profile" + urlParams, params, entity, responseHandler);
    }

    public static void LoadAvatar(RequestParams entity, AsyncHttpResponseHandler responseHandler) {
        post(api + "user/avatar" + urlParams, entity, responseHandler);
    }

    /**
     * Reverse geocoding: the latitude and longitude go into the query, and language selects the
     * language of the returned address text.
     */
    public static void GetLocationByGps(Location loc, AsyncHttpResponseHandler responseHandler, String language) {
        get("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + loc.getLatitude() + "," + loc.getLongitude() + "&sensor=false&language=" + language, null, responseHandler);
    }

    public static void GetLocationByGps(LatLng loc, AsyncHttpResponseHandler responseHandler, String language) {
        get("http://maps.googleapis.com/maps/api/geocode/json?latlng=" + loc.latitude + "," + loc.longitude + "&sensor=false&language=" + language, null, responseHandler);
    }

    public static void AddSale(StringEntity entity, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        post(api + "sale/AddSale" + urlParams, params, entity, responseHandler);
    }

    public static void AddSalePhoto(String id, RequestParams entity, JsonHttpResponseHandler respons) {
        post(api + "sale/AddPhoto?saleId=" + id, entity, respons);
    }


    /**
     * The category text is URL-encoded because it is placed directly in the query string.
     */
    public static void SaleNearset(LatLng cameraCoords, int radius, int limit, boolean Simple, String category, int minSize, AsyncHttpResponseHandler responseHandler) {
        get(api + "Map/Sphere?lng=" + cameraCoords.longitude + "&lat=" + cameraCoords.latitude + "&radius=" + String.valueOf(radius) + "&limit=" + limit + "&cats=" + Uri.encode(category) + "&minsize=" + minSize, null, responseHandler);
    }

    public static void CategoriesNear(LatLng cameraCoords, int radius, int limit, AsyncHttpResponseHandler responseHandler) {
        get(api + "geo_tags/near/" + cameraCoords.longitude + "/" + cameraCoords.latitude + "/" + String.valueOf(radius) + "/count" + urlParams + "&limit=" + limit, null, responseHandler);
    }

    /**
     * Spaces become underscores before encoding, so "New York" is sent as the path segment
     * New_York.
     */
    public static void CategoriesCount(String geo_tags, AsyncHttpResponseHandler responseHandler) {
        get(api + "Category/Count/" + Uri.encode(geo_tags.replace(" ", "_")), null, responseHandler);
    }

    public static void SalesInCategoryCount(String day, String category, int skip, int limit, int min, AsyncHttpResponseHandler responseHandler) {
        get(api + "Sale/Catalog/" + Uri.encode(day.replace(" ", "_")) + "?cats=" + category + "&skip=" + skip + "&limit=" + limit + "&minsize=" + min, null, responseHandler);
    }

    public static void SaleMark(String id, String mark, JsonHttpResponseHandler responseHandler) {
        post(api + "sale" + "/" + id + "/" + mark + urlParams, null, responseHandler);
    }

    public static void GetComments(String id, JsonHttpResponseHandler responseHandler) {
        get(api + "sale" + "/" + id + "/" + "comments" + urlParams, null, responseHandler);
    }

    /**
     * Builds the body as a JSON object with a single comment field. If building or encoding the
     * body throws, entity stays null and the POST is still sent.
     */
    public static void AddComment(String id, String comment, JsonHttpResponseHandler responseHandler) {
        StringEntity entity = null;
        try {
            JSONObject json = new JSONObject().put("comment", comment);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        post(api + "sale" + "/" + id + "/" + "comment" + urlParams, null, entity, responseHandler);
    }

    public static void BuildRoute(LatLng I, LatLng Destination, JsonHttpResponseHandler responseHandler) {
        get("http://maps.googleapis.com/maps/api/directions/json?origin=" + I.latitude + "," + I.longitude + "&destination=" + Destination.latitude + "," + Destination.longitude + "&sensor=false&mode=DRIVING", null, responseHandler);
    }


    /**
     * geo_tags goes into the path with spaces turned into underscores, and the search text is
     * URL-encoded into the query.
     */
    public static void Find(String geo_tags, String find, JsonHttpResponseHandler responseHandler) {
        get(api + "Sale/Search/" + Uri.encode(geo_tags.replace(" ", "_")) + "?search=" + Uri.encode(find), null, responseHandler);
    }
}
