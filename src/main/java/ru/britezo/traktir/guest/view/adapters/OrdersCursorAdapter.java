/*
 * Binds order history rows from a cursor with one case per view id: the label shows a delivery or
 * restaurant picture, the date column is a seconds timestamp formatted briefly, the restaurant
 * name gets a leading bar, and total and currency are plain text. Views with other ids return
 * false for default binding.
 */
package ru.britezo.traktir.guest.view.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.joda.time.DateTime;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.Order;

public class OrdersCursorAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {

	public OrdersCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to, Integer.MIN_VALUE);
		setViewBinder(this);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = true;
		switch (view.getId()) {
		case R.id.label:
			// Anything but delivery shows the restaurant label.
			boolean isDelivery = cursor.getInt(columnIndex)==Order.DELIVERY;
			((ImageView)view).setImageResource(isDelivery?R.drawable.bg_history_delivery:R.drawable.bg_history_restaurant);
			break;
		case R.id.order_total:
			((TextView)view).setText(cursor.getString(columnIndex));
			break;
		case R.id.order_date:
			TextView textView = ((TextView)view);
			// The column holds seconds, so it is multiplied by 1000 for milliseconds; for example,
			// 86400 becomes 86400000.
			DateTime dateTime = new DateTime(cursor.getLong(columnIndex)*1000);
			DateTime currentDate = new DateTime(System.currentTimeMillis());
			// Day and short month name followed by a dot; a two-digit year is added only when the
			// order's year differs from the current one in the default time zone.
			String pattern = "d MMM.";
			if(dateTime.getYear()!= currentDate.getYear())
				pattern+= " YY";
			textView.setText(dateTime.toString(pattern));
			break;
		case R.id.restaurant:
			((TextView)view).setText("| " + cursor.getString(columnIndex));
			break;
		case R.id.currency:
			((TextView)view).setText(cursor.getString(columnIndex));
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
}
