package com.talrofen.saler.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.talrofen.saler.listeners.OnImageLoadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL off the main thread and shows them on it, through a memory cache shared by all
 * loaders and a file cache. Avatars are shown as circles.
 */
public class ImageLoader {
	private static final Map<String, Bitmap> memoryCache = new ConcurrentHashMap<String, Bitmap>();
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	/** The URL each view waits for, so a recycled row shows only its latest image. */
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(String url, ImageView imageView, boolean isAvatar) {
		DisplayImage(url, imageView, isAvatar, null);
	}

	public void DisplayImage(final String url, final ImageView imageView, final boolean isAvatar, final OnImageLoadListener listener) {
		views.put(imageView, url);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap loaded = cacheBitmap(url);
				final Bitmap shown = loaded != null && isAvatar ? toCircle(loaded) : loaded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (shown != null && url.equals(views.get(imageView)))
							imageView.setImageBitmap(shown);
						if (listener != null)
							listener.onImageLoadListener(shown);
					}
				});
			}
		});
	}

	/**
	 * Empties the view and drops the image it waits for, so a recycled row shows none.
	 */
	public void ClearImage(ImageView imageView) {
		views.remove(imageView);
		imageView.setImageDrawable(null);
	}

	/**
	 * Loads the image into both caches and returns it, or null when it can't be had.
	 */
	public Bitmap cacheBitmap(String url) {
		Bitmap bitmap = getBitmap(url);
		if (bitmap != null)
			return bitmap;
		File f = fileCache.getFile(url);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(f);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			out.close();
			in.close();
			return getBitmap(url);
		} catch (Exception e) {
			f.delete();
			return null;
		}
	}

	/**
	 * The cached image, or null; never goes to the network.
	 */
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null)
			return bitmap;
		File f = fileCache.getFile(url);
		if (!f.exists())
			return null;
		bitmap = BitmapFactory.decodeFile(f.getPath());
		if (bitmap != null)
			memoryCache.put(url, bitmap);
		return bitmap;
	}

	public void clearCache() {
		memoryCache.clear();
		fileCache.clear();
	}

	private static Bitmap toCircle(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return result;
	}
}
