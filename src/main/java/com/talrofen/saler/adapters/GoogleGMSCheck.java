/*
 * Each check asks GooglePlayServicesUtil again and rules out only one result, so any other status,
 * success included, passes both.
 */
package com.talrofen.saler.adapters;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Whether Play services are installed, and recent enough, for the maps.
 */
public final class GoogleGMSCheck {
	public static boolean checkExist(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SERVICE_MISSING;
	}

	public static boolean checkVersion(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
	}
}
