package com.book.sys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a Bitmap in an image-style API. The factory methods catch OutOfMemoryError and return null
 * instead.
 */
public class Image {
	private Bitmap bitmap;

	/**
	 * 用指定的Bitmap创建图像
	 * 
	 * @param bitmap
	 *            the Bitmap
	 */
	public Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * 创建一个指定宽度和高度的ARGB_8888图像，尺寸无效或内存不足时返回null。
	 * 
	 * @param width
	 *            the width of image
	 * @param height
	 *            the height of image
	 * @return a Image has the specified width and height
	 */
	public static Image createImage(int width, int height) {
		Image image = null;
		try {
			// A zero or negative size returns null without allocating.
			if (width > 0 && height > 0) {
				Bitmap bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				image = new Image(bitmap);
			}
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return image;
	}

	/**
	 * 从指定源中的一组字节初始化新的不可变图像。
	 * 
	 * @param is
	 *            InputStream from which the Image is loaded
	 * @return the new Image object loaded from the InputStream
	 */
	public static Image createImage(InputStream is) throws IOException {
		Image image = null;
		try {
			// decodeStream yields null for data it cannot decode; an Image is still created around
			// it.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			image = new Image(bitmap);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return image;
	}

	/**
	 * 从assets中加载图像，路径开头的"/assets/"会被去掉。
	 * 
	 * @param name
	 *            the resource name
	 * @return the loaded Image object
	 */
	public static Image createImage(String name, Context context)
			throws IOException {
		// "/assets/a.png" opens asset "a.png".
		if (name.startsWith("/assets/")) {
			name = name.substring("/assets/".length());
		}
		InputStream is = context.getResources().getAssets().open(name);
		try {
			return createImage(is);
		} finally {
			is.close();
		}
	}

	/**
	 * 返回一个新的图像，此图像包含在指定的源图像中选择的矩形区域，transform参数未使用。
	 * 
	 */
	public static Image createImage(Image source, int x, int y, int width,
			int height, int transform) {
		try {
			// Only OutOfMemoryError is caught; a rectangle outside the source still throws.
			Bitmap bitmap = Bitmap.createBitmap(source.getBitmap(), x, y,
					width, height);
			return new Image(bitmap);
		} catch (OutOfMemoryError e) {
			System.gc();
			return null;
		}
	}

	/**
	 * Creates an immutable image which is decoded from the data stored in the
	 * specified byte array at the specified offset and length. length参数指定的数据的长度
	 * 
	 * @param imageData
	 *            The array of image data in a supported image format.
	 * @param imageOffset
	 *            The offset of the beginning of the data in imageData array.
	 * @param imageLength
	 *            The length of the data in imageData array.
	 * @return the created immutable image.
	 */
	public static Image createImage(byte[] imageData, int imageOffset,
			int imageLength) {
		Image image = null;
		try {
			// ARGB_4444比ARGB_8888更节省内存
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 2 bytes per pixel rather than 4, e.g. 100x100 takes 20000 bytes instead of 40000.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// decodeByteArray解析
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageData,
					imageOffset, imageLength, options);
			// 生成新的Image
			image = new Image(bitmap);
		} catch (OutOfMemoryError e) {
			System.gc();
		}
		return image;
	}

	/**
	 * Creates an immutable image from the specified ARGB image data.
	 */
	public static final Image createRGBImage(int[] rgb, int width, int height,
			boolean processAlpha) {
		// Both configs use 2 bytes per pixel; only ARGB_4444 keeps alpha.
		Bitmap.Config config = Bitmap.Config.RGB_565;
		if (processAlpha) {
			config = Bitmap.Config.ARGB_4444;
		}
		try {
			Bitmap bitmap = Bitmap.createBitmap(rgb, width, height, config);
			return new Image(bitmap);
		} catch (OutOfMemoryError e) {
			System.gc();
			return null;
		}
	}

	/**
	 * 返回此图像的Bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	// 返回此图像的高度
	public int getHeight() {
		return bitmap.getHeight();
	}

	/**
	 * pixels -存储ARGB颜色值的整型数组，其中包含从这个图像得到的rgb数据 offset - 在pixels[]中的写入第一个RGB值的索引
	 * scanlength - 在pixels[]中RGB值的扫描行的相对偏移量 x - 此图像中的第一个像素的x坐标 y - 此图像中的第一个像素的y坐标
	 * width - x 方向上的像素数量 height - y 方向上的像素数量
	 */
	public void getRGB(int[] pixels, int offset, int scanlength, int x, int y,
			int width, int height) {
		bitmap.getPixels(pixels, offset, scanlength, x, y, width, height);
	}

	// 返回此图像的宽度
	public int getWidth() {
		return bitmap.getWidth();
	}
}
