/*
 * Shows sales on a Google map around the camera: each camera move works out a search radius from
 * the visible region and asks Connector for nearby sales, and one shared JSON handler parses the
 * reply into ModelSale objects for ClusterController to draw. The category and sale-size controls
 * clear all markers and repeat the request for the current camera position. A marker click zooms
 * in, opens one sale, or opens a preview of a group, depending on the cluster behind its snippet.
 * Settings keeps the help-shown flag, the minimum sale size and the last zoom level. Leaving the
 * map waits until the controller stops animating.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.ClusterController;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.GoogleGMSCheck;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.extras.ApiExtras;
import com.talrofen.saler.listeners.OnCategoryChangeListener;
import com.talrofen.saler.listeners.OnSaleSizeChangeListener;
import com.talrofen.saler.models.ModelCluster;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.views.LoadDialog;
import com.talrofen.saler.views.MapCategories;
import com.talrofen.saler.views.MapSaleSize;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends FragmentActivity implements GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMarkerClickListener {

	private Context context;
	private GoogleMap map;
	private ClusterController controller;
	private MapCategories mapCategories;
	/**
	 * Lowest sale size sent with every request; loaded from settings (default 1) and replaced by
	 * the slider.
	 */
	private int minSaleSize;
	private LocationManager locationManager;
	/**
	 * The single response handler passed to every SaleNearset call, so each reply goes to the same
	 * parse-and-show path.
	 */
	private JsonHttpResponseHandler response;
	private Handler exitHandler;
	/**
	 * Zoom used for the first camera placement when none is saved, and for zooming in on marker
	 * clicks.
	 */
	private final float defaultZoom = 15;
	private final int defaultSaleSize = 1;

	private Dialog dialogSettings;
	private Button btnAbout, btnShowHelp, btnCancel;
	private ImageView btnSettings, btnLogo;

	private Dialog dialogHelp;
	private RelativeLayout rlHelpMap;

	private Settings settings;
	private boolean firstLocationFinded;

	private LoadDialog lDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView, so this comes first; the title
		// is removed only on versions below Jelly Bean.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		context = this;
		Connector.setConnector(context);

		setContentView(R.layout.activity_map);

		lDialog = new LoadDialog(context, true);
		settings = new Settings(context);

		// The help overlay opens by itself only on the first launch; the flag is saved before it
		// is shown.
		if (!settings.Get("HELP_MAP", false)) {
			settings.Set("HELP_MAP", true);
			ShowHelp();
		}

		firstLocationFinded = false;
		minSaleSize = settings.Get("MAP_SALE_SIZE", defaultSaleSize);
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

		if (!GoogleGMSCheck.checkExist(context))
			ErrorOutputBuilder.ErrorGMSExist(context, false);
		else if (!GoogleGMSCheck.checkVersion(context))
			ErrorOutputBuilder.ErrorGMSExist(context, true);
		else if (map == null) {
			if (!GoogleGMSCheck.checkExist(context))
				ErrorOutputBuilder.ErrorGMSExist(context, false);
			else if (!GoogleGMSCheck.checkVersion(context))
				ErrorOutputBuilder.ErrorGMSExist(context, true);
		} else {

			// The listeners are attached only when the Play services checks pass and a map
			// instance exists; otherwise the rest of the screen is never wired up.
			map.setMyLocationEnabled(true);
			map.setOnCameraChangeListener(this);
			map.setOnMarkerClickListener(this);

			controller = new ClusterController(context, map);
			mapCategories = new MapCategories(context,
					(RelativeLayout) findViewById(R.id.rlMapCategories), new OnCategoryChangeListener() {

						@Override
						public void onCategoryChangeListener() {
							// Old markers were fetched with the previous category filter, so they
							// are dropped before asking again for the same camera position.
							controller.ClearAll();
							UpdateMarkers(map.getCameraPosition());
						}
					});

			new MapSaleSize(context, (RelativeLayout) findViewById(R.id.rlMapSaleSize),
					new OnSaleSizeChangeListener() {

						@Override
						public void onSaleSizeChangeListener(int progress) {
							minSaleSize = progress;
							// Stored so the slider and the filter start from this value on the
							// next launch.
							settings.Set("MAP_SALE_SIZE", progress);

							controller.ClearAll();
							UpdateMarkers(map.getCameraPosition());
						}
					}, settings.Get("MAP_SALE_SIZE", defaultSaleSize), 5);

			controller = new ClusterController(context, map);

			GetLastLocation();

			response = new JsonHttpResponseHandler() {

				protected void handleMessage(Message msg) {

					// A request failure shows the no-internet notice and closes the loader;
					// the super call still passes every message on to normal dispatch.
					if (msg.what == FAILURE_MESSAGE) {
						ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL,
								R.string.BTN_OK, R.drawable.attention);
						lDialog.dismiss();
					}

					super.handleMessage(msg);
				};

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (statusCode == ApiExtras.OK) {
						try {
							Gson gson = new GsonBuilder().create();
							// The reply's "items" array is turned back into JSON text so Gson can
							// map it straight onto a ModelSale array.
							ModelSale[] sales = gson.fromJson(response.getJSONArray("items").toString(),
									ModelSale[].class);
							controller.ShowSales(sales);
						} catch (JSONException e) {
							// When the reply has no usable "items" array, false is passed to the
							// controller's animating flag, which is the state Exit polls.
							controller.isAnimating(false);
							e.printStackTrace();
						}
					}
				}
			};

			dialogSettings = new Dialog(context, R.style.DialogSettings_MainScreen);
			dialogSettings.setContentView(R.layout.activity_map_settings);

			Window window = dialogSettings.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			// Places the settings dialog at the bottom-left corner and clears the dimming flag, so
			// the map stays fully visible behind it.
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(lp);

			btnCancel = (Button) dialogSettings.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogSettings != null && dialogSettings.isShowing())
						dialogSettings.dismiss();
				}
			});

			btnShowHelp = (Button) dialogSettings.findViewById(R.id.btnShowHelp);
			btnShowHelp.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogSettings != null && dialogSettings.isShowing())
						dialogSettings.dismiss();
					ShowHelp();
				}
			});

			btnAbout = (Button) dialogSettings.findViewById(R.id.btnAbout);
			btnAbout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialogSettings != null && dialogSettings.isShowing())
						dialogSettings.dismiss();
					startActivity(new Intent(context, AboutActivity.class));
				}
			});

			btnSettings = (ImageView) findViewById(R.id.btnSettings);
			btnSettings.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is built once in onCreate and only shown again here.
					dialogSettings.show();
				}
			});

			btnLogo = (ImageView) findViewById(R.id.ivLogo);
			btnLogo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Exit();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Connector.setConnector(context);
	}

	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}

	// ///////////////////////////////
	// onCameraChangeListener
	// ///////////////////////////////
	@Override
	public void onCameraChange(CameraPosition position) {
		UpdateMarkers(position);
	}

	private void UpdateMarkers(CameraPosition position) {
		// farRight and nearLeft are opposite corners of the visible region; their coordinates are
		// mixed below to measure the other diagonal, from top-left to bottom-right.
		LatLng right_top = map.getProjection().getVisibleRegion().farRight;
		LatLng left_bottom = map.getProjection().getVisibleRegion().nearLeft;
		float zoom = position.zoom;

		// The zoom is saved on every camera change, so GetLastLocation restores it on the next
		// start.
		settings.Set("MAP_ZOOM_LEVEL", zoom);

		// Request radius: a third of the visible region's diagonal
		int radius = (int) (CalculateDistance(right_top.latitude, left_bottom.longitude, left_bottom.latitude,
				right_top.longitude) / 3);

		if (firstLocationFinded)
			settings.Set("MAP_ZOOM_LEVEL", position.zoom);

		// A fractional zoom such as 10.5 fits both of the first two ranges, and the first test
		// wins. Up to zoom 16 at most 20 results are requested with the flag set to true; from 16
		// to 22, 100 results with it false. A zoom of 1 or less, or 22 or more, sends no request.
		if (zoom > 1 && zoom < 11) {
			// Get Sales nearest
			Connector.SaleNearset(position.target, radius, 20, true, mapCategories.cats(), minSaleSize, response);
		} else if (zoom > 10 && zoom < 16) {
			// Get Sales nearest
			Connector.SaleNearset(position.target, radius, 20, true, mapCategories.cats(), minSaleSize, response);
		} else if (zoom > 15 && zoom < 22) {
			// Get Sales nearest
			Connector.SaleNearset(position.target, radius, 100, false, mapCategories.cats(), minSaleSize, response);
		}
	}

	// LOCATIONS
	private void GetLastLocation() {
		Location location = null;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// The network provider's last fix is tried first; when it yields a location, the camera
		// moves there at the saved zoom and the method returns at once.
		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (location != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(), location.getLongitude()),
						settings.Get("MAP_ZOOM_LEVEL", defaultZoom)));
				lDialog.dismiss();
				return;
			}
		}

		// The GPS provider's last fix is the fallback. When neither provider has a fix, the camera
		// stays where it is.
		if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			if (location != null) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(location.getLatitude(), location.getLongitude()),
						settings.Get("MAP_ZOOM_LEVEL", defaultZoom)));
			}
		}

		// The loader is dismissed on both paths, whether or not a location was found.
		lDialog.dismiss();
	}

	//////////////////////////
	// KEy listener
	/////////////////////////
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back goes through Exit so that marker animations can finish before the activity closes.
		case KeyEvent.KEYCODE_BACK:
			Exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private double g2r(double gradus){
		// Degrees to radians: 180 gives π, and 90 gives π/2.
		return (Math.PI * gradus) / 180.0;
	}

	private double CalculateDistance(double lat1, double lon1, double lat2, double lon2) {
		// Haversine great-circle distance in metres on a sphere of radius 6,372,795 m. For
		// example, 1° of latitude at the same longitude gives an angle of about 0.017453 rad, or
		// about 111,226 m.
		double e_radius = 6372795.0;
		double dLat = g2r(lat2 - lat1);
		double dLon = g2r(lon2 - lon1);
		double radLat1 = g2r(lat1);
		double radLat2 = g2r(lat2);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(radLat1)
				* Math.cos(radLat2);
		double angle = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return e_radius * angle;
	}

	private void ShowHelp() {
		// The help dialog is built lazily once and reused; the no-title feature has to be
		// requested before setContentView. A tap anywhere on the overlay closes it.
		if (dialogHelp == null) {
			dialogHelp = new Dialog(context, R.style.DialogHelp);
			dialogHelp.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogHelp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialogHelp.setContentView(R.layout.activity_map_help);
			rlHelpMap = (RelativeLayout) dialogHelp.findViewById(R.id.rlHelpMap);
			rlHelpMap.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					dialogHelp.dismiss();
				}
			});
		}

		dialogHelp.show();
	}

	private void Exit() {
		// While the controller is animating, the loader is shown and the check runs again every
		// 500 ms, and the activity finishes once animation has stopped. Otherwise it finishes at
		// once.
		if (controller.isAnimating()) {
			lDialog.show();

			exitHandler = new Handler();
			exitHandler.postDelayed(new Runnable() {
				public void run() {
					if (controller.isAnimating())
						exitHandler.postDelayed(this, 500);
					else {
						lDialog.dismiss();
						((Activity) context).finish();
					}
				}
			}, 500);
		} else
			finish();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// An empty snippet means there is no cluster to look up, so the camera simply jumps to the
		// marker at the default zoom.
		if (marker.getSnippet().equals("")) {
			CameraPosition cameraPosition = new CameraPosition.Builder().zoom(defaultZoom)
					.target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude)).build();
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		} else {

			ModelCluster cluster = controller.GetCluster(marker.getSnippet());

			if (cluster.sales().size() == 1) {

				// A single-sale cluster with a negative category is not opened; the map animates
				// to it at the default zoom. Otherwise the one sale goes to DescriptionActivity as
				// JSON in the "sale" extra.
				if (cluster.category() < 0) {
					CameraPosition cameraPosition = new CameraPosition.Builder().zoom(defaultZoom)
							.target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude)).build();
					map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				} else {
					startActivity(new Intent(context, DescriptionActivity.class).putExtra("sale",
							new GsonBuilder().create().toJson(cluster.sales().get(0))));
				}
			} else {
				// A cluster of several sales is sent as a JSON list in the "cluster" extra.
				startActivity(new Intent(context, DescriptionPreviewActivity.class).putExtra("cluster",
						new GsonBuilder().create().toJson(cluster.sales())));
			}
		}

		// Returning false lets the map also run its default marker handling, which centres the
		// marker and opens its info window.
		return false;
	}
}
