/*
 * Runs the launch screen: a progress wheel spins while a delayed task, posted from onResume and
 * removed in onPause, starts GpsService if it is not running, deletes old stored sales, and then
 * picks a path. On the first start it fetches the licence; accepting it creates an account, saves
 * its key and secret, and opens DemoActivity. On later starts it may retry the avatar upload and
 * opens MainActivity. Only the first start needs a network and a location provider, and the error
 * dialogs can retry, open system settings, or quit.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;

import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.DBAdapter;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.extras.ApiExtras;
import com.talrofen.saler.loader.FileCache;
import com.talrofen.saler.models.ModelAccount;
import com.talrofen.saler.models.ModelProfile;
import com.talrofen.saler.services.GpsService;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	private Intent intent;
	private Context context;
	/**
	 * Delay in milliseconds between a passing onResume and the launch task.
	 */
	private final int splashTime = 2000;
	private ProgressWheel pw;
	private final int spinSpeed = 15;
	private Settings settings;
	/**
	 * One handler owns the delayed task, so removeCallbacks in onResume and onPause can find the
	 * post made earlier.
	 */
	private final Handler handler = new Handler();

	/**
	 * Kept as a field so the upload callback can delete the local file once the server has the
	 * avatar.
	 */
	private File file;

	/**
	 * Runs splashTime ms after the latest onResume that passes the checks, unless the splash is
	 * paused first.
	 */
	protected Runnable run = new Runnable() {
		public void run() {

			// Start GPS Service
			if (!CheckService(getString(R.string.PACKAGE_NAME_SERVICE)))
				startService(new Intent(SplashActivity.this, GpsService.class));

			// The database connection is opened only to delete old sales and is closed right away.
			DBAdapter dba = new DBAdapter(context);
			dba.DeleteOldSales();
			dba.Close();
			if (settings.Get("FIRST_START_V1_5", true))
				ShowLicense();
			else {
				// The avatar upload is retried on each start while an avatar is selected but not
				// yet uploaded; the main screen opens without waiting for it.
				if (!settings.Get("AVATAR_UPLOADED", false) && settings.Get("AVATAR_SELECTED", false))
					SendAvatar();
				intent = new Intent(SplashActivity.this, MainActivity.class);
				goToMainScreen();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.activity_splash);

		context = this;
		// Connector is initialised once here, before onResume calls setConnector with this
		// activity.
		Connector.initial();

		settings = new Settings(context);

		// RATE_TEMP is reset to false on every launch of the splash screen.
		settings.Set("RATE_TEMP", false);

		pw = (ProgressWheel) findViewById(R.id.pwSplash);
		pw.setSpinSpeed(spinSpeed);
		pw.spin();
	}

	@Override
	public void onResume() {
		super.onResume();
		Connector.setConnector(context);

		// The network and location checks gate only the first start; later starts go straight to
		// the delayed task.
		if (settings.Get("FIRST_START_V1_5", true)) {
			if (!CheckNetworkState()) {
				showInternetError();
				return;
			}
			if (!CheckGpsState()) {
				showGpsError();
				return;
			}
		}

		// This is posted on every onResume that gets this far, including a return from the
		// settings screens; a post still pending is replaced, and onPause removes it.
		handler.removeCallbacks(run);
		handler.postDelayed(run, splashTime);
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(run);
	}

	private void goToMainScreen() {
		pw.stopSpinning();
		pw.setVisibility(View.INVISIBLE);
		// The caller must set intent first. CLEAR_TOP is added, and the splash finishes so Back
		// does not return to it.
		context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		this.finish();
	}

	private void SendAvatar() {
		// Without a network the upload is skipped quietly, and the flags leave it to be tried on a
		// later start.
		if (!CheckNetworkState())
			return;

		RequestParams params = new RequestParams();
		try {
			String path = settings.Get("AVATAR", "");
			file = new File(path);
			// An empty saved path means there is nothing to send. params.put throws
			// FileNotFoundException when the file at the path is missing, which is caught below.
			if (!path.equals("") && file != null) {
				params.put("file", file);
				Connector.LoadAvatar(params, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						if (statusCode == ApiExtras.OK) {
							ModelProfile profile = new GsonBuilder().create().fromJson(response.toString(),
									ModelProfile.class);
							// After a successful upload the saved path is replaced with the
							// profile's avatar value, the local file is deleted, and the image
							// cache is cleared.
							settings.Set("AVATAR_UPLOADED", true);
							settings.Set("AVATAR", profile.avatar());
							file.delete();
							new FileCache(context).clear();
						}
					}
				});
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void ShowLicense() {
		Connector.GetLicense(getString(R.string.LANGUAGE), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (statusCode == ApiExtras.OK) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
					try {
						builder.setTitle(getString(R.string.TITLE_LICENSE))
								.setMessage(Html.fromHtml((response.getString("license")).replace("\n", "<br>")))
								.setIcon(R.drawable.icon_attention)
								.setCancelable(false)
								.setNegativeButton(getString(R.string.BTN_REFUSE), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
										((SplashActivity) context).finish();
									}
								}).setPositiveButton(getString(R.string.BTN_ACCEPT), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										CreateAccount();
									}
								});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	private void CreateAccount() {
		Connector.CreateAccount(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (statusCode == ApiExtras.OK) {
					// parse
					ModelAccount account = new GsonBuilder().create().fromJson(response.toString(), ModelAccount.class);
					// The account is saved and the first-start flag cleared only when CheckAccount
					// passes, so a bad account leaves the next launch on the licence path.
					if (account.CheckAccount()) {
						settings.Set("FIRST_START_V1_5", false);
						settings.Set("KEY", account.key());
						settings.Set("SECRET", account.secret());
						
						intent = new Intent(context, DemoActivity.class);
						goToMainScreen();
						return;
					}

				}
				// Any other answer offers the retry, which shows the licence again.
				showInternetError();
			}

			@Override
			protected void handleMessage(android.os.Message msg) {
				// A transport failure also shows the retry dialog; the super call still dispatches
				// the message.
				if (msg.what == FAILURE_MESSAGE)
					showInternetError();
				super.handleMessage(msg);
			}
		});
	}

	private boolean CheckNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as offline.
		return (netInfo != null && netInfo.isConnected());
	}

	private boolean CheckGpsState() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// At least one of the network or GPS providers must exist, and at least one must be
		// enabled. For example, GPS off with network location on passes.
		return (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) || locationManager
				.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				&& (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}

	private Boolean CheckService(String packageName) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Looks at up to 500 running services and matches on class name, so the string resource
		// must hold the service's full class name.
		List<ActivityManager.RunningServiceInfo> rs = manager.getRunningServices(500);
		for (int i = 0; i < rs.size(); i++) {
			ActivityManager.RunningServiceInfo rsi = rs.get(i);
			if (rsi.service.getClassName().equals(packageName))
				return true;
		}
		return false;
	}

	private void showGpsError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.ERROR_GPS_OFF)).setTitle(getString(R.string.ERROR_TITLE_CAREFULL))
				.setIcon(R.drawable.icon_attention)
				.setPositiveButton(getString(R.string.BTN_TURN_ON), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface d, int id) {
						// After the location settings screen, returning here runs onResume again,
						// which repeats the checks.
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						d.dismiss();
					}
				}).setNegativeButton(getString(R.string.BTN_CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						d.cancel();
						SplashActivity.this.finish();
					}
				});
		builder.create().show();
	}

	private void showInternetError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.ERROR_INTERNET_OFF)).setTitle(getString(R.string.ERROR_TITLE_CAREFULL))
				.setIcon(R.drawable.icon_attention)
				.setNeutralButton(getString(R.string.BTN_REPEAT), new DialogInterface.OnClickListener() {

					// Calling onResume directly reruns the checks and posts the launch task again;
					// a post still pending is removed first.
					public void onClick(DialogInterface d, int id) {
						((SplashActivity) context).onResume();
						d.dismiss();
					}
				}).setPositiveButton(getString(R.string.BTN_TURN_ON), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface d, int id) {
						// Opens the general system settings; the checks run again when the user
						// comes back.
						startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
						d.dismiss();
					}
				}).setNegativeButton(getString(R.string.BTN_CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int id) {
						d.cancel();
						SplashActivity.this.finish();
					}
				});
		builder.create().show();
	}
}
