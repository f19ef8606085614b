/*
 * Shows the unit products of one units-group product at one restaurant, read from the database
 * using ids passed as intent extras, and returns the user's pick to the caller as an activity
 * result. onCreate builds the window, initViews wires the cancel button and the list, and
 * getAdapter loads the rows. Every exit goes through sendResult, which echoes both incoming ids
 * back, adds the chosen unit product id (0 on cancel) and finishes. The first visible list
 * position is saved across re-creation and restored once the adapter is set.
 */
package ru.britezo.traktir.guest.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Product;

public class UnitsGroupActivity extends FragmentActivity {

	private static final String SAVED_INSTANCE_STATE_LAST_VISIBLE_ITEM_POSITION = "last_visible_item_position";
	private DBHelper dbHelper;
	private ListView listView;
	public static final String EXTRA_RESTAURANT_ID = "restaurant_id";
	public static final String EXTRA_UNITS_GROUP_PRODUCT_ID = "product_id";
	public static final String EXTRA_UNIT_PRODUCT_ID = "unit_product_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android rejects window features requested after content is added, so this must precede
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_units_group);
		// dbHelper must be set before initViews, because getAdapter queries through it.
		dbHelper = DBHelper.get(this);
		initViews(savedInstanceState);
	}

	private void initViews(Bundle savedInstanceState) {
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendResult(RESULT_CANCELED);
			}
		});
		listView = (ListView) findViewById(android.R.id.list);
		// getAdapter may already have finished the activity when the group has no units; the empty
		// adapter is still attached.
		listView.setAdapter(getAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long id) {
				// The id comes from the adapter's overridden getItemId, so it is the product's
				// productId, not the row position.
				sendResult(RESULT_OK, id);
			}
		});
		// Restoring after setAdapter lets the saved position point into rows that are already
		// loaded.
		if(savedInstanceState!=null){
			listView.setSelection(savedInstanceState.getInt("last_visible_item_position"));
		}
	}
	
	private ListAdapter getAdapter() {
		// The caller must launch with extras; a missing long reads as 0.
		Bundle bundle = getIntent().getExtras();
		List<Product> objects = dbHelper.getUnitsProducts(
				bundle.getLong(EXTRA_UNITS_GROUP_PRODUCT_ID),
				bundle.getLong(EXTRA_RESTAURANT_ID),
				new String[] { "product_id",
						"prod_name", "price" });
		// An empty group ends the activity at once with RESULT_CANCELED and unit id 0.
		if(objects.size()==0){
			sendResult(RESULT_CANCELED);
		}
		return new ArrayAdapter<Product>(this,
				R.layout.list_item_unit_product, objects) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view;
				if (convertView != null) {
					view = convertView;
				} else {
					view = getLayoutInflater().inflate(
							R.layout.list_item_unit_product, null);
				}
				Product product = getItem(position);
				((TextView) view.findViewById(R.id.product_name))
						.setText(product.name);
				((TextView) view.findViewById(R.id.product_price))
						.setText(AppManager.floatFormatting(product.price));
				((TextView) view.findViewById(R.id.currency)).setText(AppManager.getCurrency());
				return view;
			}

			@Override
			public long getItemId(int position) {
				// This override is what makes the click listener's id a product id.
				return getItem(position).productId;
			}
		};
	}
	
	/**
	 * For example, picking unit product 57 in group 12 at restaurant 3 returns 12, 3 and 57 under
	 * the three extra keys.
	 */
	private void sendResult(int resultCode, long unitsProductId) {
		Bundle bundle = getIntent().getExtras();
		Intent intent = new Intent();
		intent.putExtra(EXTRA_UNITS_GROUP_PRODUCT_ID, bundle.getLong(EXTRA_UNITS_GROUP_PRODUCT_ID));
		intent.putExtra(EXTRA_RESTAURANT_ID, bundle.getLong(EXTRA_RESTAURANT_ID));
		intent.putExtra(EXTRA_UNIT_PRODUCT_ID, unitsProductId);
		setResult(resultCode, intent);
		finish();
	}
	
	private void sendResult(int resultCode) {
		// Cancel reports 0 as the unit product id.
		sendResult(resultCode, 0);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by initViews and passed to setSelection.
		outState.putInt(SAVED_INSTANCE_STATE_LAST_VISIBLE_ITEM_POSITION, listView.getFirstVisiblePosition());
	}
}
