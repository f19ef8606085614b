/*
 * Shows and edits the stored client profile: photo, bonus and discount texts, loyalty card, email,
 * and editable phone and address rows. On every onStart, initData reads the client from dbHelper
 * and updateViews fills the screen. On onStop, getClientFromView merges the header fragment's
 * client with the rows on screen, flags it for sync and stores it, unless the header reports an
 * error. A new photo goes from the camera or gallery to CropPhotoActivity and back through
 * onActivityResult, which saves and redraws it. photoUri and tempPhotoUri are kept in instance
 * state so a result that arrives after the fragment is rebuilt still finds them.
 */
package ru.britezo.traktir.guest.view.fragments.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.Client;
import ru.britezo.traktir.guest.helpers.Utils;
import ru.britezo.traktir.guest.view.CropPhotoActivity;
import ru.britezo.traktir.guest.view.dialogs.AddressBuilderDialog;
import ru.britezo.traktir.guest.view.fragments.TraktirFragment;
import ru.britezo.traktir.guest.view.widgets.BlurImageView;
import ru.britezo.traktir.guest.view.widgets.CardFlipper;
import ru.britezo.traktir.guest.view.widgets.CleanedAutoCompleteTextView;

@EFragment(R.layout.activity_profile)
public class ProfileFragment extends TraktirFragment
        implements ProfileHeaderFragment.Callback, AddressBuilderDialog.Callback {

    /**
     * Duration handed to CardFlipper.flip for every card turn in either direction.
     */
    private static final int FLIP_DURATION = 300;
    /**
     * onActivityResult tells results apart by the camera, crop and two gallery codes, so these
     * four must stay distinct; the two permission codes go only to Utils.requestPermission.
     */
    private static final int REQUEST_CODE_PICK_FROM_CAMERA = 1;
    private static final int REQUEST_PERMISSION_CAMERA = 33;
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 44;
    private static final int REQUEST_CODE_CROP = 2;
    private static final int GALLERY_INTENT_CALLED = 111;
    private static final int GALLERY_KITKAT_INTENT_CALLED = 222;

    /**
     * Snapshot reloaded from dbHelper on every onStart; getClientFromView falls back to its
     * photoPath when photoUri is null.
     */
    private Client client;
    /**
     * Blank address row for which the AddressBuilderDialog was opened; onAddressBuild writes the
     * built address into it.
     */
    private CleanedAutoCompleteTextView currentEditText;
    @ViewById(R.id.blur_photo)
    protected BlurImageView blurPhoto;
    @ViewById(R.id.phones_container)
    protected LinearLayout phonesLayout;
    @ViewById(R.id.address_container)
    protected LinearLayout addressLayout;
    @ViewById(R.id.email)
    protected TextView email;
    @ViewById(R.id.code)
    protected TextView code;
    @ViewById(R.id.bonus_sum)
    protected TextView bonusSum;
    @ViewById(R.id.decsription_bonuses)
    protected TextView bonuses;
    @ViewById(R.id.description_discount)
    protected TextView discount;
    @ViewById(R.id.card)
    protected View cardLayout;
    @ViewById(R.id.front_layout)
    protected ImageView cardFrontView;
    @ViewById(R.id.back_image)
    protected ImageView cardBackImageView;
    @ViewById(R.id.back_layout)
    protected View cardBackView;

    /**
     * URI of the displayed photo. Once set, by restored state or by a crop result, initData no
     * longer replaces it with the database value.
     */
    @InstanceState
    protected Uri photoUri;
    /**
     * Camera output file or picked gallery image waiting to be cropped; saved in instance state so
     * it outlives a rebuild while another activity is in front.
     */
    @InstanceState
    protected Uri tempPhotoUri;

    @Override
    protected String getInstanceTitle() {
        return getString(R.string.profile);
    }

    /**
     * The client is re-read on every call, but photoUri comes from the database only while it is
     * null. A stored path that makes Uri.parse throw leaves Uri.EMPTY, so updatePhoto falls back
     * to the placeholder.
     */
    private void initData() {
        client = dbHelper.getClient();
        if (photoUri == null) {
            try {
                photoUri = Uri.parse(client.photoPath);
            } catch (Exception e) {
                photoUri = Uri.EMPTY;
            }
        }
    }

    /**
     * Bonus and discount rows are only ever made visible here, never hidden again. Phone and
     * address rows are cleared and rebuilt from the client. Concatenating with "" turns bonusSum
     * into text whatever its type.
     */
    private void updateViews() {
        updatePhoto();
        if (!TextUtils.isEmpty(client.bonus)) {
            bonuses.setVisibility(View.VISIBLE);
            bonuses.setText(client.bonus);
        }
        if (!TextUtils.isEmpty(client.discount)) {
            discount.setVisibility(View.VISIBLE);
            discount.setText(client.discount);
        }
        bonusSum.setText("" + client.bonusSum);
        email.setText(client.email);
        code.setText(client.cardNumber);
        addCard(client.cardNumber);
        addPhones();
        addAddress();
    }

    /**
     * Sends the URI to the header first, then decodes the file behind photoUri.getPath(),
     * downsampled by the factor Utils.calculateOptimalImageSize gives for the blur view's current
     * size. When nothing decodes, the placeholder drawable is shown instead.
     */
    private void updatePhoto() {
        getProfileFragmentDrawer().setPhoto(photoUri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = Utils.calculateOptimalImageSize(options, blurPhoto.getWidth(), blurPhoto.getHeight());
        options.inJustDecodeBounds = false;
        Bitmap photoBmp = BitmapFactory.decodeFile(photoUri.getPath(), options);
        if (photoBmp != null) {
            blurPhoto.setImageBitmap(photoBmp);
        } else {
            blurPhoto.setImageResource(R.drawable.img_no_photo);
        }
    }

    /**
     * The card area is shown only for a non-empty card number; otherwise it keeps whatever
     * visibility the layout gives it.
     */
    private void addCard(String cardNumber) {
        if (!TextUtils.isEmpty(cardNumber)) {
            cardLayout.setVisibility(View.VISIBLE);

            // Up to Honeycomb only the back face is prepared, and it is shown at once. Newer levels
            // prepare both faces for CardFlipper.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                initFront();
                initBack(false);
            } else {
                initBack(true);
            }
        }
    }

    /**
     * Decodes the full resource, then replaces the view's image with a screen-sized sample only
     * when the bitmap is wider than the screen. For example, a 1440-pixel-wide bitmap on a
     * 1080-pixel screen is sampled, while a 720-pixel one leaves the layout's own image in place.
     */
    private void initFront() {
        Bitmap bitmapFront = BitmapFactory.decodeResource(getResources(), R.drawable.bg_card_back);
        if (bitmapFront.getWidth() > Utils.getScreenSize(getActivity()).x) {
            Point screenSize = Utils.getScreenSize(getActivity());
            cardFrontView.setImageBitmap(Utils.decodeSampledBitmapFromResource(bitmapFront, screenSize));
        }
    }

    /**
     * Same width check and sampling as initFront, for the back image. isVisible true shows the
     * back face at once, which is the path used where no flip animation is prepared.
     */
    private void initBack(boolean isVisible) {
        Bitmap bitmapFront = BitmapFactory.decodeResource(getResources(), R.drawable.bg_card_front);
        if (bitmapFront.getWidth() > Utils.getScreenSize(getActivity()).x) {
            Point screenSize = Utils.getScreenSize(getActivity());
            cardBackImageView.setImageBitmap(Utils.decodeSampledBitmapFromResource(bitmapFront, screenSize));
        }
        if (isVisible) {
            cardBackView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the address rows from the client, skipping blank entries. isCreateView true keeps
     * the address dialog from opening for rows built from stored data. The address list must not
     * be null, since size() is called on it.
     */
    private void addAddress() {
        addressLayout.removeAllViews();
        if (client.address.size() > 0) {
            for (String address : client.address) {
                if (!TextUtils.isEmpty(address)) {
                    createAddItem(address, false, true);
                }
            }
        }
    }

    /**
     * Phone counterpart of addAddress: clears the container, then adds one row per non-empty
     * stored phone.
     */
    private void addPhones() {
        phonesLayout.removeAllViews();
        if (client.phones.size() > 0) {
            for (String phone : client.phones) {
                if (!TextUtils.isEmpty(phone)) {
                    createAddItem(phone, true, true);
                }
            }
        }
    }

    /**
     * Builds one editable row and adds it to the phone or address container, but only when
     * lastChildEmpty says the container is empty or its last row already has text. Example:
     * tapping add phone twice adds a blank row, then finds that blank row last, focuses it and
     * adds nothing. isCreateView false marks a row requested from an add button.
     */
    private void createAddItem(String text, boolean forPhone, boolean isCreateView) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.add_edittext_line, null ,false);
        CleanedAutoCompleteTextView edittext = (CleanedAutoCompleteTextView) root.findViewById(R.id.edittext1);
        edittext.setBackgroundResource(R.drawable.edittext_selector);
        edittext.setText(text);
        edittext.setTextColor(getResources().getColor(R.color.main_text_color));
        edittext.setOnEditorActionListener(editorActionListener);
        // Clearing a row removes it from its parent, which must be a LinearLayout for the cast to
        // hold.
        edittext.setListener(new CleanedAutoCompleteTextView.Listener() {

            @Override
            public void didClearText(View v) {
                ((LinearLayout)v.getParent()).removeView(v);
            }
        });
        if (forPhone) {
            if (lastChildEmpty(phonesLayout)) {
                edittext.setHint(R.string.add_phone);
                edittext.setInputType(InputType.TYPE_CLASS_PHONE);
                phonesLayout.addView(edittext);
            }
        } else {
            if (lastChildEmpty(addressLayout)) {
                edittext.setHint(R.string.add_address);
                edittext.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                // Only a blank row from the add button opens the address builder; its result is
                // routed back through currentEditText.
                if (TextUtils.isEmpty(text) && !isCreateView) {
                    currentEditText = edittext;
                    AddressBuilderDialog dialog = AddressBuilderDialog.newInstance();
                    dialog.show(getChildFragmentManager(), "AddressBuilderDialog");
                }
                addressLayout.addView(edittext);
            }
        }
    }

    /**
     * Returns true when the container has no children or its last child is a TextView with text.
     * Returns false when the last child is not a TextView, or is one with empty text; in that
     * empty case it also moves focus to that child.
     */
    private boolean lastChildEmpty(LinearLayout containerLayout) {
        boolean result = true;
        if (containerLayout.getChildCount() != 0) {
            View childView = containerLayout.getChildAt(containerLayout.getChildCount() - 1);
            if (childView instanceof TextView) {
                CharSequence value = ((TextView) childView).getText().toString();
                if (TextUtils.isEmpty(value)) {
                    childView.requestFocus();
                }
                result = !TextUtils.isEmpty(value);
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public void onAddressBuild(final String addressString) {
        // Fills the row remembered when the dialog was opened. A rebuilt screen (recreated, or
        // restarted, which rebuilds the rows) no longer holds that row, so the address gets a
        // new one.
        if (currentEditText == null || currentEditText.getParent() == null) {
            createAddItem(addressString, false, true);
        } else {
            currentEditText.setText(addressString);
        }
    }

    /**
     * Both add buttons start a blank row with isCreateView false, which for addresses also opens
     * the builder dialog.
     */
    @Click({R.id.add_phone, R.id.add_address})
    protected void onClickAddContactData(View view) {
        switch (view.getId()) {
            case R.id.add_phone:
                createAddItem("", true, false);
                break;
            case R.id.add_address:
                createAddItem("", false, false);
                break;
        }
    }

    /**
     * Validation lives in the header fragment; a true result makes save skip storing.
     */
    private boolean isError() {
        return getProfileFragmentDrawer().isError();
    }

    /**
     * Marks the collected client with syncRequired before it is written back through dbHelper.
     */
    private void saveClient() {
        Client newClient = getClientFromView();
        newClient.syncRequired = true;
        dbHelper.updateClient(newClient);
    }

    /**
     * Finds the header by its container id. It returns null until onActivityCreated has added the
     * header, so the callers that dereference it need it to exist.
     */
    private ProfileHeaderFragment getProfileFragmentDrawer() {
        return (ProfileHeaderFragment) getChildFragmentManager().findFragmentById(R.id.profile_header_container);
    }

    /**
     * Compares by identity with the injected card views: the front turns to the back with
     * direction flag true, and the back returns with false.
     */
    @Click ({R.id.front_layout, R.id.back_layout})
    protected void onClick(final View view) {
        if (view == cardFrontView) {
            CardFlipper.flip(cardFrontView, cardBackView, FLIP_DURATION, true);
        } else if (view == cardBackView) {
            CardFlipper.flip(cardBackView, cardFrontView, FLIP_DURATION, false);
        }
    }

    /**
     * Position 0 of the list starts the camera; any other position opens the gallery.
     */
    private AlertDialog buildPhotoSetDialog() {
        String[] items = new String[] {
                getString(R.string.from_camera),
                getString(R.string.from_gallery)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.select_photo));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if( item == 0) {
                    startCameraIntent();
                } else {
                    startGalleryDialog();
                }
            }
        });

        return builder.create();
    }

    /**
     * Checks the camera permission first, then storage. When either is missing it only asks for
     * that one, and this call does not start the camera. The photo file is named from the current
     * time in milliseconds, on external storage when it is mounted, else in the app cache. The
     * camera writes to tempPhotoUri, which the camera result case then crops.
     */
    private void startCameraIntent() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestWriteExternalStoragePermission();
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final String fileName = Calendar.getInstance().getTimeInMillis() + ".jpg";
            File photo;
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                photo = new File(Environment.getExternalStorageDirectory(), fileName);
            } else {
                photo = new File(getActivity().getCacheDir(), fileName);
            }
            tempPhotoUri = Uri.fromFile(photo);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri);
            startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA);
        }
    }

    /**
     * Shows an explanation first when the system says a rationale is due; "yes" then asks for the
     * permission, and "no" does nothing. Otherwise it asks directly.
     */
    private void requestCameraPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.message_request_camera_permission_photo))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Utils.requestPermission(getActivity(),
                                    REQUEST_PERMISSION_CAMERA,
                                    Manifest.permission.CAMERA
                            );
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            Utils.requestPermission(getActivity(),
                    REQUEST_PERMISSION_CAMERA,
                    Manifest.permission.CAMERA
            );
        }
    }

    /**
     * Same flow as requestCameraPermission, for external storage writing.
     */
    private void requestWriteExternalStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.request_write_external_storage_permission))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.requestPermission(getActivity(),
                                    REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        } else {
            Utils.requestPermission(getActivity(),
                    REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void startGalleryDialog() {
        // Below KitKat a chooser with ACTION_GET_CONTENT is used. From KitKat on ACTION_OPEN_DOCUMENT
        // is used, whose result is handled under its own request code so its URI grant can be
        // persisted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/jpeg");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Complete action using"), GALLERY_INTENT_CALLED);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/jpeg");

            startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
        }
    }

    /**
     * The header is added only on first creation, because the child fragment manager restores it
     * on recreation. executePendingTransactions makes it findable at once for the onStart that
     * follows.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            ProfileHeaderFragment drawerFragment = ProfileHeaderFragment_.builder().build();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.profile_header_container, drawerFragment).commit();
            getChildFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with save in onStop: edits are stored on stop and read back here, so the rebuilt
        // rows show the saved data.
        update();
    }

    private void update() {
        initData();
        updateViews();
    }

    @Override
    public void onStop() {
        // Saves before super.onStop while the views still hold the user's input.
        save();
        super.onStop();
    }

    private void save() {
        if (!isError()) {
            saveClient();
        }
    }

    /**
     * Starts from a copy of the header fragment's client, then overlays the trimmed email, adds
     * the phone and address rows in screen order, and sets the photo path. When photoUri is null,
     * the path loaded with client is kept.
     */
    private Client getClientFromView() {
        Client newClient = new Client(getProfileFragmentDrawer().getClientFromView());
        newClient.email = email.getText().toString().trim();
        saveClientPhones(newClient);
        saveClientAddress(newClient);
        if (photoUri != null) {
            newClient.photoPath = photoUri.toString();
        } else {
            newClient.photoPath = client.photoPath;
        }

        return newClient;
    }

    /**
     * Walks the address rows in on-screen order, skipping other child types and blank rows;
     * duplicates are kept.
     */
    private void saveClientAddress(Client newClient) {
        for (int i = 0; i < addressLayout.getChildCount(); i++) {
            View child = addressLayout.getChildAt(i);
            if (child instanceof CleanedAutoCompleteTextView) {
                CleanedAutoCompleteTextView address = (CleanedAutoCompleteTextView) child;
                if (!TextUtils.isEmpty(address.getText().toString())) {
                    newClient.address.add(address.getText().toString());
                }
            }
        }
    }

    /**
     * Phone counterpart of saveClientAddress, with the same order, skipping and duplicate
     * handling.
     */
    private void saveClientPhones(Client newClient) {
        for (int i = 0; i < phonesLayout.getChildCount(); i++) {
            View child = phonesLayout.getChildAt(i);
            if (child instanceof CleanedAutoCompleteTextView) {
                CleanedAutoCompleteTextView phone = (CleanedAutoCompleteTextView) child;
                if (!TextUtils.isEmpty(phone.getText().toString())) {
                    newClient.phones.add(phone.getText().toString());
                }
            }
        }
    }

    /**
     * Any result other than OK, such as a cancel, is ignored, and tempPhotoUri stays as it was.
     * Camera and gallery results go to crop. Only the crop result changes photoUri, and it is
     * written to the database at once rather than waiting for onStop.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PICK_FROM_CAMERA: {
                startCrop(tempPhotoUri);
                break;
            }
            case REQUEST_CODE_CROP: {
                photoUri = data.getData();
                dbHelper.updateClientPhoto(photoUri.toString());
                updatePhoto();
                break;
            }
            case GALLERY_INTENT_CALLED: {
                tempPhotoUri = data.getData();
                startCrop(tempPhotoUri);
                break;
            }
            case GALLERY_KITKAT_INTENT_CALLED: {
                tempPhotoUri = data.getData();
                // Keeps only the read and write grant bits present on the result, so the picked
                // document stays accessible after this activity is gone.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getActivity().getContentResolver().takePersistableUriPermission(tempPhotoUri, takeFlags);
                startCrop(tempPhotoUri);
                break;
            }
        }
    }

    /**
     * Passes the image as the intent data; the cropped image comes back under REQUEST_CODE_CROP.
     */
    private void startCrop(Uri imageUri) {
        Intent intent = new Intent(getActivity(), CropPhotoActivity.class);
        intent.setData(imageUri);
        startActivityForResult(intent, REQUEST_CODE_CROP);
    }

    @Override
    public void onPhotoClick() {
        // Called back by the header fragment when its photo is tapped.
        buildPhotoSetDialog().show();
    }

    /**
     * Shared by every phone and address row: go, search and done hide the keyboard. Returning
     * false leaves the action to its default handling as well.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_ACTION_DONE:
                    Utils.hideKeyBoard(v, getActivity());
                    break;
                default:
            }
            return false;
        }
    };
}
