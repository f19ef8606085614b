/*
 * Collects a guest's name, phone, address and comment for a delivery and sends the currently open
 * order to the server. After the views are bound, init loads the database helper, then the stored
 * client, then fills the fields and their dropdown suggestions from that client. Sending first
 * validates the form through getClientFromView, which marks bad fields and throws
 * IllegalStateException, so no task is started for invalid input. On a successful task the
 * listener closes the order locally, fills a nameless stored profile from the form and finishes
 * with RESULT_OK, while Up finishes with RESULT_CANCELED.
 */
package ru.britezo.traktir.guest.view;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.database.entity.Order;
import ru.britezo.traktir.guest.helpers.Utils;
import ru.britezo.traktir.guest.network.tasks.AddDeliveryTask;
import ru.britezo.traktir.guest.network.tasks.TaskFinishListener;
import ru.britezo.traktir.guest.network.tasks.TraktirTask;
import ru.britezo.traktir.guest.view.adapters.AutoCompleteAdapter;
import ru.britezo.traktir.guest.view.dialogs.AddressBuilderDialog;

@EActivity(R.layout.activity_delivery_registartion)
public class DeliveryRegistrationActivity extends ActionBarActivity implements AddressBuilderDialog.Callback {
	@ViewById(R.id.name)
	protected EditText name;
	@ViewById(R.id.phones)
	protected AutoCompleteTextView phones;
	@ViewById(R.id.address)
	protected AutoCompleteTextView address;
	@ViewById(R.id.comment)
	protected TextView comment;

	private Client client;
	private Order openedOrder;

	private DBHelper dbHelper;

	/**
	 * The order matters: initClient needs dbHelper, and initViews reads the client that initClient
	 * loaded.
	 */
	@AfterViews
	protected void init() {

		initDBHelper();

		initClient();

		initViews();
	}

	private void initClient() {
		client = dbHelper.getClient();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			returnResult(false);
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	private void initViews() {
		name.setText(client.name);
		// The first stored phone is prefilled as is, even if empty, while the suggestion list
		// drops empty strings; with no stored phones the field stays blank and has no adapter.
		if (client.phones.size() > 0) {
			phones.setText(client.phones.get(0));
			final List<String> nonEmptyPhones = Utils.removeEmptyStrings(client.phones);
			phones.setAdapter(buildAutoCompleteAdapter(nonEmptyPhones));
		}
		if (client.address.size() > 0) {
			address.setText(client.address.get(0));
			final List<String> nonEmptyAddresses = Utils.removeEmptyStrings(client.address);
			address.setAdapter(buildAutoCompleteAdapter(nonEmptyAddresses));
		}
	}

	private AutoCompleteAdapter buildAutoCompleteAdapter(final List<String> items) {
		return new AutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line, items);
	}

	@Click(R.id.map)
	protected void onClickMap() {
		final AddressBuilderDialog dialog = AddressBuilderDialog.newInstance();
		dialog.show(getSupportFragmentManager(), "AddressBuilderDialog");
	}

	@Click(R.id.add_to_cart)
	protected void onClickSendButton(final View v) {
		Utils.hideKeyBoard(v, this);
		send();
	}

	/**
	 * The open order is kept in a field so the finish listener can close this same order once the
	 * server accepts it.
	 */
	private void send() {
		openedOrder = dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery());
		// The comment is written into the order before validation, so it is set even when the form
		// turns out invalid.
		openedOrder.info = (comment.getText().toString().trim());
		try {
			// getClientFromView runs while the constructor arguments are evaluated; if it throws,
			// execute is never reached and the errors stay visible on the fields.
			new AddDeliveryTask(this, openedOrder, getClientFromView(), Calendar.getInstance().getTimeInMillis(),
					finishListener).execute();

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@NonNull
	private Client getClientFromView() throws IllegalStateException {
		final Client client = new Client();
		boolean isError = false;
		// The non-short-circuit | runs all three checks, so every empty field gets its own error
		// at once instead of only the first one.
		isError = isEmpty(name) | isEmpty(phones) | isEmpty(address);

		// Length rules apply only when no field is empty; for example a name "Al" (2 characters)
		// or a phone "1234" (4 characters) fails.
		if (!isError) {
			if (name.getText().toString().trim().length() < 3) {
				name.setError(getString(R.string.error_name));
				isError = true;
			}

			if (phones.getText().toString().trim().length() < 5) {
				phones.setError(getString(R.string.error_phone_number));
				isError = true;
			}
		}

		if (isError) {
			throw new IllegalStateException(getString(R.string.delivery_info_contains_errors));
		}

		// Returns a fresh Client holding just the trimmed form values, one phone and one address,
		// not the stored profile.
		client.name = name.getText().toString().trim();
		client.phones.add(phones.getText().toString().trim());
		client.address.add(address.getText().toString().trim());
		return client;
	}

	/**
	 * Whitespace-only text counts as empty after trimming; AutoCompleteTextView fields are passed
	 * here as EditText.
	 */
	private boolean isEmpty(EditText field) {
		boolean result = false;
		if (TextUtils.isEmpty(field.getText().toString().trim())) {
			field.setError(getString(R.string.error_empty_field));
			result = true;
		}
		return result;
	}

	private void initDBHelper() {
		dbHelper = DBHelper.get(this);
	}

	/**
	 * Receives the result of AddDeliveryTask through TaskFinishListener, keyed by task type and
	 * result code.
	 */
	TaskFinishListener finishListener = new TaskFinishListener() {
		@Override
		public void onTaskFinish(int taskType, Integer resultCode) {
			// Only a successful delivery order is handled. Any other outcome leaves the screen
			// open with the order still open.
			if (resultCode == TraktirTask.RESULT_CODE_SUCCESS) {
				switch (taskType) {
				case TraktirTask.ADD_DELEIVERY:
					Toast.makeText(DeliveryRegistrationActivity.this, R.string.order_progress, Toast.LENGTH_LONG)
							.show();
					// The local order is closed before the profile update, so a later
					// getOpenedOrder call does not return this order again.
					dbHelper.closeDeliveryOrder(openedOrder);
					Client appClient = dbHelper.getClient();
					// A stored profile without a name takes the typed client, and is then synced.
					if (TextUtils.isEmpty(appClient.name)) {
						// getClientFromView re-reads the fields as they are now and merges that
						// client into the stored one.
						appClient.merge(getClientFromView());
						appClient.syncRequired = true;
						dbHelper.updateClient(appClient);
					}
					returnResult(true);
					break;
				}
			}
		}
	};

	/**
	 * The built address is added only to the in-memory client list; the adapter is rebuilt so it
	 * appears in the suggestions, and the field shows it.
	 */
	@Override
	public void onAddressBuild(final String address) {
		client.address.add(address);

		final List<String> nonEmptyAddresses = Utils.removeEmptyStrings(client.address);
		this.address.setAdapter(buildAutoCompleteAdapter(nonEmptyAddresses));
		this.address.setText(address);
	}

	/**
	 * Maps success to RESULT_OK and anything else to RESULT_CANCELED, then closes the screen.
	 */
	private void returnResult(final boolean isSuccess) {
		setResult(isSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
		finish();
	}

}
