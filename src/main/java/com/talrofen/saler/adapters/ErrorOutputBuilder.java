/*
 * Static helpers that build an AlertDialog and show it at once, with texts taken from the caller's
 * context, which must be able to host a dialog. Info gives a single button that closes it, and
 * ErrorGMSExist gives a choice to install or update Play services.
 */
package com.talrofen.saler.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talrofen.saler.R;

/**
 * Builds and shows the app's message dialogs.
 */
public final class ErrorOutputBuilder {
	/**
	 * A dialog with one button that closes it.
	 */
	public static void Info(Context context, int messageId, int titleId, int buttonId, int iconId) {
		new AlertDialog.Builder(context).setMessage(context.getString(messageId)).setTitle(context.getString(titleId))
				.setIcon(iconId).setPositiveButton(context.getString(buttonId), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * Play services missing (false) or too old (true); the button opens their market page.
	 */
	public static void ErrorGMSExist(final Context context, boolean exist) {
		// exist picks both texts: true gives the outdated message with an update button, false the
		// not-found message with an install button.
		new AlertDialog.Builder(context).setTitle(context.getString(R.string.ERROR_TITLE_CAREFULL))
				.setMessage(context.getString(exist ? R.string.ERROR_GMS_OLD_VERSION : R.string.ERROR_GMS_NOT_FOUND))
				.setIcon(R.drawable.attention)
				.setPositiveButton(context.getString(exist ? R.string.BTN_UPDATE : R.string.BTN_INSTALL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Opens the Play services page in the market app, then closes the dialog.
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
						dialog.dismiss();
					}
				}).setNegativeButton(context.getString(R.string.BTN_CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create().show();
	}
}
