/*
 * Shows a finish-date row whose button or icon opens a DatePickerDialog seeded from a shared
 * Calendar. A picked date is written into that Calendar. A date before the current moment brings
 * up an error dialog; any other date is formatted as dd/MM/yyyy and passed to the listener. The
 * host applies it back with setDateFinish, and getDateFinish reads the button text.
 */
package com.talrofen.saler.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.adapters.ErrorOutputBuilder;
import com.talrofen.saler.listeners.OnPublishEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddSaleDateFinish extends View implements OnClickListener {
	
	/**
	 * Keeps the time of day from when the view was built, so picking today's date yields a moment
	 * earlier than now, which is reported as past.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private DatePickerDialog.OnDateSetListener date;

	private Button btnDateFinish;
	private ImageView ivDateFinish;
	private TextView tvTitle;

	private View view;
	
	private Context context;
	private Resources res;

	
	public AddSaleDateFinish(final Context context, LinearLayout ll, final OnPublishEventListener listener) {
		super(context);
		this.context = context;
		res = context.getResources();
		view = View.inflate(context, R.layout.add_sale_datefinish, ll);
		
		btnDateFinish = (Button)view.findViewById(R.id.btnDateFinish);
		btnDateFinish.setOnClickListener(this);
		ivDateFinish = (ImageView)view.findViewById(R.id.ivDateFinish);
		ivDateFinish.setOnClickListener(this);
		tvTitle = (TextView)view.findViewById(R.id.tvIconTitleDateFinish);
		
		date = new DatePickerDialog.OnDateSetListener() {
		    @Override
		    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		    	// When the picker is not shown, the callback changes nothing.
		    	if (view.isShown()) {
		    		// The picked date is written before the past-date check, so even a rejected
		    		// date becomes the starting date of the next dialog.
		    		calendar.set(Calendar.YEAR, year);
		    		// DatePicker and Calendar both count months from zero, so the value passes
		    		// straight through; MM in the format prints it one-based.
		    		calendar.set(Calendar.MONTH, monthOfYear);
		    		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	    			Date dateFinish = calendar.getTime();
		    		if (dateFinish.before(new Date()))
		    		{
		    			// A past date reaches no listener and leaves the row unchanged.
		    			ErrorOutputBuilder.Info(context, R.string.ERROR_DATE_PAST, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
		    		}
		    		else
		    		{
		    	        // Locale.ROOT keeps the output as plain digits whatever the device locale,
		    	        // e.g. day 5 of the third month becomes 05/03/ followed by the four-digit
		    	        // year.
		    	        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT);
		    	        // The row itself is not updated here; the listener's owner has to call
		    	        // setDateFinish.
		    	        if (listener != null)
		    	        	listener.onSaleDateFinishSelectListener(sdf.format(dateFinish));
		    		}
		    	}
		    }
		};		
		
	}
	
	
	@Override
	public void onClick(View v) {
		if (v.equals(btnDateFinish)
				|| v.equals(ivDateFinish))
		{
			// Opens on the Calendar's current date: today at first, then the last picked date.
			new DatePickerDialog(context, date, calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
		}
	}
	
	public void setDateFinish(String sdate) {
		btnDateFinish.setText(sdate);
		btnDateFinish.setTextColor(res.getColor(R.color.WHITE));
		btnDateFinish.setBackgroundResource(R.drawable.btn_pole_selected);
		ivDateFinish.setImageResource(R.drawable.btn_dob_srok_skidki_selected);
		ivDateFinish.setBackgroundColor(res.getColor(R.color.MAIN));
		tvTitle.setTextColor(res.getColor(R.color.WHITE));
	}
	
	public String getDateFinish() {
		return btnDateFinish.getText().toString(); 
	}
}
