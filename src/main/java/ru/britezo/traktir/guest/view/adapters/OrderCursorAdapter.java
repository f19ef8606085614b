/*
 * Binds order rows from a cursor: the product image through ImageLoader with a default picture for
 * stub, empty and failed loads, the favorite toggle from an integer column, and the order button.
 * Both buttons get this adapter as their click listener and a Long product_id tag, which onClick
 * passes on. Views with other ids fall back to SimpleCursorAdapter's default binding.
 */
package ru.britezo.traktir.guest.view.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import ru.britezo.traktir.guest.R;

/**
 * Binds order rows and reports clicks on the order button and the favorite toggle, with the row's
 * product id, through Callback.
 */
public class OrderCursorAdapter extends SimpleCursorAdapter implements
		SimpleCursorAdapter.ViewBinder, View.OnClickListener {
	
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private Callback listener;

	public static interface Callback {
		public void onClickToOrder(long productId);
		public void onClickFavorite(long productId, boolean isFavorite);
	}
	
	public OrderCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, Callback listener) {
		super(context, layout, c, from, to, Integer.MIN_VALUE);
		setViewBinder(this);
		initPreferences();
		this.listener = listener;
	}
	
	private void initPreferences() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.img_product_default_small)
		.showImageForEmptyUri(R.drawable.img_product_default_small)
		.showImageOnFail(R.drawable.img_product_default_small)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
	}
	
	@Override
	public void onClick(View view) {
		// The tag must hold the Long set in setViewValue.
		switch (view.getId()) {
		case R.id.to_order:
			// While no listener is set, clicks are ignored.
			if(listener!=null)
				listener.onClickToOrder((Long)view.getTag());
			break;
		case R.id.toggle_favorite_product:
			if(listener!=null)
				listener.onClickFavorite((Long)view.getTag(), ((ToggleButton)view).isChecked());
			break;

		default:
			break;
		}
		
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = true;
		switch (view.getId()) {
		case R.id.product_image:
			imageLoader.displayImage(cursor.getString(columnIndex), ((ImageView) view), options);
			break;
		case R.id.toggle_favorite_product:
			((ToggleButton)view).setChecked(cursor.getInt(columnIndex)>0);
			view.setOnClickListener(this);
			// Listener and tag are set on every bind so a recycled row reports the product it now
			// shows.
			view.setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndex("product_id"))));
			break;
		case R.id.to_order:
			view.setOnClickListener(this);
			view.setTag(Long.valueOf(cursor.getLong(cursor.getColumnIndex("product_id"))));
			break;
		default:
			// Returning false hands the view to the default binding.
			handled = false;
			break;
		}
		return handled;
	}

}
