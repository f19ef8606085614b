/*
 * Shows the client's photo, name and bill as a profile header, read from the database helper on
 * each start and on each ClientUpdatedEvent while started. A tap on the photo goes to the parent
 * fragment, or to the activity when there is none, and the host may pass a new image back through
 * setPhoto. The name is checked when it loses focus or when a host calls isError.
 * getClientFromView reads the edited values back.
 */
package ru.britezo.traktir.guest.view.fragments.profile;

import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FocusChange;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.events.ClientUpdatedEvent;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;

@EFragment(R.layout.fragment_profile_header)
public class ProfileHeaderFragment  extends TraktirFragment {

    @ViewById(R.id.name)
    protected EditText name;
    @ViewById(R.id.photo)
    protected ImageView photo;
    @ViewById(R.id.bill)
    protected TextView  bill;

    @InstanceState
    protected Uri        photoUri;
    /**
     * Defaults to true when the argument is absent; false disables the name field and photo taps.
     */
    @FragmentArg
    protected boolean isProfileEditable = true;

    private ImageLoader   imageLoader;
    private DisplayImageOptions options;
    private Client        client;

    public interface Callback {
        void onPhotoClick();
    }

    @AfterViews
    protected void init() {
        initImageLoadPreferences();
        initViews();
    }

    private void initImageLoadPreferences() {
        imageLoader = ImageLoader.getInstance();
        // A failed load and an empty URI both show the no-photo drawable, so a client without a
        // stored photo still gets a placeholder.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.img_no_photo)
                .showImageForEmptyUri(R.drawable.img_no_photo)
                .build();
    }

    private void initViews() {
        setEditable();
    }

    @FocusChange(R.id.name)
    protected void focusChangedOnName(View view, boolean hasFocus) {
        if (!hasFocus)
            isError();
    }

    @Click(R.id.photo)
    public void onClick() {
        getAnchor().onPhotoClick();
    }

    /**
     * Prefers the parent fragment and falls back to the activity. The chosen host must implement
     * Callback, or the cast throws ClassCastException.
     */
    private Callback getAnchor() {
        return getParentFragment() != null
                ? (Callback) getParentFragment()
                : (Callback) getActivity();
    }

    /**
     * Returns true and sets an error on the field when the name is shorter than three characters:
     * "Al" fails, "Ann" passes.
     */
    public boolean isError() {
        boolean isError = false;
        if(name.getText().toString().length() < 3) {
            name.setError(getString(R.string.error_name));
            isError = true;
        }
        return isError;
    }

    private void setEditable() {
        name.setEnabled(isProfileEditable);
        photo.setClickable(isProfileEditable);
    }

    private void updateViews() {
        updatePhoto();
        name.setText(client.name);
        bill.setText(client.cash);
    }

    private void updatePhoto() {
        // Needs init and initClient to have run, since imageLoader and photoUri are set there.
        imageLoader.displayImage(photoUri.toString(), photo, options);
    }

    public void update() {
        initClient();
        updateViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes before registering, so the header is current even if no event ever arrives.
        update();
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, so the views can be changed directly.
     */
    public void onEventMainThread(ClientUpdatedEvent event) {
            update();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so events reach only a started fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void initClient() {
            client = dbHelper.getClient();
        // The database path is used only while no URI is held; a URI from setPhoto or from saved
        // state wins on later updates.
        if(photoUri == null) {
            // The stored path is a whole URI (file://...), as ProfileFragment stores and reads it.
            photoUri = Uri.parse(client.photoPath == null ? "" : client.photoPath);
        }
    }

    public Client getClientFromView() {
        // Only name and cash are filled; the other Client fields keep their defaults.
        Client resultClient = new Client();
        resultClient.name = name.getText().toString();
        resultClient.cash = bill.getText().toString();
        return resultClient;
    }

    public void setPhoto(Uri photoUri) {
        this.photoUri = photoUri;
        updatePhoto();
    }
}
