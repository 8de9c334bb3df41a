/*
 * Drives a sale-size seek bar, with plus and minus buttons and a label that mirrors its progress.
 * Changes from dragging or the buttons go to the listener's onSaleSizeChangeListener. setProgress
 * changes the value without notifying the listener.
 */
package com.talrofen.saler.views;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.listeners.OnPublishEventListener;

public class AddSaleSize extends View implements SeekBar.OnSeekBarChangeListener, OnClickListener {

	private OnPublishEventListener listener;
	private SeekBar seekBar;
	private ImageView btnPlus;
	private ImageView btnMinus;
	private TextView tvSaleSize;
	private View view;
	/**
	 * One-shot flag: false suppresses the listener for the next progress change only.
	 */
	private boolean callOnChange = true;
	
	public AddSaleSize(Context context, RelativeLayout rl, OnPublishEventListener listener) {
		super(context);
		this.listener = listener;
		view = View.inflate(context, R.layout.add_sale_size, rl);
		seekBar = (SeekBar)view.findViewById(R.id.seekBarSaleSize);
		// Set before the change listener is attached, so no callback fires, and the label is
		// filled in by hand below.
		seekBar.setProgress(1);
		seekBar.setOnSeekBarChangeListener(this);
		tvSaleSize = (TextView)view.findViewById(R.id.tvSaleSize);
		tvSaleSize.setText("1");
		btnPlus = (ImageView)view.findViewById(R.id.btnPlus);
		btnPlus.setOnClickListener(this);
		btnMinus = (ImageView)view.findViewById(R.id.btnMinus);
		btnMinus.setOnClickListener(this);
	}

	
    @Override
    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) { 
    	// The label is updated even when the listener call is suppressed.
    	tvSaleSize.setText(String.valueOf(progressValue));
    	// The listener must be non-null; a suppressed change resets the flag so the next change
    	// notifies again.
    	if (callOnChange)
    		listener.onSaleSizeChangeListener(progressValue);
    	else
    		callOnChange = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {  
    	
    }     
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    	
    }


	@Override
	public void onClick(View v) {
		// SeekBar clamps progress to its range, so minus at 0 leaves the value unchanged and fires
		// no callback.
		if (v.equals(btnPlus))
			seekBar.setProgress(seekBar.getProgress() + 1);
		else if (v.equals(btnMinus))
			seekBar.setProgress(seekBar.getProgress() - 1);
	}
	
	/**
	 * Suppression is armed only for a new value: an unchanged value fires no callback, so the flag
	 * would stay false and swallow the next user change. E.g. with progress 3, setProgress(3)
	 * leaves the flag true.
	 */
	public void setProgress(int value) {
		if (value != seekBar.getProgress())
			callOnChange = false;
		seekBar.setProgress(value);
	}
}
