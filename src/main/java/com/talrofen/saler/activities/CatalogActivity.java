/*
 * Shows a paged list of sales for one category, or the saved sales when the category id is "-1",
 * filtered by a minimum sale size kept in settings. With a network, pages of 50 come from
 * Connector.SalesInCategoryCount into the shared response handler, which appends them to the
 * adapter and writes them through DBAdapter. Offline, the DB is read in one go. Reaching the last
 * row asks for the next page, and changing the size control clears the list and reloads from
 * offset 0. After the first load CheckEmptyResult switches between the empty screen and the list,
 * showing the help dialog once.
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
import com.talrofen.saler.adapters.ListAdapterCatalog;
import com.talrofen.saler.adapters.ResourceGetter;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.extras.ApiExtras;
import com.talrofen.saler.listeners.OnLastItemListener;
import com.talrofen.saler.listeners.OnSaleSizeChangeListener;
import com.talrofen.saler.models.ModelSale;
import com.talrofen.saler.views.LoadDialog;
import com.talrofen.saler.views.MapSaleSize;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogActivity extends Activity {
	/**
	 * Request code handed to the list adapter. Results come back to onActivityResult, which only
	 * delegates to super.
	 */
	private static final int DESCRIPTION_RESULT = 111;
	private Context context;
	private LoadDialog lDialog;
	private Settings set;
	private Dialog dialogSettings;
	private Dialog dialogHelp;
	private ResourceGetter rg;
	private String categoryId;
	
	private ListAdapterCatalog listAdapterSales;
	private ListView lvCats;
	private ArrayList<ModelSale> sales;
	
	private Button btnAdd;
	private ImageView btnLogo;
	private ImageView btnSettings;
	private TextView tvTitle;
	private Button btnAbout;
	private Button btnCancel;
	private Button btnShowHelp;
	private RelativeLayout rlHelp;
	private RelativeLayout rlSaleSize;
	private ImageView ivEmptyCatalog1;
	private ImageView ivEmptyCatalog2;
	private TextView tvEmpty1;
	private TextView tvEmpty2;
	private RelativeLayout rlMain;
	
	/**
	 * Page size of each server request.
	 */
	private final int itemsLoadCount = 50;
	/**
	 * Current minimum sale size filter. It starts from the CATALOG_SALE_SIZE setting, default 1,
	 * and follows the size control.
	 */
	private int minSaleSize;
	/**
	 * True until the first load finishes, so the empty check and the first help run once; later
	 * pages and size changes skip them.
	 */
	private boolean firstQuery = true;
	/**
	 * Set for category "-1": only saved sales are listed, with no server request and no size
	 * control.
	 */
	private boolean onlyDb = false;
	/**
	 * Extra from the caller. When true for a real category, the empty screen is shown at once,
	 * before any load.
	 */
	private boolean empty = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_catalog);
		this.context = this;
		set = new Settings(context);
		rg = new ResourceGetter(context);
		minSaleSize = set.Get("CATALOG_SALE_SIZE", 1);
		
		// The caller must pass a "category" extra; "-1" marks the saved list.
		categoryId = getIntent().getExtras().getString("category");
		empty = getIntent().getExtras().getBoolean("empty");
		if(categoryId.equals("-1")) {
			onlyDb = true;
		}
		
		lDialog = new LoadDialog(context, true);
		
		rlMain = (RelativeLayout)findViewById(R.id.rlMain);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		// Real category ids are parsed to int, and rg.getPositionById turns them into the index of
		// the title in CATEGORIES_FULL; a non-numeric id throws NumberFormatException.
		tvTitle.setText(onlyDb ? getString(R.string.BTN_SAVED) : context.getResources().getStringArray(R.array.CATEGORIES_FULL)[rg.getPositionById(Integer.parseInt(categoryId))]);

		ivEmptyCatalog1= (ImageView)findViewById(R.id.ivEmptyCatalog1);
		ivEmptyCatalog2 = (ImageView)findViewById(R.id.ivEmptyCatalog2);
		tvEmpty1 = (TextView)findViewById(R.id.tvEmtyScreen1);
		tvEmpty2 = (TextView)findViewById(R.id.tvEmtyScreen2);
		
		btnAdd = (Button)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CatalogActivity.this, AddActivity.class));
			}
		});
		
		btnLogo = (ImageView)findViewById(R.id.ivLogo);
		btnLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnSettings = (ImageView)findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSettings.show();
			}
		});
		
		// The settings panel sits at the bottom of the screen. With FLAG_DIM_BEHIND cleared, the
		// catalog behind it is not dimmed.
		dialogSettings = new Dialog(context, R.style.DialogSettings_MainScreen);
		dialogSettings.setContentView(R.layout.activity_catalog_settings);
        Window window = dialogSettings.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
        
        btnAbout = (Button)dialogSettings.findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each settings action closes the panel first, so it is not left open under the
				// next screen or dialog.
				if(dialogSettings != null) {
					if(dialogSettings.isShowing()) {
						dialogSettings.dismiss();
					}
				}
				startActivity(new Intent(context, AboutActivity.class));
			}
		});

        btnCancel = (Button)dialogSettings.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialogSettings != null) {
					if(dialogSettings.isShowing()) {
						dialogSettings.dismiss();
					}
				}
			}
		});
        
        btnShowHelp = (Button)dialogSettings.findViewById(R.id.btnShowHelp);
        btnShowHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialogSettings != null) {
					if(dialogSettings.isShowing()) {
						dialogSettings.dismiss();
					}
				}
				ShowHelp();
			}
		});
        
        sales = new ArrayList<ModelSale>();
		lvCats = (ListView)findViewById(R.id.lvCatalog);
		// onLastItemListener lets scrolling to the end request the next page.
		listAdapterSales = new ListAdapterCatalog(context, onLastItemListener, sales, DESCRIPTION_RESULT);
		lvCats.setAdapter(listAdapterSales);
		// geoTags must be read before the first request below, which sends it.
		geoTags = set.Get("GEO_TAGS_SERVER", "");
		
		rlSaleSize = (RelativeLayout)findViewById(R.id.rlCatalogSaleSize);
		// The size control is built only for a non-empty real category. The empty flag shows the
		// empty screen at once, and the saved list gets neither.
		if(onlyDb || empty) {
			if(!onlyDb) {
				CheckEmptyResult();
			}
		} else {
			new MapSaleSize(context, rlSaleSize, onSaleSizeChangeListener, minSaleSize, 1);
		}
		
		// The server is used only for real categories with a connected network. Otherwise the DB
		// is read: all saved copies for "-1", else the category with the same minimum size, passed
		// as a string.
		if(!onlyDb && CheckNetworkState()) {
			Connector.SalesInCategoryCount(geoTags, categoryId, 0, itemsLoadCount, minSaleSize, response); 
		} else {
			DBAdapter dba = new DBAdapter(context);
			// The size filter goes to the DB as text, e.g. 3 becomes "3". The saved list passes it
			// too, but not the category.
			sales = onlyDb ? dba.GetSalesSaved(String.valueOf(minSaleSize), null) : dba.GetSalesByCategory(categoryId, String.valueOf(minSaleSize), null);
			for(int i=0;i<sales.size();i++){
				listAdapterSales.add(sales.get(i));
			}
			dba.Close();
			// Posting to the list defers the refresh to the UI queue, after the adapter has been
			// filled.
			lvCats.post(new Runnable() {
				@Override
				public void run() {
					listAdapterSales.notifyDataSetChanged();	
					lDialog.dismiss();
					// firstQuery is cleared here so the empty check runs once. For the saved list
					// it is skipped, so no empty screen is shown there.
					if(firstQuery) {
						firstQuery = !firstQuery;
						if(!onlyDb) {
							CheckEmptyResult();
						}
					}
				}
			});
		}
	}
	
	private void CheckEmptyResult() {
		// When empty, the empty-screen images, texts and add button appear, the size control hides
		// and the background turns white. Otherwise the reverse happens, with the BACK color.
		if(listAdapterSales.isEmpty()) {
			ivEmptyCatalog1.setVisibility(View.VISIBLE);
			ivEmptyCatalog2.setVisibility(View.VISIBLE);
			tvEmpty1.setVisibility(View.VISIBLE);
			tvEmpty2.setVisibility(View.VISIBLE);
			btnAdd.setEnabled(true);
			btnAdd.setVisibility(View.VISIBLE);
			rlSaleSize.setVisibility(View.INVISIBLE);
			rlMain.setBackgroundResource(R.color.WHITE);
		} else {
			// The help dialog pops up by itself once, the first time a non-empty catalog is shown;
			// HELP_CATALOG remembers that.
			if(!set.Get("HELP_CATALOG", false)) {
				ShowHelp();
				set.Set("HELP_CATALOG", true);
			}
			ivEmptyCatalog1.setVisibility(View.INVISIBLE);
			ivEmptyCatalog2.setVisibility(View.INVISIBLE);
			tvEmpty1.setVisibility(View.INVISIBLE);
			tvEmpty2.setVisibility(View.INVISIBLE);
			btnAdd.setEnabled(false);
			btnAdd.setVisibility(View.INVISIBLE);
			rlSaleSize.setVisibility(View.VISIBLE);
			rlMain.setBackgroundResource(R.color.BACK);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Connector.setConnector(context);
	}
	
	@Override
    public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private void ShowHelp() {
		// The dialog is built on first use and then reused. requestFeature must come before
		// setContentView, and a tap anywhere on its layout closes it.
		if(dialogHelp == null) {
			dialogHelp = new Dialog(context, R.style.DialogHelp);
	        dialogHelp.getWindow().requestFeature(Window.FEATURE_NO_TITLE); 
	        dialogHelp.getWindow().setBackgroundDrawableResource(android.R.color.transparent); 
	        dialogHelp.setContentView(R.layout.activity_catalog_help);
	        rlHelp = (RelativeLayout)dialogHelp.findViewById(R.id.rlHelpCatalog);
	        rlHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialogHelp.dismiss();
				}
			});
		}
        dialogHelp.show();
	}
	
	private String geoTags;
	private final JsonHttpResponseHandler response = new JsonHttpResponseHandler() {
		@Override
		protected void handleMessage(Message msg) {
			// A failed request shows the no-internet message and closes the spinner, then super
			// still passes the message on.
			if (msg.what == FAILURE_MESSAGE) {
				ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);	
				lDialog.dismiss();
			}
			super.handleMessage(msg);
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			lDialog.dismiss();
			// Only ApiExtras.OK is handled. Other statuses and parse errors leave the list
			// unchanged and only print the stack trace.
			if(statusCode == ApiExtras.OK) {
				try {
					// The "items" field holds the JSON array as a string, which Gson parses into
					// ModelSale objects. The result replaces the sales field, while the adapter
					// keeps its earlier rows.
					sales = (ArrayList<ModelSale>) new GsonBuilder().create()
							.fromJson(response.getString("items"), new TypeToken<ArrayList<ModelSale>>() {}.getType());
					// An empty page adds nothing and leaves the list as it was; an empty first page
					// shows the empty screen.
					if(sales.size()>0) {
						for(int i=0;i<sales.size();i++) {
							listAdapterSales.add(sales.get(i));
						}
						// Each downloaded page is also passed to dba.UpdateSales before the
						// adapter refresh is posted.
						DBAdapter dba = new DBAdapter(context);
						dba.UpdateSales(sales);
						dba.Close();
						
						lvCats.post(new Runnable() {
							@Override
							public void run() {
								listAdapterSales.notifyDataSetChanged();	
								if(firstQuery) {
									firstQuery = !firstQuery;
									CheckEmptyResult();
								}
							}
						});
					} else if(firstQuery) {
						firstQuery = false;
						CheckEmptyResult();
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * True only when an active network exists and reports itself connected. It decides between
	 * server and DB for each load.
	 */
	protected boolean CheckNetworkState() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetInfo != null && activeNetInfo.isConnected());
	}
	
	private final OnLastItemListener onLastItemListener = new OnLastItemListener() {
		@Override
		public void onLastItemListener(int loadedItemCount) {
			// Without a network nothing is requested, so the list stops at what is loaded. The
			// loaded count is the offset: with 50 rows, the next request asks for 50 more starting
			// at 50.
			if(CheckNetworkState()) {
				Connector.SalesInCategoryCount(geoTags, categoryId, loadedItemCount, itemsLoadCount, set.Get("CATALOG_SALE_SIZE", 0), response);	
			}
		}
	};
	
	private final OnSaleSizeChangeListener onSaleSizeChangeListener = new OnSaleSizeChangeListener() {
		@Override
		public void onSaleSizeChangeListener(int saleSize) {
			// The new size is saved first, so later pages and the next visit use it.
			set.Set("CATALOG_SALE_SIZE", saleSize);
			minSaleSize = saleSize;
			// The adapter is cleared before either reload, and the server path restarts at offset
			// 0. Because firstQuery is already false, CheckEmptyResult does not run again.
			listAdapterSales.clear();
			if(!CheckNetworkState()) {
				final DBAdapter dba = new DBAdapter(context);
				// Offline, only the category query is used here, since the size control exists
				// only for real categories.
				sales = dba.GetSalesByCategory(categoryId, String.valueOf(minSaleSize), null);
				for(int i=0;i<sales.size();i++){
					listAdapterSales.add(sales.get(i));
				}
				dba.Close();
				lvCats.post(new Runnable() {
					@Override
					public void run() {
						listAdapterSales.notifyDataSetChanged();	
						lDialog.dismiss();
					}
				});
			} else {
				Connector.SalesInCategoryCount(geoTags, categoryId, 0, itemsLoadCount, minSaleSize, response);						
			}
		}
	};
}
