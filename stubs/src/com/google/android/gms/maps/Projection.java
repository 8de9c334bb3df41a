// Stand-in for Google Maps' Projection: Web Mercator, 256 px a tile at zoom 0, over the map view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double worldSize() {
        return 256 * Math.pow(2, camera.zoom);
    }

    private double[] world(LatLng p) {
        double siny = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, p.latitude))));
        return new double[] { (p.longitude + 180) / 360 * worldSize(),
                (0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI)) * worldSize() };
    }

    public Point toScreenLocation(LatLng p) {
        double[] c = world(camera.target), w = world(p);
        return new Point((int) Math.round(w[0] - c[0] + width / 2.0), (int) Math.round(w[1] - c[1] + height / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        double[] c = world(camera.target);
        double x = c[0] + p.x - width / 2.0, y = c[1] + p.y - height / 2.0;
        // When the view reaches past the world's edge, lng can fall outside ±180. This stub's
        // LatLng keeps that value, while Google Maps' LatLng wraps longitude into [-180, 180).
        double lng = x / worldSize() * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize()))));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, height)),
                fromScreenLocation(new Point(0, 0)), fromScreenLocation(new Point(width, 0)));
    }
}
