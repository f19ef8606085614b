/*
 * Lets the user enter a name and saves it to the stored client, marked for sync. It then tells the
 * host through Callback.
 */
package ru.britezo.traktir.guest.view.fragments.profile;

import android.view.View;
import android.widget.EditText;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.helpers.Utils;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;

/**
 * Фрагмент регистрации имени клиента.
 */
@EFragment(R.layout.activity_profile_register)
public class ProfileRegisterFragment extends TraktirFragment {

    @ViewById(R.id.user_name)
    protected EditText name;

    @Click(R.id.profile_data_update)
    protected void onClickRegistration(View view) {
        if (!isError(name)) {
            Client client = dbHelper.getClient();
            client.name = name.getText().toString();
            client.syncRequired = true;
            dbHelper.updateClient(client);

            Utils.hideKeyBoard(view, getActivity());
            Object parent = getHostParent();
            // A host that does not implement Callback is skipped instead of causing a cast
            // failure.
            if (parent instanceof ProfileRegisterFragment.Callback) {
                ((Callback) parent).onSetUserData();
            }
        }
    }

    @Override
    protected String getInstanceTitle() {
        return getString(R.string.profile);
    }

    /**
     * Same three-character minimum as the profile header: "Al" is rejected, "Ann" accepted.
     */
    private boolean isError(final EditText name) {
        boolean isError = false;
        if(name.getText().length() < 3) {
            name.setError(getString(R.string.error_name));
            isError = true;
        }
        return isError;
    }

    public interface Callback {
        void onSetUserData();
    }
}
