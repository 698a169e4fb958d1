/*
 * Loads remote images into ImageViews off the main thread. displayImage tags the view with its URL
 * and either serves a cached bitmap at once or shows the default drawable. It then hands the
 * download to a pool of three threads, and download fetches the bytes, picks a power-of-two sample
 * size and decodes them. The bitmap is then cached and posted back to the main thread. The static
 * cache and pool are shared by every loader, while requiredSize and the handler belong to each
 * instance.
 */
package pe.alvavex.ommm.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shows images from URLs in ImageViews: the default drawable at once, the downloaded bitmap when
 * it arrives. Bitmaps are scaled down to about requiredSize pixels and kept in a memory cache
 * shared by all loaders.
 */
public class ImageLoader {

	/**
	 * Sized in bytes, not entries, 4 MiB in all, and sizeOf counts each bitmap's pixel bytes: a
	 * 100×100 ARGB_8888 bitmap is 400×100 = 40,000 bytes.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	/**
	 * Daemon threads, so pending downloads do not keep the process alive.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "ImageLoader");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final int requiredSize;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param requiredSize smallest width/height in pixels a downloaded bitmap is scaled down to
	 */
	public ImageLoader(Context context, int requiredSize) {
		this.requiredSize = requiredSize;
	}

	public void displayImage(final String url, final ImageView imageView, int defaultRes) {
		// Set first so that a download finishing later can tell whether this view still wants this
		// URL.
		imageView.setTag(url);
		// The cache key is the URL alone, so a bitmap decoded at one loader's requiredSize is
		// handed to any loader that asks for that URL.
		Bitmap cached = url == null ? null : memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageResource(defaultRes);
		// A null or empty URL leaves the default drawable showing.
		if (url == null || url.length() == 0) {
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been given another URL meanwhile.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(ImageLoader.class.getName(), "HTTP " + conn.getResponseCode() + " for " + url);
				return null;
			}
			byte[] data = readAll(conn.getInputStream());

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			int scale = 1;
			// Doubles the scale while both sides stay at least requiredSize after one more
			// halving. With 1600×1200 and 300 the scale goes to 2 (800×600), then to 4 (400×300),
			// and stops because 1600/8 = 200 < 300.
			while (requiredSize > 0 && bounds.outWidth / (scale * 2) >= requiredSize
					&& bounds.outHeight / (scale * 2) >= requiredSize) {
				scale *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			Log.e(ImageLoader.class.getName(), "Image not loaded: " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[4096];
			int read;
			while ((read = in.read(buff)) != -1) {
				out.write(buff, 0, read);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

}
