/*
 * Builds a category filter panel inside the given RelativeLayout. It has one image button and
 * label per category, found by the resource names btnCat0, tvCat0 and so on, plus select-all,
 * clear-all and open/close buttons. Each category's on/off state is stored in Settings under "CAT"
 * plus its id, read at position i through ResourceGetter, so images, textviews and the label array
 * share one position order. Each change writes Settings, recolours the affected buttons and calls
 * the listener. cats() turns the stored states into a comma list of enabled ids.
 */
package com.talrofen.saler.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.adapters.ResourceGetter;
import com.talrofen.saler.adapters.Settings;
import com.talrofen.saler.listeners.OnCategoryChangeListener;

import java.util.ArrayList;
import java.util.List;

public class MapCategories extends View implements View.OnClickListener {

	private RelativeLayout rlMapCategories;
	private View view;
	/**
	 * False while the panel is at its closed height; each tap of btnOpenClose swaps the height and
	 * icon, then flips it.
	 */
	private boolean MenuState;
	private ImageView btnOpenClose;
	private Context context;
	private ResourceGetter rg;
	private List<ImageView> images;
	private List<TextView> textviews;
	private Settings settings;
	private Resources res;
	private ImageView btnSelectAll;
	private ImageView btnDeselectAll;
	private OnCategoryChangeListener listener;

	/**
	 * View, which contain controls for filtering catigories of sale
	 * Have the images buttons, button for hide/more filters, select all and
	 * select clear buttons and listener for method if change filter state 
	 * @param context - application context
	 * @param rl - parent in which should be this;
	 * @param listener - method which will be called if change filter state 
	 */
	public MapCategories(Context context, RelativeLayout rl, OnCategoryChangeListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		// init public var
		rg = new ResourceGetter(context);
		settings = new Settings(context);
		res = context.getResources();
		// create view
		rlMapCategories = rl;
		view = View.inflate(context, R.layout.map_categories, rlMapCategories);
		// set menu state
		MenuState = false;

		btnOpenClose = (ImageView) view.findViewById(R.id.btnOpenCloseMenu);
		btnOpenClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// get params for this view
				ViewGroup.LayoutParams params = rlMapCategories.getLayoutParams();
				// change height of view
				params.height = MenuState ? getResources().getDimensionPixelSize(R.dimen.MAP_MENU_CATS_CLOSEHEIGHT)
						: getResources().getDimensionPixelSize(R.dimen.MAP_MENU_CATS_OPENHEIGHT);
				// set params for this view
				rlMapCategories.setLayoutParams(params);
				// change image
				btnOpenClose.setBackgroundResource(MenuState ? R.drawable.btn_open_map_categories
						: R.drawable.btn_close_map_categories);
				// change state
				MenuState = !MenuState;
			}
		});

		btnSelectAll = (ImageView) view.findViewById(R.id.btnSelectAll);
		btnSelectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes true for every category, repaints each button and then fires the listener
				// once. The images list is filled by the constructor loop below, which finishes
				// before any click can arrive.
				int blueColor = res.getColor(R.color.MAIN);
				int whiteColor = res.getColor(R.color.WHITE);
				int id;
				String sId;
				for (int i = 0; i < rg.count(); i++) {
					id = rg.getIdByPosition(i);
					sId = String.valueOf(id);
					settings.Set("CAT" + sId, true);
					images.get(i).setBackgroundColor(blueColor);
					images.get(i).setImageResource(rg.getMapCategoryIcon(id, true));
					textviews.get(i).setTextColor(whiteColor);
				}
				btnDeselectAll.setImageResource(R.drawable.btn_categories_select_none_selected);
				btnSelectAll.setImageResource(R.drawable.btn_categories_select_all_normal);
                //call event
				CallCategoryChangeEvent();
			}
		});
		btnDeselectAll = (ImageView) view.findViewById(R.id.btnDeselectAll);
		btnDeselectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of select all: every stored state becomes false, and each button gets a
				// white background with main-colour text.
				int whiteColor = res.getColor(R.color.WHITE);
				int blueColor = res.getColor(R.color.MAIN);
				int id;
				String sId;
				for (int i = 0; i < rg.count(); i++) {
					id = rg.getIdByPosition(i);
					sId = String.valueOf(id);
					settings.Set("CAT" + sId, false);
					images.get(i).setBackgroundColor(whiteColor);
					images.get(i).setImageResource(rg.getMapCategoryIcon(id, false));
					textviews.get(i).setTextColor(blueColor);
				}
				btnDeselectAll.setImageResource(R.drawable.btn_categories_select_none_normal);
				btnSelectAll.setImageResource(R.drawable.btn_categories_select_all_selected);
                //call event
				CallCategoryChangeEvent();
			}
		});

		// init categories buttons
		images = new ArrayList<ImageView>();
		textviews = new ArrayList<TextView>();
		int id;
		boolean state;
		for (int i = 0; i < rg.count(); i++) {
			id = rg.getIdByPosition(i);
			// A category with no stored value starts enabled.
			state = settings.Get("CAT" + String.valueOf(id), true);
			// Views are looked up by position, not by category id: position 3 uses btnCat3, tvCat3
			// and entry 3 of the CATEGORIES array.
			ImageView iv = (ImageView) view.findViewById(res.getIdentifier("btnCat" + String.valueOf(i), "id",
					context.getPackageName()));
			TextView tv = (TextView) view
					.findViewById(res.getIdentifier("tvCat" + String.valueOf(i), "id", context.getPackageName()));
			iv.setOnClickListener(this);
			iv.setScaleType(ImageView.ScaleType.FIT_END);
			iv.setImageResource(rg.getMapCategoryIcon(id, state));
			tv.setText(res.getStringArray(R.array.CATEGORIES)[i]);
			if (state) {
				iv.setBackgroundColor(res.getColor(R.color.MAIN));
				tv.setTextColor(res.getColor(R.color.WHITE));
			} else {
				iv.setBackgroundColor(res.getColor(R.color.WHITE));
				tv.setTextColor(res.getColor(R.color.MAIN));
			}
			images.add(iv);
			textviews.add(tv);
		}
		// The two bulk buttons get one image pair when every category is on and another when every
		// one is off. Both get their selected image when the states are mixed.
		if (checkAllCatsState(true)) {
			btnDeselectAll.setImageResource(R.drawable.btn_categories_select_none_selected);
			btnSelectAll.setImageResource(R.drawable.btn_categories_select_all_normal);
		} else if (checkAllCatsState(false)) {
			btnDeselectAll.setImageResource(R.drawable.btn_categories_select_none_normal);
			btnSelectAll.setImageResource(R.drawable.btn_categories_select_all_selected);
		} else {
			btnDeselectAll.setImageResource(R.drawable.btn_categories_select_none_selected);
			btnSelectAll.setImageResource(R.drawable.btn_categories_select_all_selected);
		}
	}

	@Override
	public void onClick(View v) {
		int id, id1, id2;
		boolean state;
		// Finds the tapped category by resolving each btnCatN id and comparing. A tap on btnCat2
		// toggles the category at position 2, and then the loop stops.
		for (int i = 0; i < rg.count(); i++) {
			id1 = v.getId();
			id2 = res.getIdentifier("btnCat" + String.valueOf(i), "id", context.getPackageName());
			if (id1 == id2) {
				id = rg.getIdByPosition(i);
				// A missing value reads as true, so the first tap on a never-stored category turns
				// it off.
				state = !settings.Get("CAT" + String.valueOf(id), true);
				settings.Set("CAT" + String.valueOf(id), state);
				ImageView iv = images.get(i);
				TextView tv = textviews.get(i);
				iv.setImageResource(rg.getMapCategoryIcon(id, state));
				if (state) {
					iv.setBackgroundColor(res.getColor(R.color.MAIN));
					tv.setTextColor(res.getColor(R.color.WHITE));
				} else {
					iv.setBackgroundColor(res.getColor(R.color.WHITE));
					tv.setTextColor(res.getColor(R.color.MAIN));
				}
                //call method event
				CallCategoryChangeEvent();
				// Recomputed after each tap, because the toggle may have left every category on or
				// every one off.
				if (checkAllCatsState(true)) {
					btnDeselectAll.setImageResource(R.drawable.btn_categories_select_none_selected);
					btnSelectAll.setImageResource(R.drawable.btn_categories_select_all_normal);
				} else if (checkAllCatsState(false)) {
					btnDeselectAll.setImageResource(R.drawable.btn_categories_select_none_normal);
					btnSelectAll.setImageResource(R.drawable.btn_categories_select_all_selected);
				} else {
					btnDeselectAll.setImageResource(R.drawable.btn_categories_select_none_selected);
					btnSelectAll.setImageResource(R.drawable.btn_categories_select_all_selected);
				}
				break;
			}
		}
	}

	/**
	 * Checking if all of categories have this state
	 * @param state - state
	 * @return - is equals
	 */
	private boolean checkAllCatsState(boolean state) {
		int id;
		for (int i = 0; i < rg.count(); i++) {
			id = rg.getIdByPosition(i);
			// Reads a missing value as false, unlike the other readers here, so a category never
			// stored counts as off. With no categories the loop is skipped and the result is true.
			if (state != settings.Get("CAT" + String.valueOf(id), false)) {
				return false;
			}
		}
		// all ok
		return true;
	}
	/**
	 * Call event onCategoryChanged.
	 */
	private void CallCategoryChangeEvent() {
		// A null listener is allowed; the notification is then skipped.
		if (listener != null) {
			listener.onCategoryChangeListener();
		}
	}

	/**
	 * Getting all enabled categories
	 * @return - returns string like: "1,12,5,7".
	 */
	public String cats() {
		String cats = "";
		String id;
		for (int i = 0; i < rg.count(); i++) {
			id = String.valueOf(rg.getIdByPosition(i));
			cats += settings.Get("CAT" + id, true) ? id + "," : "";
		}
		// Drops the trailing comma. With ids 1, 12 and 5, and 12 disabled, the loop builds "1,5,"
		// and the result is "1,5". With none enabled it returns an empty string.
		return cats.length() == 0 ? cats : cats.substring(0, cats.length() - 1);
	}
}
