/*
 * Shows the category list and sends the user on to the catalog, to search results, to the about
 * screen or to a help overlay. On each resume it shows the saved-sales count from DBAdapter. If a
 * network is connected and the GEO_TAGS setting is non-empty, it asks Connector for category
 * counts through the response handler; otherwise it builds the list from local data.
 * OutputCategories fills the shared listAdapterCats in both cases, and on the server path it
 * stores the returned geo tags in GEO_TAGS_SERVER. The search dialog later sends GEO_TAGS_SERVER
 * with the query, and responseSearch opens DescriptionPreviewActivity with the result.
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
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.DBAdapter;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.ListAdapterCategories;
import com.talrofen.saler.adapters.ResourceGetter;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.extras.ApiExtras;
import com.talrofen.saler.models.ModelCategories;
import com.talrofen.saler.views.LoadDialog;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesActivity extends Activity
{

	/**
	 * Adapter bound to lvCats over the cats list; OutputCategories clears and refills it, so it is
	 * the one source of rows the list shows.
	 */
	private ListAdapterCategories	listAdapterCats;
	private ListView			lvCats;
	private ArrayList<ModelCategories> cats;
	
	/**
	 * Loading dialog shown in onResume while categories load; it is dismissed by the runnable
	 * OutputCategories posts, or by either handler on a request failure.
	 */
	private LoadDialog			lDialog;
	private Context				context;	
	private ResourceGetter		rg;
	private Settings			set;
	
	private ImageView			btnLogo, btnSettings, btnFind;
	
	private Dialog				dialogSettings, findDialog, dialogHelp;
	private Button				btnCancel, btnAbout, btnShowHelp, btnSearch;
	private EditText			etSearch;
	
	private ImageView			ivIcon, ivBack;
	private TextView			tvCatName, tvCountSales;
	private RelativeLayout		rlSave, rlHelp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) this.requestWindowFeature(Window.FEATURE_NO_TITLE);//hide title bar

		setContentView(R.layout.activity_categories);
		context = this;
		lDialog = new LoadDialog(context, false);
		rg = new ResourceGetter(context);
		set = new Settings(context);

		// The help overlay appears only on the first launch: the flag is stored right after
		// showing it, and later views come only from the settings dialog's help button.
		if (!set.Get("HELP_CATEGORIES", false))
		{
			ShowHelp();
			set.Set("HELP_CATEGORIES", true);
		}

		/**
		 * View and Import Find Deals
		 */
		btnFind = (ImageView) findViewById(R.id.btnFindDeals);
		// findDialog is assigned further down in onCreate, before any click can arrive, so the
		// listener can use it without a null check.
		btnFind.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				findDialog.show();
			}
		});

		/**
		 * Find Deals Dialog
		 */
		findDialog = new Dialog(context);
		findDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		findDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		findDialog.setContentView(R.layout.find);
		findDialog.setCancelable(true);

		etSearch = (EditText) findDialog.findViewById(R.id.etSearch);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) 
		        {
		        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    	    imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
		    	    
		    	    // Sends the comma-joined geo tags stored by OutputCategories; until a server
		    	    // category response has been handled this is the default empty string.
		    	    Connector.Find(set.Get("GEO_TAGS_SERVER", ""), etSearch.getText().toString(), responseSearch);
		        }
		        // Returning false lets the editor go on with its default handling of the action.
		        return false;
		    }
		});
		
		btnSearch = (Button) findDialog.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Same request as the keyboard search action, so both ways of searching reach
				// responseSearch.
				Connector.Find(set.Get("GEO_TAGS_SERVER", ""), etSearch.getText().toString(), responseSearch);
			}
		});

		/**
		 * Logotype
		 */
		btnLogo = (ImageView) findViewById(R.id.ivLogo);
		btnLogo.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
                
		/**
		 * Settings Button
		 */
		btnSettings = (ImageView) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialogSettings.show();
			}
		});

		/**
		 * Settings Dialog Window
		 */
		dialogSettings = new Dialog(context, R.style.DialogSettings_MainScreen);
		dialogSettings.setContentView(R.layout.activity_categories_settings);

		Window window = dialogSettings.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM | Gravity.LEFT; //anchor to bottom-left corner
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND; //disable dimmed background
		window.setAttributes(wlp);

		//About
		btnAbout = (Button) dialogSettings.findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (dialogSettings != null && dialogSettings.isShowing())
				{
					dialogSettings.dismiss();
				}
				// The settings dialog is dismissed first so it is not left open behind the about
				// screen.
				context.startActivity(new Intent(context, AboutActivity.class));
			}
		});

		btnCancel = (Button) dialogSettings.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (dialogSettings != null && dialogSettings.isShowing())
				{
					dialogSettings.dismiss();
				}
			}
		});

		btnShowHelp = (Button) dialogSettings.findViewById(R.id.btnShowHelp);
		btnShowHelp.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (dialogSettings != null && dialogSettings.isShowing())
				{
					dialogSettings.dismiss();
				}
				ShowHelp();
			}
		});
		
		/**
		 * List of Categories
		 */
		ivIcon = (ImageView) findViewById(R.id.ivCategoryIcon);
		ivBack = (ImageView) findViewById(R.id.ivCategoryBack);
		tvCatName = (TextView) findViewById(R.id.tvCategoryName);
		tvCountSales = (TextView) findViewById(R.id.tvCountSales);
		rlSave = (RelativeLayout) findViewById(R.id.rlCatTemplate);
		// The top "saved" row is laid out separately from the list; tapping it runs the highlight
		// animation and then opens the catalog.
		rlSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnimateTap();
			}
		});

		// The adapter keeps this list instance; OutputCategories later reassigns cats to the
		// parsed list but fills the adapter only through clear and add.
		cats = new ArrayList<ModelCategories>(); 
		lvCats = (ListView) findViewById(R.id.lvCategories);
		listAdapterCats = new ListAdapterCategories(context, cats);
		lvCats.setAdapter(listAdapterCats);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Connector.setConnector(context);

		// Resets the highlight that AnimateTap applied, so coming back from the catalog shows the
		// saved row in its normal state.
		ivBack.setVisibility(View.INVISIBLE);
		ivIcon.setImageResource(R.drawable.btn_save_normal);
		tvCatName.setTextColor(context.getResources().getColor(R.color.CATEGORIES_TEXT));

		//set count of sales equal count of sales saved
		DBAdapter dba = new DBAdapter(context);
		tvCountSales.setText(String.valueOf(dba.GetCountSalesSaved("0")));
		// Closed as soon as the count is read; OutputCategories opens its own DBAdapter when it
		// needs one.
		dba.Close();

		// With no network no request is made and the list is built from local data at once.
		if (CheckNetworkState())
		{
			String geo_tags = set.Get("GEO_TAGS", "");
			if (!geo_tags.equals(""))
			{
				Connector.CategoriesCount(geo_tags, response);
			}
			else
			{
				OutputCategories(null);
			}

			// Shown after OutputCategories(null) has run on the empty-tags path too, but that call
			// only posts its dismiss to lvCats, so the dismiss runs after this show and the dialog
			// closes.
			if (lDialog != null) lDialog.show();
		}
		else
		{
			OutputCategories(null);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	/******************************
	 * Functions
	 ******************************/
	private void ShowHelp()
	{
		// The help dialog is built on first use and then reused, so its click listener is attached
		// only once.
		if (dialogHelp == null)
		{
			dialogHelp = new Dialog(context, R.style.DialogHelp);
			dialogHelp.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogHelp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialogHelp.setContentView(R.layout.activity_categories_help);
			rlHelp = (RelativeLayout) dialogHelp.findViewById(R.id.rlHelpCategories);
			rlHelp.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					dialogHelp.dismiss();
				}
			});
		}
		
		dialogHelp.show();
	}
	
	protected boolean CheckNetworkState()
	{
		// getActiveNetworkInfo returns null when there is no active network, which is why null
		// counts as offline.
		ConnectivityManager cm =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
	}
	
	/**
	 * Builds the rows from local data when response is null, or from the server JSON otherwise;
	 * either way it ends by posting a list refresh and the loading dialog's dismiss.
	 */
	private void OutputCategories(JSONObject response)
	{
		if (response == null) //json is null
		{
			// Clearing first keeps rows from piling up, since onResume runs this each time the
			// screen returns.
			listAdapterCats.clear();
			
			DBAdapter dba = new DBAdapter(context);
			for (int position = 0; position < rg.count(); position++)
			{
				// Each list position maps to a category id, and rows are added in position order.
				final int id = rg.getIdByPosition(position);
						
				ModelCategories cat = new ModelCategories();
				cat.category(String.valueOf(id));
				// The subscription flag is stored per id under a key such as SUBSCRIBE3 for id 3,
				// and is true when nothing has been stored.
				cat.subscribe(set.Get("SUBSCRIBE"+String.valueOf(id), true));
				cat.position(String.valueOf(position));
				
				//set count of sales in category
				cat.count(dba.GetCountSalesInCategory(String.valueOf(id), "0"));
				
				listAdapterCats.add(cat);
			}
			dba.Close();
		}
		else
		{
			try
			{
				// A JsonSyntaxException or JSONException stops the parse and is only printed; the
				// posted refresh and dismiss below still run.
				Gson gson = new GsonBuilder().create();

				//save geo_tags
				String[] geo_tags = gson.fromJson(response.getJSONArray("geo_tags").toString(), String[].class);
				
				// Tags are joined with a trailing comma, e.g. ["ie","keln"] gives "ie,keln,". With
				// no tags the string stays empty, and the isEmpty check keeps substring from being
				// called with end index -1.
				String splitted_tag = "";
				for (String geo : geo_tags)
				{
					splitted_tag = splitted_tag+geo+",";
				}

				//save received geo_tags and delete unnecessary end symbol "," -> "ie,keln,"
				set.Set("GEO_TAGS_SERVER", splitted_tag.isEmpty() ? "" : splitted_tag.substring(0, splitted_tag.length() - 1));

				//save categories from json
				cats = gson.fromJson(response.getString("items"), new TypeToken<ArrayList<ModelCategories>>(){}.getType());

				//generate list of categories
				listAdapterCats.clear();

				// Items are taken from the parsed list by category id and added in position order,
				// so the shown order follows position, not the server's order.
				for (int position = 0; position < rg.count(); position++)
				{
					final int id = rg.getIdByPosition(position);

					cats.get(id).subscribe(set.Get("SUBSCRIBE"+String.valueOf(id), true));
					cats.get(id).position(String.valueOf(position));

					listAdapterCats.add(cats.get(id));
				}
			}
			catch (JsonSyntaxException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		// Posting to lvCats runs the refresh and dismiss on the UI thread after the current work,
		// which also puts them after the show in onResume.
		lvCats.post(new Runnable()
		{
			@Override
			public void run()
			{
				listAdapterCats.notifyDataSetChanged();
				if (lDialog != null) lDialog.dismiss();
			}
		});
	}
	
	private void AnimateTap()
	{
		ivBack.setVisibility(View.VISIBLE);
		ivBack.startAnimation(AnimationUtils.loadAnimation(context, R.anim.left_to_right));
		ivIcon.setImageResource(R.drawable.btn_save_selected);
		tvCatName.setTextColor(context.getResources().getColor(R.color.WHITE));
		
		Handler handler = new Handler();
		// The 300 ms delay lets the tap highlight and slide animation be seen before the catalog
		// opens.
		handler.postDelayed(new Runnable() 
		{
		     @Override
		     public void run() 
		     {
		    	 // The catalog gets category "-1" and empty false for the saved-items row.
		    	 context.startActivity(new Intent(context, CatalogActivity.class)
				 		.putExtra("category", "-1")
				 		.putExtra("empty", false));
		     }
		}, 300);
	}
	
	/******************************
	 * Requests
	 ******************************/
	private final JsonHttpResponseHandler responseSearch = new JsonHttpResponseHandler()
	{
		@Override
		protected void handleMessage(Message msg)
		{
			// A request failure shows the no-internet dialog and closes the loading dialog. super
			// still receives every message, so normal callbacks keep working.
			if (msg.what == FAILURE_MESSAGE)
			{
				ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
				lDialog.dismiss();
			}
			super.handleMessage(msg);
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response)
		{
			// Any other status is ignored: the find dialog stays open and nothing starts.
			if (statusCode == ApiExtras.OK)
			{
				if (findDialog != null && findDialog.isShowing())
				{
					findDialog.dismiss();
				}
				try
				{
					// The raw "items" JSON string is passed on unparsed as the "cluster" extra.
					startActivity(new Intent(CategoriesActivity.this, DescriptionPreviewActivity.class).putExtra("cluster", response.getString("items")));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
	};
	
	/**
	 * Handler for the category-count request made in onResume; a success with status OK feeds the
	 * JSON to OutputCategories.
	 */
	private final JsonHttpResponseHandler response = new JsonHttpResponseHandler()
	{
		@Override
		protected void handleMessage(Message msg)
		{
			// Same handling of a request failure as in responseSearch.
			if (msg.what == FAILURE_MESSAGE)
			{
				ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
				lDialog.dismiss();
			}
			super.handleMessage(msg);
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response)
		{
			if (statusCode == ApiExtras.OK)
			{
				OutputCategories(response);
			}
		}
	};
}
