/*
 * Supplies string suggestions to an auto-complete view, but its filter does no matching: every
 * pass returns the whole original list whatever was typed. With add set, a localized "add" entry
 * is appended and drawn with an icon. getCount and getItem read fullList, which publishResults
 * replaces with the filter result, while mOriginalValues keeps the unfiltered entries.
 */
package ru.britezo.traktir.guest.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.guest.R;

public class AutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	protected ArrayList<String> mOriginalValues; 
	protected ArrayFilter mFilter;
	protected ArrayList<String> fullList;
	private boolean add = false;

	public AutoCompleteAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		// Both lists are copies, so later changes to the passed list do not reach them.
		this.fullList = new ArrayList<>(objects);
		mOriginalValues = new ArrayList<>(fullList);
	}
	
	public AutoCompleteAdapter(Context context, int textViewResourceId, List<String> objects, boolean add) {
        this(context, textViewResourceId, objects);
		this.add = add;
		// The "add" entry is appended last to both lists, so it stays last after filtering.
		if(add) {
			fullList.add(context.getResources().getString(R.string.add));
			mOriginalValues.add(context.getResources().getString(R.string.add));
		}
	}
	
	@Override
	public int getCount() {
		return fullList.size();
	}

	@Override
	public String getItem(int position) {
		return fullList.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView text = (TextView)view.findViewById(android.R.id.text1);
		// Only the last row gets the icon, which relies on the add entry staying last.
		if(add && position == getCount()-1) {
			text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_order, 0, 0, 0);
		} else {
			// The drawable is cleared explicitly because a recycled view may still carry the icon.
			text.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		return view;
	}

	@Override
	public android.widget.Filter getFilter() {
        // Created lazily on first request and reused afterwards.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
	}
	private class ArrayFilter extends android.widget.Filter {

		@Override
		protected android.widget.Filter.FilterResults performFiltering(
				CharSequence constraint) {
            final FilterResults oReturn = new FilterResults();
            // The constraint is ignored; the same list object is returned, so after publishing,
            // fullList and mOriginalValues are one instance.
            oReturn.values = mOriginalValues;
            oReturn.count = mOriginalValues.size();//Return the size of the original values 
            return oReturn; // Just return the list in here.
		}

		@Override
		protected void publishResults(CharSequence constraint,
				android.widget.Filter.FilterResults results) {

            // A null result leaves an empty list rather than null, so getCount stays safe to call.
            if (results.values != null)
            	fullList = (ArrayList<String>) results.values;
            else 
            	fullList = new ArrayList<String>();
            // With add set the count is at least 1, so invalidation only happens when there are no
            // entries and no add entry.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else { 
                notifyDataSetInvalidated();
            }
		}
	}
}
