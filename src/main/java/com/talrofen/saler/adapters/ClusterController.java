/*
 * Groups incoming sales into clusters and shows one Google Maps marker per cluster, each sliding
 * in from above the visible area to its real position. ShowSales is the entry point. It first
 * drops old clusters according to the zoom level, then Clustering assigns each unseen sale to the
 * first cluster that accepts it or to a new one. ShowMarkers then starts a CreateMarkerTask for
 * every cluster still flagged new. That task caches the category icon on a background thread, then
 * builds the icon and label and adds the animated marker on the UI thread. salesMap records placed
 * sale ids and markers holds each cluster's marker by cluster id; both must stay in step with the
 * clusters list.
 */
package com.talrofen.saler.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talrofen.saler.loader.ImageLoader;
import com.talrofen.saler.models.ModelCluster;
import com.talrofen.saler.models.ModelSale;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClusterController {
    private GoogleMap map;
    private Context context;
    private List<ModelCluster> clusters;
    /**
     * Used as a set of sale ids already given to a cluster; the values are always empty strings.
     */
    private Map<String, String> salesMap;
    /**
     * Marker currently on the map for each cluster, keyed by cluster_id; filled in onPostExecute.
     */
    private Map<String, Marker> markers;
    /**
     * Screen density from DisplayMetrics; it scales label text size, label baselines and category
     * icons.
     */
    private float scale;
    private LatLngInterpolator interpolator;
    private boolean isAnimating;
    private ImageLoader iLoader;

    public ClusterController(Context c, GoogleMap m) {
        map = m;
        context = c;
        salesMap = new ConcurrentHashMap<String, String>();
        markers = new ConcurrentHashMap<String, Marker>();
        clusters = new ArrayList<ModelCluster>();
        scale = c.getResources().getDisplayMetrics().density;
        interpolator = new LatLngInterpolator.Spherical();
        isAnimating = false;
        iLoader = new ImageLoader(context);
    }


    /**
     * Linear search by cluster_id over the current clusters; returns null when no cluster matches.
     */
    public ModelCluster GetCluster(String id) {
        for (ModelCluster c : clusters)
            if (c.cluster_id().equals(id))
                return c;

        return null;
    }

    // Latitude a quarter of the visible height above the top edge; new markers start there and animate in
    private double GetBoundsLat() {
        // farLeft is the top-left corner and nearLeft the bottom-left, so with top 50.0 and bottom
        // 49.6 this returns 50.1.
        double top = map.getProjection().getVisibleRegion().farLeft.latitude;
        double bottom = map.getProjection().getVisibleRegion().nearLeft.latitude;
        return top + ((top - bottom) / 4);
    }

    private void ShowMarkers() {
        double lat = GetBoundsLat();

        for (ModelCluster c : clusters) {
            // The flag is cleared before the task starts, so a later ShowSales does not build a
            // second marker for the same cluster.
            if (c.isNewCluster()) {
                c.lat_fake(lat);
                c.isNewCluster(false);
                new CreateMarkerTask().execute(c);
            }
        }
    }

    /**
     * Sales whose id is already in salesMap are skipped, so repeated or overlapping loads do not
     * place a sale twice. The id is recorded before clustering, and a new cluster is created only
     * when no existing cluster's AddSale accepts the sale.
     */
    private void Clustering(ModelSale[] sales) {
        for (ModelSale s : sales) {
            if (salesMap.containsKey(s.sale_id()))
                continue;

            salesMap.put(s.sale_id(), "");
            boolean newCluster = true;

            for (ModelCluster c : clusters) {
                if (c.AddSale(s)) {
                    newCluster = false;
                    break;
                }
            }

            if (newCluster)
                clusters.add(new ModelCluster(s));
        }
    }

    /**
     * Clearing runs before clustering so that sales forgotten by the clear can be placed again in
     * the same call. isAnimating stays true for 500 ms after the markers are scheduled.
     */
    public void ShowSales(ModelSale[] sales) {
        isAnimating = true;
        ClearClusters();
        Clustering(sales);
        ShowMarkers();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isAnimating = false;
            }
        }, 500);
    }

    private void ClearClusters() {
        // The zoom is truncated, so 13.7 becomes 13 and falls in the 11 to 13 band, which clears
        // everything. Levels 2 to 13 clear all clusters, 14 to 21 drop only off-screen clusters,
        // and 0, 1 or 22 and above clear nothing.
        int zoomLvl = (int) map.getCameraPosition().zoom;

        if (zoomLvl < 11 && zoomLvl > 1) {
            ClearAll();
        }
        else if (zoomLvl < 14 && zoomLvl > 10) {
            ClearAll();
        }
        else if (zoomLvl < 22 && zoomLvl > 13) {
            ClearOverMapMarkers();
        }
    }

    /**
     * farLeft is the top-left corner and nearRight is the bottom-right. Sales of an off-screen
     * cluster that is removed are forgotten so a later load can place them again.
     */
    private void ClearOverMapMarkers() {
        double left = map.getProjection().getVisibleRegion().farLeft.latitude;
        double left2 = map.getProjection().getVisibleRegion().farLeft.longitude;
        double right = map.getProjection().getVisibleRegion().nearRight.latitude;
        double right2 = map.getProjection().getVisibleRegion().nearRight.longitude;

        Iterator<ModelCluster> iterator = clusters.iterator();
        while (iterator.hasNext()) {
            ModelCluster c = iterator.next();

            // A cluster is off-screen when its latitude is above the top or below the bottom edge,
            // or its longitude is left of the left or right of the right edge.
            if (c.lat() > left || c.lat() < right || c.lng() < left2 || c.lng() > right2) {
                // A cluster whose marker is not made yet stays whole, with its sales placed.
                Marker marker = markers.get(c.cluster_id());
                if (marker != null) {
                    for (ModelSale s : c.sales())
                        salesMap.remove(s.sale_id());

                    marker.remove();
                    markers.remove(c.cluster_id());
                    iterator.remove();
                }
            }
        }
    }

    /**
     * When bit is null the drawable resource is decoded instead. The text is drawn centred
     * horizontally, with its baseline at 15 density units for a group marker and 13 otherwise.
     */
    private Bitmap DrawTextOnMarker(int resource, Bitmap bit, String gText, boolean GroupMarker) {
        Bitmap bitmap;

        if (bit == null)
            bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
        else
            bitmap = bit;

        Bitmap.Config bitmapConfig = bitmap.getConfig();

        if (bitmapConfig == null)
            bitmapConfig = Bitmap.Config.ARGB_8888;

        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap; a bitmap
        // with no config is copied as ARGB_8888.
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(255, 255, 255));
        p.setTextSize((int) (12 * scale));
        p.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        Rect textRect = new Rect();
        p.getTextBounds(gText, 0, gText.length(), textRect);

        // For example, a 100 px wide bitmap and 40 px wide text give x = 30.
        int x = (bitmap.getWidth() - textRect.width()) / 2;

        if (GroupMarker)
            canvas.drawText(gText, x, 15 * scale, p);
        else
            canvas.drawText(gText, x, 13 * scale, p);

        return bitmap;
    }

    public void ClearAll() {
        // map.clear removes every marker and overlay on the map, not only those made here; the
        // maps and list are reset with it so none of them keeps stale entries.
        map.clear();
        markers.clear();
        clusters.clear();
        salesMap.clear();
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public void isAnimating(boolean value) {
        isAnimating = value;
    }


    class CreateMarkerTask extends AsyncTask<ModelCluster, Void, ModelCluster> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ModelCluster doInBackground(ModelCluster... params) {
            ModelCluster cluster = params[0];

            // Only a single-sale cluster with a category icon fetches that icon, so onPostExecute
            // can read it from the loader's cache.
            if (cluster.sales().size() == 1 && !cluster.sales().get(0).category_icon().equals("")) {
                String url = "http://app-host.example/uploads/sale/icon_" + cluster.sales().get(0).category_icon() + "_map.png";
                iLoader.cacheBitmap(url);
            }

            return cluster;
        }

        @Override
        protected void onPostExecute(ModelCluster cluster) {
            super.onPostExecute(cluster);
            // Any earlier marker for the same cluster id is taken off the map, so a cluster never
            // shows two markers.
            Marker deleteMarker = markers.get(cluster.cluster_id());
            if (deleteMarker != null) {
                deleteMarker.remove();
                markers.remove(cluster.cluster_id());
            }

            markers.remove(cluster.cluster_id());

            // The marker starts at the raised latitude with the real longitude; animateMarkerToGB
            // then moves it to the cluster's real position.
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(cluster.lat_fake(), cluster.GetLatLng().longitude))
                    .visible(true);

            // A negative category uses the plain map_icon, labelled with the sale's size for one
            // sale or "N sales" for a group. The snippet carries the cluster id only for groups
            // and is empty for a single sale.
            if (cluster.category() < 0) {
                int resID;
                String marker_title;
                if (cluster.sales().size() == 1)
                    marker_title = String.valueOf(cluster.sales().get(0).size());
                else
                    marker_title = String.valueOf(cluster.sales().size()) + " sales";

                resID = context.getResources().getIdentifier("map_icon", "drawable", context.getPackageName());
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DrawTextOnMarker(resID, null, marker_title, false)));
                markerOptions.snippet(cluster.sales().size() == 1 ? "" : cluster.cluster_id());
            } else {
                markerOptions.snippet(cluster.cluster_id());

                // With a cached category icon the label is the size plus "%". If the icon is
                // missing from the cache, the plain map_icon gets the same label.
                if (!cluster.sales().get(0).category_icon().equals("")) {
                    Bitmap b = iLoader.getBitmap("http://app-host.example/uploads/sale/icon_" + cluster.sales().get(0).category_icon() + "_map.png");
                    if (b != null) {
                        String marker_title = String.valueOf(cluster.sales().get(0).size()) + "%";
                        // Scaled by 1 / (4 - density). At density 2 a 200 px icon becomes 100 px;
                        // at density 3 and above it keeps its size.
                        float divisor = Math.max(1, 4 - scale);
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DrawTextOnMarker(0,
                                Bitmap.createScaledBitmap(b, (int) (b.getWidth() / divisor), (int) (b.getHeight() / divisor), false),
                                marker_title, false)));
                    } else {
                        String marker_title = String.valueOf(cluster.sales().get(0).size()) + "%";
                        int resID = context.getResources().getIdentifier("map_icon", "drawable", context.getPackageName());
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DrawTextOnMarker(resID, null, marker_title, false)));
                    }
                }
                else {
                    // Without an icon name, the drawable is looked up by name as map_icon followed
                    // by the category number.
                    int resID = context.getResources().getIdentifier("map_icon" + String.valueOf(cluster.category()), "drawable", context.getPackageName());
                    String marker_title = String.valueOf(cluster.sales().get(0).size()) + "%";
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(DrawTextOnMarker(resID, null, marker_title, false)));
                }
            }

            Marker marker = map.addMarker(markerOptions);
            MarkerAnimation.animateMarkerToGB(marker, cluster.GetLatLng(), interpolator);

            markers.put(cluster.cluster_id(), marker);
        }
    }
}
