/*
 * Holds a context, a view and an address label as package-visible fields; the constructor sets
 * none of them.
 */
package com.talrofen.saler.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class AddressDescription {

	Context context;
	View view;
	TextView tvAddress;

    public AddressDescription(Context context) {
    }
}
