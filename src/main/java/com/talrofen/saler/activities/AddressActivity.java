/*
 * Lets the user pick a point on a map and returns it to the caller as reverse-geocoded address
 * JSON. A tap on the map stores the point and marks it. Ok sends the point to
 * Connector.GetLocationByGps in the interface language and, unless that language is "en", a second
 * time in "en", putting each response into the result Intent. finishActivity returns RESULT_OK
 * only once both responses are in. Meanwhile a location listener, started in onCreate and removed
 * on the first fix, on finish or in onDestroy, centers the camera on the device.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.GoogleGMSCheck;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.models.ModelLocation;
import com.talrofen.saler.views.LoadDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class AddressActivity extends FragmentActivity {
	private Context context;
	private Intent intent;
	private LoadDialog lDialog;
	private Settings set;
	private ModelLocation location;
	
	private GoogleMap map;
	/**
	 * Zoom used when a live fix moves the camera, and the fallback when no MAP_ZOOM_LEVEL setting
	 * is saved.
	 */
	private final float defaultZoom = 17.0f;
	/**
	 * The last tapped point. It stays null until the first tap, and Ok refuses to send a null
	 * point.
	 */
	private LatLng salePosition = null;
	private ImageView btnOk;
	private ImageView btnCancel;
	private LocationManager locationManager;
	
	/**
	 * Each flag is set once its address response has been put into intent; finishActivity acts
	 * only when both are true.
	 */
	private boolean ruLocation = false;
	private boolean enLocation = false;
	/**
	 * True while location updates are registered, so finishActivity knows whether it must remove
	 * them.
	 */
	private boolean findMyLocation = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before Jelly Bean the title bar is removed here; requestWindowFeature has to run before
		// setContentView.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_address);
		this.context = this;
		set = new Settings(context);
		intent = new Intent();
		lDialog = new LoadDialog(context, false);
		
		// getMap may return null when Google Play services are missing or out of date. In that
		// case only an error is shown, and no buttons or location updates are set up.
		map = ((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        if (map==null) {
            if(!GoogleGMSCheck.checkExist(context)) {  
            	ErrorOutputBuilder.ErrorGMSExist(context, false);
            } else if(!GoogleGMSCheck.checkVersion(context)) {  
            	ErrorOutputBuilder.ErrorGMSExist(context, true);
            }
        } else {
        	map.setMyLocationEnabled(true);
        	map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					salePosition = point;
					// Clearing first keeps a single marker: each tap replaces the previous one.
					map.clear();
					map.addMarker(new MarkerOptions().position(point));
				}
			});
        	
        	btnOk = (ImageView)findViewById(R.id.btnOk);
        	btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(salePosition == null) {
						ErrorOutputBuilder.Info(context, R.string.ERROR_MARKER_NULL, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);	
					} else {
						lDialog.show();
						Connector.GetLocationByGps(salePosition, new JsonHttpResponseHandler() {
							@Override
							protected void handleMessage(Message msg) {
								// On a failed request the error shows and the spinner closes;
								// super still dispatches the message to the usual callbacks.
								if (msg.what == FAILURE_MESSAGE) {
									ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);	
									lDialog.dismiss();
								}
								super.handleMessage(msg);
							}
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								location = new ModelLocation(response);
								if(location != null) {
									// If ModelLocation yields an empty address, the user is warned
									// and the spinner closes, so another point can be tapped and
									// sent.
									if(!location.getAddress().equals("")) {
										// The first response is stored under ADDRESS_RU whatever
										// the interface language is.
										intent.putExtra("ADDRESS_RU", response.toString());
										ruLocation = true;
										// With an "en" interface the same response fills both
										// keys, so one request suffices; otherwise a second
										// request asks for "en".
										if(getString(R.string.LANGUAGE).equals("en")) {
											intent.putExtra("ADDRESS_EN", response.toString());
											enLocation = true;
											finishActivity();
										} else {
											Connector.GetLocationByGps(salePosition, new JsonHttpResponseHandler() {
												@Override
												protected void handleMessage(
														Message msg) {
													if (msg.what == FAILURE_MESSAGE) {
														ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);	
														lDialog.dismiss();
													}
													super.handleMessage(msg);
												}
												
												@Override
												public void onSuccess(
														int statusCode,
														Header[] headers,
														JSONObject response) {
													location = new ModelLocation(response);
													if(location != null) {
														if(!location.getAddress().equals("")) {
															intent.putExtra("ADDRESS_EN", response.toString());
															enLocation = true;
															finishActivity();
														} else {
															ErrorOutputBuilder.Info(context, R.string.ERROR_ADDRESS_EMPTY, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
															if(lDialog != null)
																lDialog.dismiss();
														}
													}
												}
											}, "en");
										}
									} else {
										ErrorOutputBuilder.Info(context, R.string.ERROR_ADDRESS_EMPTY, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
										if(lDialog != null)
											lDialog.dismiss();
									}
								}
							}
						}, getString(R.string.LANGUAGE));	
					}
				}
			});
        	
        	btnCancel = (ImageView)findViewById(R.id.btnCancel);
        	btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        	
        	// Started only when the map exists, since the listener moves its camera.
        	StartLocationListener();
        }
	}
	
	/**
	 * Always closes the spinner. It sets the result and closes the screen only after both address
	 * keys are filled; a call with one still missing leaves the screen open.
	 */
	private void finishActivity() {
		lDialog.dismiss();
		if(enLocation && ruLocation) {
			setResult(Activity.RESULT_OK, intent);
			if(findMyLocation) {
				StopLocationListener();
			}
			finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Connector gets this context on each resume, before any request from this screen's
		// buttons.
		Connector.setConnector(context);
	}
	
	@Override
    public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving before the first fix, by Cancel, Back or otherwise, still removes the updates.
		StopLocationListener();
	}
	
	private LocationListener locationListener = new LocationListener() {
		@Override public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override public void onProviderEnabled(String provider) {}
		@Override public void onProviderDisabled(String provider) {}
		@Override
		public void onLocationChanged(Location myLocation) {
			// Only the first fix is used. Updates are removed at once, so later fixes never pull
			// the camera away from where the user is looking.
			StopLocationListener();
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),defaultZoom));
		}
	};
	
	private void StartLocationListener() {
		findMyLocation = true;
		locationManager = (LocationManager)
		getSystemService(Context.LOCATION_SERVICE);
		// Each provider is registered only if the device has it. With 0 ms and 0 m, every change
		// is reported until the first one stops them.
		if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}
		if(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
		// While waiting for a fix, the last network location, if any, centers the map at the saved
		// zoom.
		Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(location!=null){
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),set.Get("MAP_ZOOM_LEVEL", defaultZoom)));
		}
	}
	
	private void StopLocationListener() {
		findMyLocation = false;
		if(locationManager != null){
			locationManager.removeUpdates(locationListener);
			// Nulling the manager makes repeated calls, from the first fix, finishActivity and
			// onDestroy, do nothing after the first.
			locationManager = null;
		}
	}
}
