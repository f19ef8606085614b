/*
 * Binds news rows from a cursor, handling three columns itself and leaving the rest to
 * SimpleCursorAdapter's default binding. Private-type news gets a fixed title and a message icon
 * in place of the image; other news loads image_url_mini through ImageLoader with
 * imageLoadListener attached. The push_news_type column is reported as handled, so its raw value
 * is never bound to a view. The adapter registers itself as its own ViewBinder.
 */
package ru.britezo.traktir.guest.view.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;

public class NewsCursorAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {
	
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	
	/**
	 * The image view stays hidden until its image has loaded. Start and failure hide it; a load
	 * is cancelled only when its view is bound anew, and that binding sets the view's look.
	 */
	private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			view.setVisibility(View.GONE);
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			view.setVisibility(View.GONE);			
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			view.setVisibility(View.VISIBLE);			
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};
	
	public NewsCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to, Integer.MIN_VALUE);
		initPreferences();
		setViewBinder(this);
	}
	
	private void initPreferences() {
		imageLoader = ImageLoader.getInstance();
		// No stub or failure image is configured here, so a failed load leaves the view hidden by
		// the listener.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = false;
		if(columnIndex==cursor.getColumnIndex("title")){
			// For other news the method returns false, so the default binding sets the title text.
			if(cursor.getInt(cursor.getColumnIndex("push_news_type"))==DBHelper.NEWS_TYPE_PRIVATE) {
				((TextView)view).setText(R.string.private_message);
				handled = true;
			}
		} else if(columnIndex==cursor.getColumnIndex("image_url_mini")){
			// A load still pending for the row this view showed before would overwrite this one.
			imageLoader.cancelDisplayTask((ImageView) view);
			if(cursor.getInt(cursor.getColumnIndex("push_news_type"))==DBHelper.NEWS_TYPE_PRIVATE) {
				// Background, visibility, icon and scale type are all set because a recycled view
				// may come from a regular news row.
				view.setBackgroundResource(R.color.private_message_background);
				view.setVisibility(View.VISIBLE);
				((ImageView)view).setImageResource(R.drawable.ic_message_small);
				((ImageView)view).setScaleType(ImageView.ScaleType.CENTER);
				handled = true;
			} else {
				// An empty URL hides the view without starting a load, yet still counts as handled
				// so the default binding does not run.
				if(TextUtils.isEmpty(cursor.getString(columnIndex))) {
					view.setVisibility(View.GONE);
				} else {
					// Background and scale type are reset because a recycled view may come from a
					// private row.
					view.setBackgroundResource(R.color.order_item_bg);
					view.setVisibility(View.VISIBLE);
					((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageLoader.displayImage(cursor.getString(columnIndex), ((ImageView) view), options, imageLoadListener);	
				}
				handled = true;
			}
		} else if(columnIndex==cursor.getColumnIndex("push_news_type")){
			// Marked handled with no action, so the raw type value is not bound.
			handled = true;
		}
		return handled;
	}
}
