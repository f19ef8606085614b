/*
 * Settings screen where the user picks either a local server or a brand account, sees the current
 * server address, and on confirm saves the choice and wipes local data. Once views are bound, init
 * has initViews fill the fields from AppManager, then shows either the brand login block or the
 * server block. Ticking the checkbox recomputes the server text and swaps the blocks. confirm
 * writes the settings through sendSettings, then clears tables, resets the run flags and starts
 * ResetDataTask.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.network.tasks.ResetDataTask;

@EFragment(R.layout.fragment_about)
public class AboutFragment extends TraktirFragment {

    @ViewById(R.id.check_local_server)
    protected CheckBox checkBoxLocalServer;
    @ViewById(R.id.bid_for_application)
    protected TextView bidForApp;
    @ViewById(R.id.server)
    protected EditText editTextServer;
    @ViewById(R.id.server_container)
    protected View serverLayout;
    @ViewById(R.id.brand_login)
    protected EditText editTextBrandName;
    @ViewById(R.id.data_container)
    protected View dataLayout;
    @ViewById(R.id.brand_password)
    protected EditText editTextBrandPassword;

    public AboutFragment() {
        // The content type is set in the constructor so it is in place before any lifecycle
        // callback; AboutFragment_ also saves and restores it.
        this.contentType = CONTENT_TYPE_ABOUT;
    }

    @Override
    protected String getInstanceTitle() {
        return getString(R.string.about_program);
    }

    @AfterViews
    protected void init() {
        initViews();
        updateAccountSettingsVisibility();
    }

    private void initViews() {
        String url = AppManager.getSOAPurl();

        if (url.contains("/trg") && url.contains("http://")) {
            url = url.substring(0, url.indexOf("/trg"));
            url = url.substring(url.indexOf("http://") + 7, url.length());
        }

        editTextServer.setText(url);

        bidForApp.setText(Html.fromHtml("<a href=\"" + getString(R.string.bid_for_app_url) + "\">" + getString(R.string.bid_for_application) + "</a> "));
        bidForApp.setMovementMethod(LinkMovementMethod.getInstance());

        checkBoxLocalServer.setChecked(AppManager.isLocalServer());
        // In local mode the brand fields are blanked instead of showing the fixed credentials that
        // sendSettings stores for that mode.
        if (AppManager.isLocalServer()) {
            editTextBrandName.setText("");
            editTextBrandPassword.setText("");
        } else {
            editTextBrandName.setText(AppManager.getBrandName());
            editTextBrandPassword.setText(AppManager.getBrandPassword());
        }
    }

    /**
     * Local mode stores fixed brand credentials and takes the server text exactly as typed.
     * Account mode stores the typed brand name and password, plus a server derived from the brand
     * by getServer. In that mode the server field is ignored, and it is also hidden.
     */
    private void sendSettings() {
        if (checkBoxLocalServer.isChecked()) {
            AppManager.setLocalServer(true);
            AppManager.setBrandName("local");
            AppManager.setBrandPass("localpass");
            AppManager.setSOAPurl(getTextFromView(editTextServer));
        } else {
            AppManager.setLocalServer(false);
            AppManager.setBrandName(getTextFromView(editTextBrandName));
            AppManager.setBrandPass(getTextFromView(editTextBrandPassword));
            AppManager.setSOAPurl(getServer());
        }
    }

    private String getTextFromView(TextView textView) {
        return textView.getText().toString().trim();
    }

    /**
     * CompoundButton toggles its state before the click listener runs, so isChecked here already
     * reflects the new choice.
     */
    @Click(R.id.check_local_server)
    protected void toggleCheckBoxLocalServer() {
        initServer();
        updateAccountSettingsVisibility();
    }

    /**
     * Local mode gives a fixed address. Otherwise the host is built from the trimmed brand name,
     * e.g. "Cafe" gives "Cafe.samplebrand.example", while "samplebrand" in any letter case maps to
     * the prefix "trmsb". An empty brand name yields a host starting with a dot.
     */
    private String getServer() {
        final String server;

        if (checkBoxLocalServer.isChecked()) {
            server = "192.168.0.102";
        } else {
            final String prefix;
            if (getTextFromView(editTextBrandName).equalsIgnoreCase("samplebrand")) {
                prefix = "trmsb";
            } else {
                prefix = getTextFromView(editTextBrandName);
            }
            server = prefix + ".samplebrand.example";
        }
        return server;
    }

    private void initServer() {
        editTextServer.setText(getServer());
    }

    /**
     * Exactly one of the two blocks is visible at a time, chosen only by the checkbox state.
     */
    private void updateAccountSettingsVisibility() {
        dataLayout.setVisibility(checkBoxLocalServer.isChecked() ? View.GONE : View.VISIBLE);
        serverLayout.setVisibility(checkBoxLocalServer.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Settings are saved before anything is cleared. The tables, last-update time and run flags
     * are reset before ResetDataTask is started, with no callback passed.
     */
    @Click(R.id.confirm)
    protected void confirm() {
        sendSettings();
        dbHelper.clearAllTables();
        AppManager.setDateLastUpdate(0);
        AppManager.setFirstRunApplication(true);
        AppManager.setIsFirstTimeRunRestaurant(true);
        AppManager.setDeviceRegistered(false); //set flag device un registered
        new ResetDataTask(getActivity(), null).execute();
    }
}
