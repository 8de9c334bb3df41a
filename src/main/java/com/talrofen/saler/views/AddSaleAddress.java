/*
 * Inflates an address row into the given layout. Tapping its button or icon opens AddressActivity
 * for a result under the caller's request code. setAddress restyles the row once the host has an
 * address, and getAddress reads it back from the button text.
 */
package com.talrofen.saler.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.activities.AddActivity;
import com.talrofen.saler.activities.AddressActivity;

public class AddSaleAddress extends View implements OnClickListener {
	
	/**
	 * Request code for startActivityForResult; the host activity matches it when the result comes
	 * back.
	 */
	private int ResultCode;

	private Button btnAdress;
	private ImageView ivAdress;
	private TextView tvTitle;

	private View view;
	
	private Context context;
	private Resources res;

	
	public AddSaleAddress(Context context, LinearLayout ll, int ResultCode) {
		super(context);
		this.context = context;
		this.ResultCode = ResultCode;
		res = context.getResources();
		// With a non-null root, inflate attaches the layout and returns that root, so the lookups
		// below search all of ll.
		view = View.inflate(context, R.layout.add_sale_address, ll);
		
		btnAdress = (Button)view.findViewById(R.id.btnAdress);
		btnAdress.setOnClickListener(this);
		ivAdress = (ImageView)view.findViewById(R.id.ivAdress);
		ivAdress.setOnClickListener(this);
		tvTitle = (TextView)view.findViewById(R.id.tvIconTitleAdress);
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(btnAdress)
				|| v.equals(ivAdress))
		{
			// The context must be an AddActivity, or this cast throws ClassCastException.
			Intent intent = new Intent(context, AddressActivity.class);
			((AddActivity) context).startActivityForResult(intent, ResultCode);
		}
	}
	
	public void setAddress(String address) {
		btnAdress.setText(address);
		btnAdress.setTextColor(res.getColor(R.color.WHITE));
		btnAdress.setBackgroundResource(R.drawable.btn_pole_selected);
		tvTitle.setTextColor(res.getColor(R.color.WHITE));
		ivAdress.setImageResource(R.drawable.btn_dob_na_map_selected);
	}
	
	/**
	 * Returns whatever the button shows, which before setAddress is the layout's own text.
	 */
	public String getAddress() {
		return btnAdress.getText().toString(); 
	}
}
