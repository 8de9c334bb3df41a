package com.talrofen.saler.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.listeners.OnSaleSizeChangeListener;

public class MapSaleSize extends View implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	private RelativeLayout rlMapSaleSize;
	private SeekBar seekBar;
	private View view;
	private boolean MenuState;
	private ImageView btnOpenClose;
	private View viewSaleSizeBack;
	private TextView tvSaleSize;
	private ImageView btnPlus;
	private ImageView btnMinus;
	private int step;
	private Resources res;

	private int sbProgress;
	private OnSaleSizeChangeListener listener;

	/**
	 * View with distance control for search sales and button for
	 * hide/more view. Calls listener on changing distance. You can set
	 * initial distance and step of changing distance
	 * 
	 * @param context
	 *            - application context
	 * @param rl
	 *            - parent in which should be this button;
	 * @param listener
	 *            - method which will be called if changing distance
	 * @param progress
	 *            - initial progress
	 * @param step
	 *            - if click plus or minus, added/removed this step
	 */
	public MapSaleSize(Context context, RelativeLayout rl, OnSaleSizeChangeListener listener, int progress, int step) {
		super(context);
		// set listener for call event
		this.listener = listener;
		this.step = step;
		this.sbProgress = progress;

		res = context.getResources();

		// create view
		rlMapSaleSize = rl;
		view = View.inflate(context, R.layout.map_sale_size, rlMapSaleSize);
		// set menu state
		MenuState = false;

		btnOpenClose = (ImageView) view.findViewById(R.id.btnOpenCloseSaleSize);
		btnOpenClose.setOnClickListener(this);

		viewSaleSizeBack = view.findViewById(R.id.viewSaleSizeBack);
		seekBar = (SeekBar) view.findViewById(R.id.seekBarSaleSize);
		// The progress is set before the listener is attached, so no callback fires while
		// tvSaleSize is still unassigned. The text is filled in by hand below.
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(this);

		tvSaleSize = (TextView) view.findViewById(R.id.tvSaleSize);
		tvSaleSize.setText(String.valueOf(progress));

		btnPlus = (ImageView) view.findViewById(R.id.btnPlus);
		btnPlus.setOnClickListener(this);
		btnMinus = (ImageView) view.findViewById(R.id.btnMinus);
		btnMinus.setOnClickListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		tvSaleSize.setText(String.valueOf(progress));
		sbProgress = progress;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Called event if changing distance
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Dragging reports the distance only when the touch ends, not on every progress change.
		if (listener != null) {
			listener.onSaleSizeChangeListener(sbProgress);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(btnOpenClose)) {
			// get params for this view
			ViewGroup.LayoutParams params = rlMapSaleSize.getLayoutParams();
			// change height of view
			params.height = MenuState ? getResources().getDimensionPixelSize(R.dimen.MAP_MENU_SALE_CLOSEHEIGHT)
					: getResources().getDimensionPixelSize(R.dimen.MAP_MENU_SALE_OPENHEIGHT);
			// set params for this view
			rlMapSaleSize.setLayoutParams(params);
			// change image
			btnOpenClose.setImageResource(MenuState ? R.drawable.btn_batton_open_selected : R.drawable.btn_batton_open_normal);
			// change view back
			viewSaleSizeBack.setBackgroundColor(MenuState ? res.getColor(R.color.ALPHA) : res.getColor(R.color.WHITE));
			// change state
			MenuState = !MenuState;
		} else if (v.equals(btnPlus)) {
			// setProgress clamps to the seek bar range and calls onProgressChanged synchronously
			// when the value changes. sbProgress is therefore already current when the listener is
			// called.
			seekBar.setProgress(seekBar.getProgress() + step);
			if (listener != null) {
				listener.onSaleSizeChangeListener(sbProgress);
			}
		} else if (v.equals(btnMinus)) {
			seekBar.setProgress(seekBar.getProgress() - step);
			if (listener != null) {
				listener.onSaleSizeChangeListener(sbProgress);
			}
		}
	}
}
