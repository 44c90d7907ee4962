package com.book.sys;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.book.data.DataProvider;
import com.book.ui.R;
import com.book.util.Data;

/**
 * A book's cover. The frame behind it shows whether the book has new chapters.
 */
public class BookImage extends ImageView {
	private boolean mUpdate = false;

	public BookImage(Context context) {
		super(context);
	}

	public BookImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the image in bytes; bytes that are no image give the default cover.
	 */
	public void setIcon(byte[] icon) {
		Bitmap bitmap = icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
		if (bitmap != null)
			setImageBitmap(bitmap);
		else
			defaultIcon();
	}

	/**
	 * Shows the book's stored cover; without one, the default cover shows while the image at url
	 * is downloaded, stored with the book and shown.
	 */
	public void setImageUrl(final String url, final int bookId) {
		final Context context = getContext();
		byte[] icon = DataProvider.getInstance(context).getIcon(bookId);
		if (icon != null) {
			setIcon(icon);
			return;
		}
		defaultIcon();
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				byte[] data = new Data().getCacheBitmap(context, url, bookId + "");
				Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null)
					DataProvider.getInstance(context).updateIcon(bookId, data);
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null)
					setImageBitmap(bitmap);
			}
		}.execute();
	}

	public void defaultIcon() {
		setImageResource(R.drawable.novel_cover);
	}

	public void setUpdate(boolean update) {
		mUpdate = update;
		setBackgroundResource(update ? R.drawable.shift_book_item_icon_up : R.drawable.shift_book_item_icon);
	}

	public boolean isUpdate() {
		return mUpdate;
	}
}
