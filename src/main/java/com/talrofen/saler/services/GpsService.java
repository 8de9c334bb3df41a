/*
 * Runs a one-shot location lookup as a bound service. onCreate registers a listener with the
 * network and GPS providers if either is present and enabled, or else stops the service. A
 * received fix is sent through Connector.GetLocationByGps; a successful reply is parsed into
 * ModelLocation, non-empty geo tags are saved under GEO_TAGS in Settings, and the service stops.
 * It also stops on a failed request or when no network is connected. Binding hands clients this
 * instance through the empty GpsServiceManager interface.
 */
package com.talrofen.saler.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.models.ModelLocation;

import org.apache.http.Header;
import org.json.JSONObject;

public class GpsService extends Service implements GpsServiceManager {

	// -------------------------------------------------------------------------
	// GPS
	// -------------------------------------------------------------------------
	
	private LocationManager locationManager;

	// Интерфейс для взаимодействия
	private final IBinder mBinder = new IMBinder();
	
	// Локальное связывание с сервисом
	public class IMBinder extends Binder {
		public GpsServiceManager getService() {
			return GpsService.this;
		}
	}
	
	/**
	 * Gives the nested listener and response handler a handle on this service for stopSelf and
	 * getApplicationContext.
	 */
	private Service service;
	
	@Override
	public void onCreate() {
		// Инициализация GPS
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Must be assigned before StartLocationListener, which calls service.stopSelf when no
		// provider is enabled.
		service = this;
		StartLocationListener();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}
	
	private LocationListener locationListener = new LocationListener() {
		@Override
	    public void onStatusChanged(String provider, int status, Bundle extras) { }	
	    @Override
	    public void onProviderEnabled(String provider) {	}	    
	    @Override
	    public void onProviderDisabled(String provider) { }

		@Override
		public void onLocationChanged(Location location) {
            // Rebinds Connector to the application context on each fix, before the request is
            // made.
            Connector.setConnector(getApplicationContext());
            if (CheckNetworkState())
                Connector.GetLocationByGps(location, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        ModelLocation loc = new ModelLocation(response);
                        Settings set = new Settings(getApplicationContext());
                        // An empty geo tag string leaves any value already stored under GEO_TAGS
                        // unchanged.
                        if (!loc.getGeoTags().equals(""))
                            set.Set("GEO_TAGS",loc.getGeoTags());
                        service.stopSelf();
                    }

                    @Override
                    protected void handleMessage(android.os.Message msg) {
                        // A request failure stops the service as a reply does.
                        if (msg.what == FAILURE_MESSAGE)
                            service.stopSelf();
                        // The superclass call still runs after the check, so the library goes on
                        // dispatching the message as usual.
                        super.handleMessage(msg);
                    }
                }, "en");
            else
                service.stopSelf();
			// Runs right after the request is issued rather than after its reply, so no further
			// fixes reach the listener while the request is pending.
			StopLocationListener();
		}
	};

	/**
	 * Registers the same listener with each of the network and GPS providers that exists, with
	 * zero minimum time and distance, so the first fix from either one starts the request.
	 */
	private void StartLocationListener() {
		if (CheckGpsState())
		{
			if (locationManager.getAllProviders().contains(
					LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
			if (locationManager.getAllProviders().contains(
					LocationManager.GPS_PROVIDER))
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
		else
		{
			service.stopSelf();
		}
	}
	
	private void StopLocationListener() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}
	
	/**
	 * With no active network, getActiveNetworkInfo gives null and the result is false; an active
	 * network must also report itself connected.
	 */
	protected boolean CheckNetworkState()
	{
        ConnectivityManager cm = (ConnectivityManager) service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected())
		    return true;
        else
		    return false;
	}
	
	/**
	 * Looks up its own LocationManager rather than using the field; it passes when at least one of
	 * the two providers exists and either one is enabled.
	 */
	private boolean CheckGpsState()
	{	
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);		
		if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) || locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				return true;
		return false;
	}
}
