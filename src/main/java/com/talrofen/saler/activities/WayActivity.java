/*
 * Draws the way from the device to a sale. The sale arrives as JSON in the "data" extra; once Play
 * services pass both checks and the map exists, a marker and the camera go to the sale, and the
 * last known fix, if any, is sent with it to Connector.BuildRoute. The reply is read as
 * ModelRoute, its first route's encoded overview line is decoded by DecodePolyline and drawn, and
 * the first leg's distance text is shown.
 */
package com.talrofen.saler.activities;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.GoogleGMSCheck;
import com.talrofen.saler.models.ModelRoute;
import com.talrofen.saler.models.ModelSale;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The route from the device's last known location to a sale (extras "type" "sale" and "data", the
 * sale as JSON), drawn on the map with its length.
 */
public class WayActivity extends FragmentActivity {
	/**
	 * Zoom for the first view centred on the sale; later camera moves keep whatever zoom the map
	 * has then.
	 */
	private final float defaultZoom = 14;
	private Context context;
	private GoogleMap map;
	private TextView tvWayLength;
	private ModelSale sale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_way);
		context = this;
		Connector.setConnector(context);

		((ImageView) findViewById(R.id.ivLogo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvWayLength = (TextView) findViewById(R.id.tvWayLength);
		sale = new GsonBuilder().create().fromJson(getIntent().getStringExtra("data"), ModelSale.class);
		// getMap can return null, in which case nothing is drawn below.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		// The checks run in order: missing Play services offers an install, an outdated one offers
		// an update, and only then is the map touched.
		if (!GoogleGMSCheck.checkExist(context))
			ErrorOutputBuilder.ErrorGMSExist(context, false);
		else if (!GoogleGMSCheck.checkVersion(context))
			ErrorOutputBuilder.ErrorGMSExist(context, true);
		else if (map != null) {
			map.setMyLocationEnabled(true);
			map.addMarker(new MarkerOptions().position(sale.GetLatLng()).snippet(sale.name()));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(sale.GetLatLng(), defaultZoom));
			// Without a fix no route is requested; the map still shows the sale marker.
			Location location = GetLastLocation();
			if (location != null)
				Connector.BuildRoute(new LatLng(location.getLatitude(), location.getLongitude()), sale.GetLatLng(), response);
		}
	}

	/**
	 * The last network fix, else the last GPS fix, else null.
	 */
	private Location GetLastLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		// A provider is queried only if the device has it; network comes first, GPS only when
		// network gives no fix.
		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location == null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location;
	}

	private final JsonHttpResponseHandler response = new JsonHttpResponseHandler() {
		@Override
		protected void handleMessage(Message msg) {
			if (msg.what == FAILURE_MESSAGE)
				ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
			super.handleMessage(msg);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// The whole body is mapped onto ModelRoute; a missing or empty routes list leaves the
			// map as it was.
			ModelRoute route = new GsonBuilder().create().fromJson(response.toString(), ModelRoute.class);
			if (route.routes == null || route.routes.isEmpty())
				return;
			List<LatLng> points = DecodePolyline(route.routes.get(0).overview_polyline.points);
			map.addPolyline(new PolylineOptions().addAll(points).color(Color.rgb(30, 120, 200)).width(8));
			LatLng first = points.get(0), last = points.get(points.size() - 1);
			// Centres between the route's first and last points and keeps the current zoom; ends
			// at latitudes 50.0 and 50.2 give 50.1.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((first.latitude + last.latitude) / 2, (first.longitude + last.longitude) / 2), map.getCameraPosition().zoom));
			if (!route.routes.get(0).legs.isEmpty())
				tvWayLength.setText(route.routes.get(0).legs.get(0).distance.text);
		}
	};

	/**
	 * Google's encoded polyline: each coordinate is a zigzag-encoded difference in 1e-5 degrees,
	 * written in five-bit chunks offset by 63.
	 */
	static List<LatLng> DecodePolyline(String encoded) {
		List<LatLng> points = new ArrayList<LatLng>();
		int index = 0, lat = 0, lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0, result = 0, b;
				do {
					// Each character minus 63 is one chunk: the low five bits carry data, and a
					// value of 0x20 or more means another chunk follows.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// An odd result is negative. Example: "A@" gives chunks 2 and 1, so the latitude
				// delta is 1 and the longitude delta ~0 = -1, which is the point (0.00001,
				// -0.00001).
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			// Deltas add up, so each point is relative to the one before. Two-chunk example: "gE"
			// gives 40 (8 with the continue bit) and 6, so 8 + 6·32 = 200, halved to 100, which is
			// 0.001 degrees.
			lat += delta[0];
			lng += delta[1];
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}
}
