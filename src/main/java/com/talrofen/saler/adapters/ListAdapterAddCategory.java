/*
 * Shows a list of integer category values, each row with an icon and a name looked up through
 * ResourceGetter. Tapping a row sends another icon/name pair to the OnCategorySelectListener. The
 * icon is asked for with flag true and the name with flag false, the reverse of what the row
 * itself shows.
 */
package com.talrofen.saler.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrofen.saler.R;
import com.talrofen.saler.listeners.OnCategorySelectListener;

import java.util.ArrayList;

public class ListAdapterAddCategory extends ArrayAdapter<Integer> {

	private Context context;
	private ArrayList<Integer> values;
	private OnCategorySelectListener listener;
	private ResourceGetter rg;

	public ListAdapterAddCategory(Context context, ArrayList<Integer> values, OnCategorySelectListener listener) {
		super(context, R.layout.template_category_add, values);
		this.context = context;
		this.values = values;
		this.listener = listener;
		rg = new ResourceGetter(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		ViewHolder holder = null;
		// A new row view is inflated and its children cached in a ViewHolder tag only when no
		// recycled view is supplied. Otherwise the cached holder is reused.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.template_category_add, parent, false);

			holder = new ViewHolder();
			holder.ivIcon = (ImageView) rowView.findViewById(R.id.btnCategory);
			holder.tvName = (TextView) rowView.findViewById(R.id.tvCategoryName);
			holder.rlClick = (RelativeLayout) rowView.findViewById(R.id.rlCategory);

			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		// The value is mapped through getIdByPosition before the icon lookup, but goes straight to
		// getCategoryName.
		holder.ivIcon.setImageResource(rg.getMapCategoryIcon(rg.getIdByPosition(values.get(position)), false));
		holder.tvName.setText(rg.getCategoryName(values.get(position),true));

		// The click handler is rebound on every call, so a recycled row reports its current
		// position rather than the one it was first built for.
		holder.rlClick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With a null listener, taps do nothing.
				if (listener != null)
					listener.onCategorySelectListener(rg.getMapCategoryIcon(rg.getIdByPosition(values.get(position)), true),rg.getCategoryName(values.get(position),false));
			}
		});

		return rowView;
	}

	static class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
		RelativeLayout rlClick;
	}

}
