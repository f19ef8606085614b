/*
 * Shows one restaurant read from the database by the restaurantId argument, and offers review and
 * share menu actions plus a tap on the address that opens a maps app. Once the views are bound,
 * init sets up image options and then updateViews loads the row into the restaurant field and
 * fills the name, image, cuisine tags, address and description. setReview, share and onClick all
 * read that same field, so they depend on the view having been set up first. The review dialog is
 * started with this fragment as its target, and its result is stored in onActivityResult when it
 * carries REQUEST_SET_REVIEW.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.Restaurant;
import ru.britezo.traktir.guest.database.entity.Review;
import ru.britezo.traktir.guest.view.dialogs.ReviewDialog;
import ru.britezo.traktir.guest.view.widgets.FlowLayout;

@EFragment(R.layout.fragment_restaurant)
@OptionsMenu(R.menu.restaurant)
public class RestaurantFragment extends TraktirFragment {

    /**
     * Request code given to the review dialog as its target request code; onActivityResult matches
     * on it to recognise the reply.
     */
    public static final int REQUEST_SET_REVIEW = 103;

    {
        // Runs before any saved state is restored, so a contentType restored in onCreate replaces
        // this value.
        contentType = CONTENT_TYPE_RESTAURANT;
    }

    /**
     * Read from the "restaurantId" argument during onCreate; if the argument is absent it stays 0,
     * and 0 is the id looked up.
     */
    @FragmentArg
    protected long restaurantId;

    @ViewById(R.id.title)
    protected TextView restaurantName;

    @ViewById(R.id.layout_cuisines)
    protected FlowLayout cuisinesLayout;

    @ViewById(R.id.restaurant_image)
    protected ImageView imageViewRestaurant;

    @ViewById(R.id.address)
    protected TextView addressTextView;

    @ViewById(R.id.description)
    protected TextView textViewDescription;

    /**
     * Loaded in initData and read by the menu and click handlers below.
     */
    private Restaurant restaurant;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @AfterViews
    protected void init() {
        initImageLoadPreferences();

        updateViews();
    }

    private void initImageLoadPreferences() {
        imageLoader = ImageLoader.getInstance();
        // The default restaurant image is shown both for an empty URL and for a failed load;
        // images are cached on disc only.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.img_restaurant_default)
                .showImageOnFail(R.drawable.img_restaurant_default)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * initData must run before updateContent, because updateContent reads the restaurant field it
     * fills.
     */
    private void updateViews() {
        initData();
        updateContent();
    }

    private void initData() {
        restaurant = dbHelper.getRestaurantById(restaurantId);
    }

    private void updateContent() {
        restaurantName.setText(restaurant.name);

        imageLoader.displayImage(restaurant.imageUrl, imageViewRestaurant, options);
        updateCuisinesLayout();

        addressTextView.setText(restaurant.address);
        textViewDescription.setText(restaurant.description);
    }

    private void updateCuisinesLayout() {
        // Cuisines are kept as one comma-separated string: "Italian,Thai" gives two tags. Parts
        // are not trimmed, so "Italian, Thai" gives a second tag " Thai". An empty or null string
        // hides the whole tag area.
        if (!TextUtils.isEmpty(restaurant.cuisines)) {
            String[] cuisines = restaurant.cuisines.split(",");
            // Clears old tags so that a second call does not add duplicates.
            cuisinesLayout.removeAllViews();

            for (String cuisine : cuisines) {
                TextView textViewCuisine = new TextView(getActivity());
                textViewCuisine.setText(cuisine);
                textViewCuisine.setTextColor(getResources().getColor(R.color.restaurant_cuisine_text_color));
                textViewCuisine.setBackgroundResource(R.drawable.bg_cuisines);

                // Each tag is sized to fit its text.
                LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                textViewCuisine.setLayoutParams(flp);

                cuisinesLayout.addView(textViewCuisine);
            }
        } else {
            cuisinesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getInstanceTitle() {
        return getString(R.string.about_restaurant);
    }

    @OptionsItem(R.id.action_review)
    public void setReview() {
        // The dialog is given the restaurant's existing review from the database and a title
        // string.
        ReviewDialog dialog =  ReviewDialog.newInstance(dbHelper.getRestaurantReview(restaurant),
                getString(R.string.set_review_restaurant));
        dialog.setTargetFragment(this, REQUEST_SET_REVIEW);
        // Shown through the activity's support fragment manager under the tag "ReviewDialog".
        dialog.show(getActivity().getSupportFragmentManager(), "ReviewDialog");
    }

    @OptionsItem(R.id.action_share)
    public void share() {
        Intent intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.setType("text/plain");

        // Joins each non-empty field as its own line, adding "\n" only when text is already
        // present, so there is no leading blank line. Example: name "Ivy", empty address and
        // cuisines, description "Cozy" gives "Ivy\nCozy".
        StringBuilder contentDescription = new StringBuilder();

        if (!TextUtils.isEmpty(restaurant.name)) {
            contentDescription.append(restaurant.name);
        }

        if (!TextUtils.isEmpty(restaurant.address)) {
            if (contentDescription.length() > 0) {
                contentDescription.append("\n");
            }
            contentDescription.append(getString(R.string.restaurant_address, restaurant.address));
        }

        if (!TextUtils.isEmpty(restaurant.cuisines)) {
            if (contentDescription.length() > 0) {
                contentDescription.append("\n");
            }
            contentDescription.append(getString(R.string.restaurant_cuisines, restaurant.cuisines));
        }

        if (!TextUtils.isEmpty(restaurant.description)) {
            if (contentDescription.length() > 0) {
                contentDescription.append("\n");
            }
            contentDescription.append(restaurant.description);
        }

        // The subject is the restaurant name prefixed with "#".
        intentShare.putExtra(Intent.EXTRA_SUBJECT, "#" + restaurant.name);
        intentShare.putExtra(Intent.EXTRA_TEXT, contentDescription.toString());

        startActivity(intentShare);
    }

    @Click({R.id.address})
    protected void onClick(View view) {
        switch (view.getId()) {
            case R.id.address:
                // geo:0,0?q= asks a maps app to search for the address text instead of going to a
                // coordinate. The address is encoded (spaces and commas aside), so a '#', '&' or
                // '?' in it stays part of the query.
                final String uri = "geo:0,0?q=" + Uri.encode(restaurant.address, " ,");
                Intent intentMap = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                // When no app can handle the geo intent, startActivity throws; any exception here
                // falls back to copying the address to the clipboard with a notice.
                try{
                    view.getContext().startActivity(intentMap);
                } catch(Exception e) {
                    AppManager.copyToClipboard(restaurant.address, getResources().getString(R.string.copied_to_clipboard));
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies for REQUEST_SET_REVIEW are stored, taking the Review from the
        // "review" extra; every other request code is ignored.
        switch (requestCode) {
            case REQUEST_SET_REVIEW:
                if (resultCode == Activity.RESULT_OK) {
                    dbHelper.setReview((Review) data.getSerializableExtra("review"));
                }
                break;
            default:
                break;
        }
    }
}
