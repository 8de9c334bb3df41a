/*
 * Groups nearby sales into one map cluster. The constructor seeds a cluster from a single sale,
 * taking its category, position and id. AddSale accepts another sale only when it lies under 50
 * metres from the current centre, then recentres on the bounding box of all member sales, marks
 * the cluster as new and sets category to -1. GetLatLng hands the current centre to the Google
 * Maps API as a LatLng.
 */
package com.talrofen.saler.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class ModelCluster
{
    private String cluster_id;
    private int category;
    private double lat, lat_fake, lng;
    private boolean isNewCluster;
    /**
     * After construction this holds at least the seed sale; the setter can replace the whole list.
     */
    private ArrayList<ModelSale> sales = new ArrayList<ModelSale>();

    public void cluster_id(String id)
    {
        this.cluster_id = id;
    }
    public String cluster_id()
    {
        return this.cluster_id;
    }
    public void lat(double lat)
    {
        this.lat = lat;
    }
    public double lat()
    {
        return this.lat;
    }
    public void lat_fake(double lat_fake)
    {
        this.lat_fake = lat_fake;
    }
    public double lat_fake()
    {
        return this.lat_fake;
    }
    public void lng(double lng)
    {
        this.lng = lng;
    }
    public double lng()
    {
        return this.lng;
    }
    public void category(int category)
    {
        this.category = category;
    }
    public int category()
    {
        return this.category;
    }
    public void sales(ArrayList<ModelSale> sales)
    {
        this.sales = sales;
    }
    public ArrayList<ModelSale> sales()
    {
        return this.sales;
    }

    public void isNewCluster(boolean isNewCluster)
    {
        this.isNewCluster = isNewCluster;
    }
    public boolean isNewCluster()
    {
        return this.isNewCluster;
    }
    /**
     * The seed sale's id becomes the cluster id, so the cluster keeps that id after other sales
     * join.
     */
    public ModelCluster(ModelSale sale)
    {
        this.category = sale.category();
        this.lat = sale.lat();
        this.lng = sale.lng();
        this.cluster_id = sale.sale_id();
        this.isNewCluster = true;
        sales.add(sale);
    }
    public boolean AddSale(ModelSale sale)
    {
        boolean result = false;
        // distance in metres from the cluster centre
        double distance = CalculateDistance(sale.lat(), sale.lng(), lat, lng);
        // The distance is measured to the current centre, which moves after each merge, so the
        // order in which sales are offered can change which of them join.
        if(distance < 50)
        {
            result = true;
            sales.add(sale);
            CalculateCenterCluster();
            isNewCluster = true;
            // Any merge replaces the seed sale's category with -1, even when both sales share a
            // category.
            category = -1;
        }
        return result;
    }
    private void CalculateCenterCluster()
    {
        // The centre is the midpoint of the bounding box, not the mean: sales at latitudes 10.0,
        // 10.0 and 10.2 give 10.1, where the mean would be about 10.067.
        if(sales.size() >= 2)
        {
            double latTop = sales.get(0).lat();
            double latBottom = sales.get(0).lat();
            double lngLeft = sales.get(0).lng();
            double lngRight = sales.get(0).lng();

            for(ModelSale sale : sales)
            {
                latTop = Math.min(latTop, sale.lat());
                latBottom = Math.max(latBottom, sale.lat());
                lngLeft = Math.min(lngLeft, sale.lng());
                lngRight = Math.max(lngRight, sale.lng());
            }

            lat = (latTop + latBottom) / 2;
            lng = (lngLeft + lngRight) / 2;
        }
        else
        {
            // Reached only when the list held no sale before AddSale added one, e.g. after the
            // setter replaced it with an empty list.
            lat = sales.get(0).lat();
            lng = sales.get(0).lng();
        }
    }
    /**
     * Degrees to radians: 180 gives π and 90 gives π/2.
     */
    private double g2r(double gradus)
    {
        return Math.PI * gradus/180;
    }
    // great-circle distance (haversine), in metres
    private double CalculateDistance(double lat1, double lon1, double lat2, double lon2)
    {
        // Earth radius in metres; 0.00045 degrees of latitude gives 6372795 × 0.00045 × π/180 ≈ 50
        // m, the join threshold.
        final double R = 6372795;
        double dlat = g2r(lat2-lat1);
        double dlon = g2r(lon2-lon1);
        double lat1r = g2r(lat1);
        double lat2r = g2r(lat2);
        double a = (Math.sin(dlat/2)*Math.sin(dlat/2))+(Math.sin(dlon/2)*Math.sin(dlon/2)*Math.cos(lat1r)*Math.cos(lat2r));
        // c is the central angle in radians; atan2 keeps it accurate for nearly equal points,
        // where a is close to zero.
        double c = 2*Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        return R * c;
    }
    /**
     * Builds a new LatLng on every call from the current centre.
     */
    public LatLng GetLatLng()
    {
        return new LatLng(lat, lng);
    }
}
