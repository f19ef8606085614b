/*
 * Binds restaurant rows: the address view shows the address, or stays hidden while keeping its
 * space, and the cuisine column, a comma-separated string, becomes one styled TextView per entry
 * inside a FlowLayout. Views with other ids fall back to the default binding.
 */
package ru.britezo.traktir.guest.view.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.view.widgets.FlowLayout;

public class RestCursorAdapter extends SimpleCursorAdapter implements
		SimpleCursorAdapter.ViewBinder {

	private int cuisineTextColor;
	private Context context;

	public RestCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to, Integer.MIN_VALUE);
		this.context = context;
		// The color is resolved once here rather than for every cuisine label.
		cuisineTextColor = context.getResources().getColor(
				R.color.restaurant_cuisine_text_color);
		setViewBinder(this);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		boolean handled = true;
		switch (view.getId()) {
		case R.id.rest_address:
			if (!TextUtils.isEmpty(cursor.getString(columnIndex))) {
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText(cursor.getString(columnIndex));
			} else {
				view.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.layout_cuisines:
			// A null or empty column leaves this empty, so the row ends up with no cuisine labels.
			String[] cuisineList = new String[] {};
			if (!TextUtils.isEmpty(cursor.getString(columnIndex))) {
				// Entries are not trimmed: "Italian, Thai" yields "Italian" and " Thai", keeping
				// the leading space.
				cuisineList = cursor.getString(columnIndex).split(",");
			}
			FlowLayout layout_cuisines = ((FlowLayout) view);
			// Labels left from the row this view showed before are removed first, otherwise they
			// would accumulate.
			layout_cuisines.removeAllViews();
			for (String cuisine : cuisineList) {
				TextView textView = new TextView(context);
				textView.setText(cuisine);
				textView.setTextColor(cuisineTextColor);
				textView.setBackgroundResource(R.drawable.bg_cuisines);
				LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(flp);
				layout_cuisines.addView(textView);
			}
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
}
