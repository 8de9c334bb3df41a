/*
 * Shows a list of sales that arrives in the launching intent as a JSON string under the "cluster"
 * extra, parsed with Gson into ModelSale objects and bound to a ListView through
 * ListAdapterPreviewCatalog. All setup happens in onCreate: the title, a settings dialog anchored
 * to the bottom whose buttons open About, show the help or close the dialog, and the sales list. A
 * help overlay is shown automatically on the first visit, tracked by the HELP_CATALOG flag in
 * Settings. ShowHelp builds one help dialog on first use and shows that same instance on every
 * later call.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talrofen.saler.R;
import com.talrofen.saler.adapters.ListAdapterPreviewCatalog;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.models.ModelSale;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class DescriptionPreviewActivity extends Activity 
	{

	private Context context;
	private Settings set;
	
	private Button btnCancel;
	private Button btnAbout;
	private Button btnShowHelp;

	private ImageView btnLogo;
	private ImageView btnSettings;
	
	private TextView tvTitle;
	
	private ListView lvCats;
	
	private Dialog dialogSettings;
	private Dialog dialogHelp;
	
	private RelativeLayout rlHelp;
	
	private ArrayList<ModelSale> sales; 
	
	private ListAdapterPreviewCatalog listAdapterSales;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		// Eliminate title for devices < 16 API		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		setContentView(R.layout.activity_catalog);		
		context = this;
		set = new Settings(context);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.TITLE_PRIVEW_DESCRIPTION));
		
		// The flag is stored as soon as the help is shown, so later launches skip it whether or
		// not the user taps through the overlay.
		if (!set.Get("HELP_CATALOG", false))
			{		
			ShowHelp();
			set.Set("HELP_CATALOG", true);			
			}
		
		btnLogo = (ImageView)findViewById(R.id.ivLogo);
		btnLogo.setOnClickListener(new View.OnClickListener() 
			{
			public void onClick(View v) 
				{
				finish();
				}
			});
		
		btnSettings = (ImageView)findViewById(R.id.btnSettings);
		// dialogSettings is only assigned further down, but this listener can only run after
		// onCreate has returned, so by then the field is set.
		btnSettings.setOnClickListener(new View.OnClickListener() 
			{
			public void onClick(View v) 
				{
				dialogSettings.show();
				}
			});		
		
		dialogSettings = new Dialog(context, R.style.DialogSettings_MainScreen);
		// Include settings layout
		dialogSettings.setContentView(R.layout.activity_catalog_settings);
		// Set dialog to bottom of screen
		Window dialogWindow = dialogSettings.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		// Clearing FLAG_DIM_BEHIND leaves the screen behind the bottom dialog at full brightness.
		lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		dialogWindow.setAttributes(lp);

		btnAbout = (Button)dialogSettings.findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(new View.OnClickListener() 
			{
			public void onClick(View v) 
				{
				// The settings dialog is closed before About starts, so it is not still open when
				// the user comes back.
				if (dialogSettings!=null && dialogSettings.isShowing())
					{
					dialogSettings.dismiss();
					}
				startActivity(new Intent(context, AboutActivity.class));
				}
			});	
		
		btnCancel = (Button)dialogSettings.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() 
			{
			public void onClick(View v) 
				{
				if (dialogSettings!=null && dialogSettings.isShowing())
					{
					dialogSettings.dismiss();
					}
				}
			});
		
		btnShowHelp = (Button)dialogSettings.findViewById(R.id.btnShowHelp);
		btnShowHelp.setOnClickListener(new View.OnClickListener() 
			{
			public void onClick(View v) 
				{
				if (dialogSettings!=null && dialogSettings.isShowing())
					{
					dialogSettings.dismiss();
					}
				
				ShowHelp();
				}
			});

		
		// Get sales from intent
		String sssales= this.getIntent().getExtras().getString("cluster");
	    GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		// The TypeToken keeps the generic type ArrayList<ModelSale>, so Gson builds ModelSale
		// elements instead of generic maps.
		Type dataType = new TypeToken<ArrayList<ModelSale>>(){}.getType();
		sales = gson.fromJson(sssales, dataType);
		// Gson returns null when the JSON string is null or empty; falling back to an empty list
		// means the adapter never receives null and the screen shows an empty list.
		if(sales == null) sales = new ArrayList<ModelSale>();	
								
		lvCats = (ListView)findViewById(R.id.lvCatalog);
		
		listAdapterSales = new ListAdapterPreviewCatalog(context, sales);	
		lvCats.setAdapter(listAdapterSales);
		
		}
	
	@Override
	public void onResume()
		{
		super.onResume();
		}
	
	@Override
	public void onPause()
		{
		super.onPause();
		}
	
	/**
	 * The dialog is created only when dialogHelp is still null; later calls, including those from
	 * the settings button, show the same instance again.
	 */
	private void ShowHelp()
		{
		if (dialogHelp == null)		
			{
			dialogHelp = new Dialog(context, R.style.DialogHelp);
			// requestFeature has to come before setContentView on the dialog's window, otherwise
			// Android throws.
			dialogHelp.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogHelp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialogHelp.setContentView(R.layout.activity_catalog_help);
			
			rlHelp = (RelativeLayout)dialogHelp.findViewById(R.id.rlHelpCatalog);
			rlHelp.setOnClickListener(new View.OnClickListener() 
				{
				public void onClick(View v) 
					{
					dialogHelp.dismiss();
					}
				});
			}			
		dialogHelp.show();
		}
		
	}
