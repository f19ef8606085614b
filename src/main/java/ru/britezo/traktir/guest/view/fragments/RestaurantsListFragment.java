/*
 * Lists the restaurants table sorted by rest_name, with an optional header row for the restaurant
 * whose id AppManager holds, and reports taps to the host through Callback. Views are set up once
 * in init. The list is refreshed in onStart, and again on every DatabaseUpdatedEvent that names
 * "restaurants" while the fragment is registered on the event bus between onStart and onStop.
 * updateListView swaps the cursor on an existing adapter or creates a new one; onDestroyView drops
 * the adapter so the next view builds its own.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.Restaurant;
import ru.britezo.traktir.guest.events.DatabaseUpdatedEvent;
import ru.britezo.traktir.guest.view.adapters.RestCursorAdapter;
import ru.britezo.traktir.guest.view.dialogs.AskNewRestaurantDialog;

@EFragment(R.layout.list_restaurants)
public class RestaurantsListFragment extends TraktirFragment implements AskNewRestaurantDialog.AskNewRestaurantDialogListener {

    {
        contentType = CONTENT_TYPE_RESTAURANTS;
    }

    @ViewById(R.id.listview_restaurants)
    protected ListView listViewRestaurants;

    @ViewById(R.id.progress_bar)
    protected View restaurantsEmptyView;

    /**
     * Created only when a restaurant id is set; otherwise it stays null, which
     * updateRestaurantHeader checks.
     */
    protected View headerView;

    private RestCursorAdapter restaurantsAdapter;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @AfterViews
    protected void init() {
        // The header is added before updateViews sets the adapter, since older ListView versions
        // reject addHeaderView after setAdapter; initPreferences comes first because the header
        // uses imageLoader.
        initPreferences();
        initListView();
        initListHeader();
        updateViews();
    }

    private void initListHeader() {
        if (AppManager.getRestId() > 0) {
            headerView = LayoutInflater.from(getActivity()).inflate(R.layout.restaurant_header_layout, null, false);
            listViewRestaurants.addHeaderView(headerView, null, true);
            listViewRestaurants.setHeaderDividersEnabled(true);
        }
    }

    private void initPreferences() {
        imageLoader = ImageLoader.getInstance();
        // Rows reuse images, so they are cached both in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.img_restaurant_default)
                .showImageForEmptyUri(R.drawable.img_restaurant_default)
                .showImageOnFail(R.drawable.img_restaurant_default)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    private void initListView() {
        listViewRestaurants.setEmptyView(restaurantsEmptyView);
        listViewRestaurants.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // With a header, position 0 is the header row and has no restaurant row id, so
                // AppManager's id is used; other rows pass the cursor's _id.
                if (listViewRestaurants.getHeaderViewsCount() > 0 && position == 0) {
                    onSelectRestaurant(AppManager.getRestId());
                } else {
                    onSelectRestaurant(id);
                }
            }
        });
    }

    private void updateViews() {
        updateListView();
        updateRestaurantHeader();
    }

    @Override
    protected String getInstanceTitle() {
        return getString(R.string.restaurants);
    }

    private void updateListView() {
        // changeCursor closes the old cursor, so repeated refreshes do not leak it.
        if (restaurantsAdapter != null) {
            restaurantsAdapter.changeCursor(getRestaurantsCursor());
        } else {
            restaurantsAdapter = createAdapter();
            listViewRestaurants.setAdapter(restaurantsAdapter);
        }
    }

    private void updateRestaurantHeader() {
        // The header is only refreshed when it was created in init; an id that becomes positive
        // later adds no header.
        if (AppManager.getRestId() > 0 && headerView != null) {
            Restaurant restaurant = dbHelper.getRestaurantById(AppManager.getRestId());

            ImageView restaurantImage = (ImageView) headerView.findViewById(R.id.restaurant_image);
            imageLoader.displayImage(restaurant.imageUrl, restaurantImage, options);

            TextView restaurantName = (TextView) headerView.findViewById(R.id.restaurant_name);
            String name = getString(R.string.restaurant_header_name, restaurant.name);
            restaurantName.setText(name);
        }
    }

    @Override
    public void onConfirmRestaurant(Restaurant rest) {
        onSelectRestaurant(rest._id);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start follows init, so this second call swaps in a fresh cursor; later starts
        // pick up changes made while stopped.
        updateViews();
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, so the view can be updated directly.
     */
    public void onEventMainThread(DatabaseUpdatedEvent event) {
        if (event.containEntity("restaurants")) {
            updateViews();
        }
    }

    @Override
    public void onStop() {
        // Unregistering before super ensures no event arrives once the fragment is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The adapter's cursor closes with the view; a new view gets a new adapter in init.
        restaurantsAdapter.changeCursor(null);
        restaurantsAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private RestCursorAdapter createAdapter() {
        String[] fromColumns = {"rest_name", "address", "cuisines", "_id"};

        return new RestCursorAdapter(getActivity(),
                R.layout.list_item_restaurant,
                getRestaurantsCursor(),
                fromColumns,
                new int[]{R.id.rest_name, R.id.rest_address, R.id.layout_cuisines});
    }

    private Cursor getRestaurantsCursor() {
        // All columns, with no filter, ordered by rest_name.
        return dbHelper.query("restaurants", null, null, null, null, null, "rest_name");
    }

    public void onSelectRestaurant(long restId) {
        // Goes to the parent fragment if there is one, otherwise to the activity; a host that does
        // not implement Callback gets nothing.
        Object host = getHostParent();
        if (host instanceof Callback) {
            ((Callback) host).onSelectRestaurant(restId);
        }
    }

    public interface Callback {
        void onSelectRestaurant(long restId);
    }
}
