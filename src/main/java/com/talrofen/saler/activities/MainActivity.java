/*
 * Home screen: image buttons lead to the catalog, add, map, wall and registration screens, and
 * add, map and registration first check for an active network, showing an error info dialog when
 * there is none. The activity is its own click listener, so a single switch in onClick handles the
 * home buttons, the buttons of the bottom settings dialog and the help overlay, each told apart by
 * view id. Settings holds persistent flags: HELP_MAIN controls the first-run help, AVATAR_UPLOADED
 * triggers an avatar reload in onResume, and RATE with RATE_TEMP decide whether pressing Back
 * offers the rating dialog. onDestroy stops GpsService.
 */
package com.talrofen.saler.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talrofen.saler.R;
import com.talrofen.saler.adapters.Connector;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.loader.ImageLoader;
import com.talrofen.saler.services.GpsService;

public class MainActivity extends Activity implements View.OnClickListener {

	private Settings set;
	private Context context;
	private ImageView btnCatalog;
	private ImageView btnAdd;
	private ImageView btnMap;
	private ImageView btnWall;
	private ImageView btnSettings;
	private ImageView btnRegistration;
	private ImageLoader iLoader;
	private Dialog dialogSettings;
	private Dialog dialogHelp;
	
	private AlertDialog.Builder builder;

	private Button btnShowDemo;
	private Button btnShowHelp;
	private Button btnCancel;
	private Button btnAbout;
	private Button btnReg;
	
	private LinearLayout llMainHelp;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Eliminate title for devices < 16 API
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.activity_main);
		context = this;
		set = new Settings(context);	        
	    // The same call is repeated in onResume, so it runs again each time the screen returns to
	    // the foreground.
	    Connector.setConnector(context);
        
        btnCatalog = (ImageView)findViewById(R.id.btnCatalog);
        btnAdd = (ImageView)findViewById(R.id.btnAdd);
        btnMap = (ImageView)findViewById(R.id.btnMap);
        btnWall = (ImageView)findViewById(R.id.btnWall);
        btnSettings = (ImageView)findViewById(R.id.btnSettings);
        btnRegistration = (ImageView)findViewById(R.id.btnRegistration);
        
        btnCatalog.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        btnMap.setOnClickListener(this);
        btnWall.setOnClickListener(this);
        btnRegistration.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        
        dialogSettings = new Dialog(context, R.style.DialogSettings_MainScreen);
		// Include settings layout
		dialogSettings.setContentView(R.layout.activity_main_settings);
		// Set dialog to bottom of screen
		Window dialogWindow = dialogSettings.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.BOTTOM;
		// Clearing FLAG_DIM_BEHIND leaves the home screen at full brightness behind the bottom
		// dialog.
		lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		dialogWindow.setAttributes(lp);
		
		btnShowDemo = (Button)dialogSettings.findViewById(R.id.btnShowDemo);
		btnShowDemo.setOnClickListener(this);
		
		btnShowHelp = (Button)dialogSettings.findViewById(R.id.btnShowHelp);
		btnShowHelp.setOnClickListener(this);
		
		btnCancel = (Button)dialogSettings.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		btnAbout = (Button)dialogSettings.findViewById(R.id.btnAbout);
		btnAbout.setOnClickListener(this);
		
		btnReg = (Button)dialogSettings.findViewById(R.id.btnReg);
		btnReg.setOnClickListener(this);

		// Show help
		if (!set.Get("HELP_MAIN", false))
			{
			// HELP_MAIN is not written here; it is only stored when the user taps the help layout
			// (the llMainHelp case), so the help reappears on each launch until it is dismissed
			// that way.
			ShowHelp();
			}			
		
		iLoader = new ImageLoader(context);		
	}

	@Override
	public void onClick(View v) 
		{
		// Every view registered with this listener lands here, including the settings-dialog
		// buttons and the help layout, so each new clickable view needs its own case.
		switch(v.getId())
			{
			case R.id.btnSettings:
				 dialogSettings.show();
				break;
				
			case R.id.btnCancel:
				if (dialogSettings!=null && dialogSettings.isShowing())
					{
					dialogSettings.dismiss();
		 			}
				break;
				
			case R.id.btnShowHelp:				
				if (dialogSettings!=null && dialogSettings.isShowing())
					{
					dialogSettings.dismiss();
		 			}
				
				ShowHelp();
				
				break;
				
			case R.id.btnAbout:
				if (dialogSettings!=null && dialogSettings.isShowing())
					{
					dialogSettings.dismiss();
		 			// The About screen is opened only inside the showing check; the button lives
		 			// in the dialog, so clicks normally arrive while it is showing.
		 			context.startActivity(new Intent(context, AboutActivity.class));
		 			}
				
				break;

			
			// Custom actions below		
			case R.id.btnAdd:
				 // Without a connection the target screen is not opened and an info dialog
				 // explains why; map and registration follow the same rule.
				 if (CheckNetworkState())
					{					
					startActivity(new Intent(MainActivity.this, AddActivity.class));
	            	}
				 else { ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention); }	
				break;
				
			case R.id.btnCatalog:
				startActivity(new Intent(MainActivity.this, CategoriesActivity.class));
				break;
				
			case R.id.btnMap:
			     if (CheckNetworkState())
				     {
				     startActivity(new Intent(MainActivity.this, MapActivity.class));
				     }
			     else  { ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention); }
				break;
			
			case R.id.btnWall:
			     startActivity(new Intent(MainActivity.this, WallActivity.class));
				break;
				
			// The home icon and the settings-dialog button share one path; the dialog is dismissed
			// first in case the click came from it.
			case R.id.btnRegistration:
			case R.id.btnReg:
				 
				 if (dialogSettings!=null && dialogSettings.isShowing())
					{
					dialogSettings.dismiss();
		 			}
				 
				 if (CheckNetworkState())
					{					
					startActivity(new Intent(MainActivity.this, RegistrationActivity.class));
	            	}
				 else { ErrorOutputBuilder.Info(context, R.string.ERROR_NO_INTERNET, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention); }
				 
				break;
			case R.id.llMainHelp:
				 // Dismissing through this tap is the only place HELP_MAIN is set to true, which
				 // stops the automatic help on later launches.
				 if (dialogHelp!=null && dialogHelp.isShowing() && set != null)
	 					{
	 					dialogHelp.dismiss();
	 					
	 					set.Set("HELP_MAIN", true);
	 					}				
				break;
				
			case R.id.btnShowDemo:
				 if (dialogSettings!=null && dialogSettings.isShowing())
					{
					dialogSettings.dismiss();
		 			}
				 
				 startActivity(new Intent(MainActivity.this, DemoActivity.class));
				 // finish() removes the home screen from the back stack, so Back from the demo
				 // does not return here, and onDestroy then stops GpsService.
				 finish();
				break;	
				
			}
		}
	
	@Override
	public void onResume()
		{
		super.onResume();
		Connector.setConnector(context);
		
		// Reload avatar after it was uploaded
		if (set.Get("AVATAR_UPLOADED", false))
			{
			// The lookup is null-checked, so a layout without ivAvatar simply skips the reload.
			ImageView ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
			if (ivAvatar != null)
				{
				// The old bitmap is cleared first so the previous avatar is not shown while the
				// loader fetches the new one. AVATAR_UPLOADED is not reset here, so every resume
				// repeats the reload while the flag stays true.
				ivAvatar.setImageBitmap(null);
				iLoader.DisplayImage(set.Get("AVATAR", ""), ivAvatar, true);
				}			
			}		
		}
	
	@Override
	public void onDestroy()
		{		
		super.onDestroy();
		// Stop GPS service
		Intent intent = new Intent(MainActivity.this, GpsService.class);
		// Stopping GpsService here ties the service's lifetime to this screen, including when it
		// is finished after starting the demo.
		this.stopService(intent);		
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		// The rating check applies only while neither RATE nor RATE_TEMP is true. The first Back
		// press creates and shows the dialog. A later press, once builder exists, sets RATE_TEMP
		// instead, which turns the check off. The event is always passed on to super, so normal
		// Back handling goes ahead.
		if ( (event.getAction() == KeyEvent.ACTION_DOWN)  &&  (keyCode == KeyEvent.KEYCODE_BACK) && !set.Get("RATE", false) && !set.Get("RATE_TEMP", false) )
			{
			// If rate dialog was not created yet
			if (builder == null) 
				{
				Rate();
				}
			else
				{
				set.Set("RATE_TEMP", true);
				}
							
			}
		
		return super.onKeyDown( keyCode, event );
		}
	
	public void ShowHelp()
		{
		if (dialogHelp == null)		
			{
			dialogHelp = new Dialog(context, R.style.DialogHelp);
			dialogHelp.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialogHelp.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialogHelp.setContentView(R.layout.activity_main_help);
			
			llMainHelp = (LinearLayout)dialogHelp.findViewById(R.id.llMainHelp);
			llMainHelp.setOnClickListener(this);
			}
			
		dialogHelp.show();
		}
		
		
	protected boolean CheckNetworkState() 
		{
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Returns true only when a default network exists and reports itself connected;
	    // getActiveNetworkInfo returns null when there is no active network.
	    return (netInfo != null && netInfo.isConnected());
		}	
		
	private void Rate()
		{
		// Keeping the builder in a field is what onKeyDown tests to tell whether the dialog has
		// already been offered.
		builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.TEXT_RATE))
		.setIcon(R.drawable.ic_launcher)		
			
		.setNeutralButton(getString(R.string.BTN_LATER), new DialogInterface.OnClickListener() 
						  {
						   public void onClick(DialogInterface d, int id) 
						   { 
		        			// "Later" leaves RATE false but sets RATE_TEMP, which alone is enough
		        			// to stop the Back prompt.
		        			set.Set("RATE", false);
		        			set.Set("RATE_TEMP", true);
		        			d.dismiss(); 
						   } 
						   })
				 
		.setPositiveButton(getString(R.string.BTN_RATE), new DialogInterface.OnClickListener()						 
						   {
						   public void onClick(DialogInterface d, int id) 
						   { 
		        			// RATE is stored before the market is opened, so the prompt stops even
		        			// if no app can handle the link.
		        			set.Set("RATE", true);
		        			// Open the app page in the market
		        			Intent intent = new Intent(Intent.ACTION_VIEW);
		        			intent.setData(Uri.parse("market://details?id=com.talrofen.saler"));
		        			try {
		        				// ActivityNotFoundException is caught so the dialog still closes
		        				// on devices where no app opens market links.
		        				startActivity(intent);
		        			} catch (android.content.ActivityNotFoundException e) {
		        				// No app on the device opens market links.
		        				e.printStackTrace();
		        			}

	        			    d.dismiss(); 
						   } 
						   })
				  
		.setNegativeButton(getString(R.string.BTN_NO_SANK), new DialogInterface.OnClickListener()						   					   
						   {
						   public void onClick(DialogInterface d, int id) 
						   { 
		        			// Declining is stored in the same RATE flag as rating, so either
		        			// answer ends the prompt for good.
		        			set.Set("RATE", true);
		        			d.dismiss(); 
						   } 
						   });
		builder.create().show();    
		}
	}
