package com.book.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class ImageUtil {
	/**
	 * Draws the drawable stretched over a new w by h bitmap. No drawable (or no size) gives null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
		if (drawable == null || w <= 0 || h <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(w, h,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The drawable resource resId scaled to w by h (image or XML shape alike).
	 */
	public static Bitmap ScaledBitmap(Context context, int resId, int w, int h) {
		return drawableToBitmap(context.getResources().getDrawable(resId), w, h);
	}
}
