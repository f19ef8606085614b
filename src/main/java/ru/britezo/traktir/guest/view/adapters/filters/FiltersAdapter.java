/*
 * Backs a list of filter rows and lets a tap change each row's status in place. getView inflates
 * or reuses a row, stores a ViewHolder as its tag and attaches one shared click listener. The
 * listener reads the holder back from the tapped view, advances its item's status through
 * nextStatus and redraws only that row with setItem.
 */
package ru.britezo.traktir.guest.view.adapters.filters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.britezo.traktir.guest.R;

/**
 * Rows of product filters. A tap on a row cycles its status: no matter, then with, then without.
 * The status is changed on the FilterItem objects themselves, so getItems returns the choices.
 */
public class FiltersAdapter extends BaseAdapter {

    /**
     * The list object is final and setItems refills it, so getItems hands out the same live list
     * the adapter draws from.
     */
    private final List<FilterItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * One listener serves every row, so it relies on getView having set a ViewHolder as the tag
     * before attaching it.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            FilterItem item = holder.item;
            item.setStatus(nextStatus(item.getStatus()));
            // Redraws only the tapped row, with no data-set notification; for example, a row
            // showing "with" now shows "without".
            holder.setItem(item);
        }
    };

    public FiltersAdapter(Context context, List<FilterItem> items) {
        inflater = LayoutInflater.from(context);
        setItems(items);
    }

    /**
     * The caller notifies the change itself.
     */
    public void setItems(List<FilterItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public List<FilterItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FilterItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever setItems changes the order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.list_item_filter, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
            rowView.setOnClickListener(rowClickListener);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Rebinds on every call, since a reused row still shows its previous item's text.
        holder.setItem(getItem(position));
        return rowView;
    }

    /**
     * NO_MATTER -> ENABLED -> DISABLED -> NO_MATTER. A null status counts as NO_MATTER.
     */
    private static FilterStatus nextStatus(FilterStatus status) {
        if (status == FilterStatus.ENABLED) {
            return FilterStatus.DISABLED;
        } else if (status == FilterStatus.DISABLED) {
            return FilterStatus.NO_MATTER;
        }
        return FilterStatus.ENABLED;
    }

    private static class ViewHolder {
        private TextView name;
        private TextView status;
        /**
         * Kept current by setItem, so a tap changes the item the row now shows rather than the one
         * it was created for.
         */
        private FilterItem item;

        ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.filter_name);
            status = (TextView) view.findViewById(R.id.filter_status);
        }

        void setItem(FilterItem item) {
            this.item = item;
            name.setText(item.getFilter().name);
            if (item.getStatus() == FilterStatus.ENABLED) {
                status.setText(R.string.filter_with);
            } else if (item.getStatus() == FilterStatus.DISABLED) {
                status.setText(R.string.filter_without);
            } else {
                // NO_MATTER and a null status both show an empty status text.
                status.setText("");
            }
        }
    }
}
