package com.tornelia.icedroidplus.core.global.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the images the server's data names (blocking: call it off the main thread).
 */
public class IceImageManager
{
	private static final IceImageManager INSTANCE = new IceImageManager();

	public static IceImageManager getInstance()
	{ return INSTANCE; }

	/** The image at url, or null when there is none or it cannot be read. */
	public Bitmap getRemoteImage(Context context, String url)
	{
		if (Utility.isStringNullOrEmpty(url))
			return null;
		// The stream is closed by try-with-resources. decodeStream gives null for data that is not
		// an image.
		try (InputStream in = new URL(url).openStream())
		{ return BitmapFactory.decodeStream(in); }
		catch (Exception e)
		{
			// Logged at error level, so it is written even while logging is off.
			IceLogger.e("IceImageManager", "Image download failed: " + url, e);
			return null;
		}
	}

	/** Shows the image at url in the view once it has been downloaded off the UI thread; nothing without a url. */
	public void loadImage(final Activity activity, final String url, final ImageView view, boolean fade)
	{
		if (Utility.isStringNullOrEmpty(url))
			return;
		// One plain thread per call. The view is set through runOnUiThread, since views may only
		// be changed on the main thread.
		new Thread(() -> {
			Bitmap bitmap = getRemoteImage(activity, url);
			if (bitmap != null)
				activity.runOnUiThread(() -> view.setImageBitmap(bitmap));
		}).start();
	}

	/** As loadImage(activity, url, view, false). */
	public void loadImage(Activity activity, String url, ImageView view)
	{ loadImage(activity, url, view, false); }

	/** The picture drawn on a bitmap of its size (at least 1 x 1). */
	public Bitmap convertPictureToBitmap(Picture picture)
	{
		// createBitmap rejects a width or height of 0, so an empty picture gets a 1 x 1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, picture.getWidth()), Math.max(1, picture.getHeight()), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPicture(picture);
		return bitmap;
	}
}
