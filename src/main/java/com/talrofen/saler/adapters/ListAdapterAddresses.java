/*
 * Lists the addresses of one ModelSale, one text row each. Tapping an address copies that address
 * and its coordinates onto the shared sale object. It then opens WayActivity with the whole sale
 * serialized to JSON by Gson.
 */
package com.talrofen.saler.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.talrofen.saler.R;
import com.talrofen.saler.activities.WayActivity;
import com.talrofen.saler.models.ModelAddress;
import com.talrofen.saler.models.ModelSale;

import java.util.ArrayList;

public class ListAdapterAddresses extends ArrayAdapter<ModelAddress> {
	private ArrayList<ModelAddress> values;
	private Context ctx;
	private ModelSale sale;

	public ListAdapterAddresses(Context context, ModelSale s) {
		super(context, R.layout.address_description, s.getAllAddresses());
		values = s.getAllAddresses();
		ctx = context;
		sale = s;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;

		ViewHolder holder = null;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.address_description, parent, false);

			holder = new ViewHolder();
			holder.tv = (TextView) rowView.findViewById(R.id.tvSaleAdress);

			rowView.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		// The rebinding below makes a recycled row open the address it now shows.
		holder.tv.setText(values.get(position).address);

		holder.tv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToMap(position);
			}
		});

		return rowView;
	}

	static class ViewHolder {
		TextView tv;
	}

	/**
	 * The sale object is modified in place. The chosen address therefore stays on it after
	 * navigation, and any other holder of the object sees the change.
	 */
	private void goToMap(int position) {
		sale.address(values.get(position).address);
		sale.lat(values.get(position).lat);
		sale.lng(values.get(position).lng);

		// WayActivity receives "type" = "sale" and the full sale as JSON under "data".
		ctx.startActivity(new Intent(ctx, WayActivity.class).putExtra("type", "sale").putExtra("data", new GsonBuilder().create().toJson(sale)));
	}
}
