/*
 * Lists sales from the categories the user subscribes to. On create it builds the comma-joined id
 * list, then either asks the server for the first 50 sales through Connector or, with no network,
 * reads sales from DBAdapter. Each server page is appended to the list adapter and written to the
 * database that the offline path reads. When the adapter calls onLastItemListener, the next page
 * is requested from the current row count, and the same response handler takes it. A settings
 * dialog and a help overlay shown on the first visit hang off the header.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.DBAdapter;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.ListAdapterWall;
import com.talrofen.saler.adapters.ResourceGetter;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.extras.ApiExtras;
import com.talrofen.saler.listeners.OnLastItemListener;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.views.LoadDialog;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sales of the subscribed categories, 50 at a time from the server, or from the local DB when
 * offline.
 */
public class WallActivity extends Activity {
	/**
	 * Page size: the first request and each later page ask for this many sales.
	 */
	private final int itemsLoadCount = 50;
	private Context context;
	private Settings set;
	private LoadDialog lDialog;
	private Dialog dialogSettings;
	private Dialog dialogHelp;
	private ListAdapterWall listAdapterWall;
	private ListView lvWall;
	private TextView tvEmpty;
	private String categories;
	private String geoTags;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_wall);
		context = this;
		set = new Settings(context);
		// Connector is handed this activity before any request below is sent.
		Connector.setConnector(context);

		((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.TITLE_WALL));
		((ImageView) findViewById(R.id.ivLogo)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImageView) findViewById(R.id.btnSettings)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener refers to dialogSettings, which is assigned a few lines below; this
				// works because a click can only arrive after onCreate has finished.
				dialogSettings.show();
			}
		});

		dialogSettings = new Dialog(context, R.style.DialogSettings_MainScreen);
		dialogSettings.setContentView(R.layout.activity_catalog_settings);
		Window window = dialogSettings.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog is pinned to the bottom edge, and the dim flag is cleared so the wall stays
		// fully visible behind it.
		lp.gravity = Gravity.BOTTOM;
		lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(lp);
		((Button) dialogSettings.findViewById(R.id.btnAbout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSettings.dismiss();
				startActivity(new Intent(context, AboutActivity.class));
			}
		});
		((Button) dialogSettings.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSettings.dismiss();
			}
		});
		((Button) dialogSettings.findViewById(R.id.btnShowHelp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSettings.dismiss();
				ShowHelp();
			}
		});

		// The help overlay opens by itself only on the first visit; HELP_WALL stays true
		// afterwards, and the settings dialog's help button reopens it on demand.
		if (!set.Get("HELP_WALL", false)) {
			ShowHelp();
			set.Set("HELP_WALL", true);
		}

		tvEmpty = (TextView) findViewById(R.id.tvEmtyScreen1);
		tvEmpty.setText(getString(R.string.TEXT_EMPTY_WALL));
		lvWall = (ListView) findViewById(R.id.lvWall);
		// Starts empty; both load paths add to it, and it is given onLastItemListener, which
		// requests further pages.
		listAdapterWall = new ListAdapterWall(context, onLastItemListener, new ArrayList<ModelSale>());
		lvWall.setAdapter(listAdapterWall);

		categories = SubscribedCategories();
		// The device's own tags, as the categories screen sends for its counts.
		geoTags = set.Get("GEO_TAGS", "");
		lDialog = new LoadDialog(context, false);
		// With a connection the loader shows until the response handler dismisses it; the 0 before
		// itemsLoadCount is the count already loaded, the value onLastItemListener later passes.
		if (CheckNetworkState()) {
			lDialog.show();
			Connector.SalesInCategoryCount(geoTags, categories, 0, itemsLoadCount, 0, response);
		} else {
			// No subscription means no rows: GetSalesByCategory would read "" as every category.
			DBAdapter dba = new DBAdapter(context);
			if (!categories.isEmpty())
				listAdapterWall.addAll(dba.GetSalesByCategory(categories, "0", null));
			dba.Close();
			CheckEmptyResult();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeated on every return to this screen, not only at creation, so paging requests made
		// after it go through it.
		Connector.setConnector(context);
	}

	/**
	 * The ids whose SUBSCRIBE setting is true, unset counting as subscribed, joined as "a,b,c".
	 */
	private String SubscribedCategories() {
		ResourceGetter rg = new ResourceGetter(context);
		StringBuilder ids = new StringBuilder();
		for (int position = 0; position < rg.count(); position++) {
			int id = rg.getIdByPosition(position);
			// Example: if the positions give ids 3, 5 and 7 and SUBSCRIBE5 is set false, the
			// result is "3,7"; with nothing subscribed it is "".
			if (set.Get("SUBSCRIBE" + id, true))
				ids.append(ids.length() == 0 ? "" : ",").append(id);
		}
		return ids.toString();
	}

	private void CheckEmptyResult() {
		// Run after every load, so the empty text shows only while the adapter holds no sale;
		// INVISIBLE keeps its space in the layout.
		tvEmpty.setVisibility(listAdapterWall.isEmpty() ? View.VISIBLE : View.INVISIBLE);
	}

	private void ShowHelp() {
		// Built once on first use and reused; requestFeature has to come before setContentView.
		if (dialogHelp == null) {
			dialogHelp = new Dialog(context, R.style.DialogHelp);
			dialogHelp.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogHelp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialogHelp.setContentView(R.layout.activity_wall_help);
			((RelativeLayout) dialogHelp.findViewById(R.id.rlHelpWall)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogHelp.dismiss();
				}
			});
		}
		dialogHelp.show();
	}

	protected boolean CheckNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Field initializers run before onCreate, so this handler and onLastItemListener already exist
	 * when onCreate sends the first request.
	 */
	private final JsonHttpResponseHandler response = new JsonHttpResponseHandler() {
		@Override
		protected void handleMessage(Message msg) {
			// Failure messages are caught before the base class dispatches them, to show the
			// no-internet dialog and drop the loader; super still runs so the normal callbacks
			// fire.
			if (msg.what == FAILURE_MESSAGE) {
				ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
				lDialog.dismiss();
			}
			super.handleMessage(msg);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			lDialog.dismiss();
			// Only ApiExtras.OK is parsed; any other code just closes the loader and updates the
			// empty text.
			if (statusCode == ApiExtras.OK) {
				try {
					// The sales sit as a JSON array under "items"; Gson maps each element to a
					// ModelSale.
					ArrayList<ModelSale> sales = new GsonBuilder().create().fromJson(response.getString("items"), new TypeToken<ArrayList<ModelSale>>() {}.getType());
					listAdapterWall.addAll(sales);
					DBAdapter dba = new DBAdapter(context);
					// Written to the local database, which the offline branch of onCreate reads
					// through DBAdapter.
					dba.UpdateSales(sales);
					dba.Close();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			CheckEmptyResult();
		}
	};

	private final OnLastItemListener onLastItemListener = new OnLastItemListener() {
		@Override
		public void onLastItemListener(int loadedItemCount) {
			// Offline, reaching the end does nothing. Example: after the first page the adapter
			// holds 50 rows, so this asks for 50 more starting at 50.
			if (CheckNetworkState())
				Connector.SalesInCategoryCount(geoTags, categories, loadedItemCount, itemsLoadCount, 0, response);
		}
	};
}
