/*
 * The add form's photo row. Both sources first run CheckExternal, which sets file to one fixed
 * path. The camera is told to write there, while a gallery pick is copied there by
 * loadPhotoFromFile after the hosting activity passes the result back. ShowPhoto then shows the
 * photo or the placeholder, and getFile returns only a non-empty file for upload. Deleting removes
 * the file and resets the row.
 */
package com.talrofen.saler.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talrofen.saler.R;
import com.talrofen.saler.adapters.ErrorOutputBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The add form's photo row. The photo comes from the camera or the gallery, chosen in the
 * avatar_source dialog, and is kept in file in the app's folder on external storage.
 */
public class AddSalePhoto extends View {
	/**
	 * Request codes the hosting activity gets back in onActivityResult, telling the camera result
	 * from the gallery result.
	 */
	private final int CAMERA_RESULT = 100, GALLERY_RESULT = 102;
	/**
	 * One fixed name, so each new photo from either source overwrites the previous one.
	 */
	private final String PHOTO_NAME = "sale_photo.jpg";

	public File file;
	private Context context;
	private View view;
	private ImageView btnSelectPhoto;
	private ImageView btnDeletePhoto;
	private Dialog dialog;

	public AddSalePhoto(Context context, RelativeLayout rl) {
		super(context);
		this.context = context;
		// Inflated with rl as parent, so the row's views are attached to rl.
		view = View.inflate(context, R.layout.add_sale_photo, rl);

		dialog = new Dialog(context);
		// The title has to be removed before setContentView, or requesting the feature fails.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(R.layout.avatar_source);
		((Button) dialog.findViewById(R.id.btnCancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		((ImageView) dialog.findViewById(R.id.btnCamera)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// CheckExternal runs first because it creates file, whose URI the capture intent
				// needs as its output.
				if (CheckExternal())
					Start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)), CAMERA_RESULT, R.string.ERROR_NO_CAMERA);
			}
		});
		((ImageView) dialog.findViewById(R.id.btnGalery)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The gallery path also needs file, as the target of the later copy.
				if (CheckExternal())
					Start(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_RESULT, R.string.ERROR_NO_GALLERY);
			}
		});

		btnSelectPhoto = (ImageView) view.findViewById(R.id.btnSelectPhoto);
		btnSelectPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.show();
			}
		});
		btnDeletePhoto = (ImageView) view.findViewById(R.id.btnDeletePhoto);
		btnDeletePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// file is null when no source was ever chosen.
				if (file != null)
					file.delete();
				file = null;
				ShowPhoto();
			}
		});
	}

	private void Start(Intent intent, int requestCode, int errorId) {
		try {
			((Activity) context).startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException ex) {
			ErrorOutputBuilder.Info(context, errorId, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
		}
	}

	/**
	 * Makes file in the app's folder on external storage; false, with a dialog, when there is none.
	 */
	private boolean CheckExternal() {
		if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			ErrorOutputBuilder.Info(context, R.string.ERROR_NO_EXTERNAL, R.string.ERROR_TITLE_CAREFULL, R.string.BTN_OK, R.drawable.attention);
			return false;
		}
		// One directory level under the external storage root; mkdir creates no missing parents.
		File appDirectory = new File(android.os.Environment.getExternalStorageDirectory() + File.separator + ".SALE'R");
		if (!appDirectory.exists())
			appDirectory.mkdir();
		file = new File(appDirectory, PHOTO_NAME);
		return true;
	}

	/**
	 * null: the camera has written file; otherwise the picked image is copied into file.
	 */
	public void loadPhotoFromFile(Uri uri) {
		// With no file, because no source was chosen, nothing is copied, but the row is still
		// refreshed.
		if (uri != null && file != null) {
			try {
				InputStream in = context.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				// Copies in 8 KB blocks and stops when read returns a count that isn't positive.
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				out.close();
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed copy drops file, so getFile then reports no photo.
				file = null;
			}
		}
		ShowPhoto();
	}

	/**
	 * The photo to upload, or null when there is none.
	 */
	public File getFile() {
		// A file that exists but holds no bytes counts as no photo.
		return file != null && file.length() > 0 ? file : null;
	}

	/**
	 * The delete button shows, with its caption, only while there is a photo.
	 */
	private void ShowPhoto() {
		if (getFile() != null) {
			// Decodes the whole file at full size into the button.
			btnSelectPhoto.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			((View) btnDeletePhoto.getParent()).setVisibility(View.VISIBLE);
		} else {
			btnSelectPhoto.setImageResource(R.drawable.btn_photo_selected);
			((View) btnDeletePhoto.getParent()).setVisibility(View.INVISIBLE);
		}
	}
}
