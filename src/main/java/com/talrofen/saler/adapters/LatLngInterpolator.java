/*
 * Computes the point at a fraction between two LatLngs; Spherical turns both into unit vectors and
 * blends them along the arc that joins them.
 */
package com.talrofen.saler.adapters;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point between two others at a fraction of the way.
 */
public interface LatLngInterpolator {
	LatLng interpolate(float fraction, LatLng from, LatLng to);

	/**
	 * Along the great circle through both points.
	 */
	class Spherical implements LatLngInterpolator {
		@Override
		public LatLng interpolate(float fraction, LatLng from, LatLng to) {
			double lat1 = Math.toRadians(from.latitude), lng1 = Math.toRadians(from.longitude);
			double lat2 = Math.toRadians(to.latitude), lng2 = Math.toRadians(to.longitude);
			double x1 = Math.cos(lat1) * Math.cos(lng1), y1 = Math.cos(lat1) * Math.sin(lng1), z1 = Math.sin(lat1);
			double x2 = Math.cos(lat2) * Math.cos(lng2), y2 = Math.cos(lat2) * Math.sin(lng2), z2 = Math.sin(lat2);
			// The dot product is clamped to [-1, 1] because rounding can push it just outside,
			// where acos gives NaN.
			double angle = Math.acos(Math.max(-1, Math.min(1, x1 * x2 + y1 * y2 + z1 * z2)));
			// Points this close make sin(angle) near zero, so a straight blend of degrees is used
			// instead.
			if (angle < 1e-12)
				return new LatLng(from.latitude + (to.latitude - from.latitude) * fraction, from.longitude + (to.longitude - from.longitude) * fraction);
			// Example: fraction 0.5 from (0,0) to (0,90) gives angle π/2 and a = b ≈ 0.707, so x =
			// y ≈ 0.707 and z = 0, which is (0, 45).
			double a = Math.sin((1 - fraction) * angle) / Math.sin(angle), b = Math.sin(fraction * angle) / Math.sin(angle);
			double x = a * x1 + b * x2, y = a * y1 + b * y2, z = a * z1 + b * z2;
			return new LatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))), Math.toDegrees(Math.atan2(y, x)));
		}
	}
}
