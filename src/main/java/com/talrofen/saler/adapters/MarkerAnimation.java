/*
 * Animates a marker from where it is to a target over DURATION milliseconds, with the given
 * interpolator choosing each point.
 */
package com.talrofen.saler.adapters;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Moves a marker to a new point over a short time on the main thread.
 */
public final class MarkerAnimation {
	private static final long DURATION = 500;

	public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator interpolator) {
		final LatLng startPosition = marker.getPosition();
		// Posting to the main looper keeps marker updates on the main thread, whatever thread
		// calls this.
		final Handler handler = new Handler(Looper.getMainLooper());
		final long start = SystemClock.uptimeMillis();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// t is the elapsed time over 500 ms, capped at 1; 250 ms gives 0.5. Frames repeat
				// every 16 ms, and the last one lands exactly on finalPosition and stops the
				// re-posting.
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) DURATION);
				marker.setPosition(interpolator.interpolate(t, startPosition, finalPosition));
				if (t < 1f)
					handler.postDelayed(this, 16);
			}
		});
	}
}
