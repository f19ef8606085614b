/*
 * Shows one menu product, loaded from the database by the restaurant and product ids passed as
 * fragment arguments, and lets the guest preview its image, share it, review it, mark it as a
 * favorite and add it to the open order. Once the views are bound, init builds the image options
 * and calls updateViews, which loads the product and then fills the text, price, image, order
 * button and filter tags from it. Ordering is a chain of activity results: a units-group product
 * first opens UnitsGroupActivity, whose result opens SpecificitiesActivity, and only that result
 * adds the item to the open order. The product field is shared by every handler and is set only by
 * initData.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.ItemSpecificity;
import ru.britezo.traktir.guest.database.entity.Product;
import ru.britezo.traktir.guest.database.entity.ProductFilter;
import ru.britezo.traktir.guest.database.entity.Review;
import ru.britezo.traktir.guest.helpers.Utils;
import ru.britezo.traktir.guest.view.ImagePreviewActivity;
import ru.britezo.traktir.guest.view.SpecificitiesActivity;
import ru.britezo.traktir.guest.view.UnitsGroupActivity;
import ru.britezo.traktir.guest.view.dialogs.ReviewDialog;
import ru.britezo.traktir.guest.view.widgets.FlowLayout;

@EFragment(
        R.layout.fragment_product
)
@OptionsMenu(R.menu.product)
public class ProductFragment extends TraktirFragment implements View.OnClickListener {

    /**
     * Request code for SpecificitiesActivity; both ordering paths end here, and its result adds
     * the item to the open order.
     */
    private static final int REQUEST_SET_SPECIFICITIES = 205;
    /**
     * Null until initData runs from init, so share, onClick, setReview and getInstanceTitle rely
     * on the views having been bound first.
     */
    private Product product;

    /**
     * Used to load the product and to check review availability, while the order, favorite and
     * share calls use AppManager.getRestId() instead.
     */
    @FragmentArg
    long restaurantId;

    @FragmentArg
    long productId;

    @ViewById(R.id.product_description)
    TextView textViewDescription;

    @ViewById(R.id.product_name)
    TextView textViewName;

    @ViewById(R.id.product_price)
    TextView textViewPrice;

    @ViewById(R.id.product_image)
    ImageView imageViewProduct;

    @ViewById(R.id.toggle_favorite_product)
    ImageView toggleFavorite;

    @ViewById(R.id.to_order)
    Button buttonOrder;

    @ViewById(R.id.filters_layout)
    FlowLayout filtersLayout;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Request code for the units-group step; its result does not order anything and only launches
     * SpecificitiesActivity for the chosen unit.
     */
    private static final int REQUEST_SET_UNITS_GROUP = 210;
    /**
     * Passed to ReviewDialog as the target request code, so the dialog's answer arrives in
     * onActivityResult.
     */
    private static final int REQUEST_SET_REVIEW = 103;


    /**
     * Marks this fragment's content type; the subclass saves and restores the value with the
     * instance state.
     */
    public ProductFragment() {
        super();
        contentType = CONTENT_TYPE_PRODUCT;
    }

    @AfterViews
    void init() {
        // The options must be built before updateViews, because updateContent passes them to
        // displayImage.
        initImageLoadPreferences();
        updateViews();
    }

    private void initImageLoadPreferences() {
        imageLoader = ImageLoader.getInstance();
        // Disc caching keeps downloaded images on storage, so reopening a product can reuse its
        // image.
        options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .build();
        // square image: height equals the screen width
        imageViewProduct.getLayoutParams().height = Utils.getScreenSize(getActivity()).x;

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The review action is shown only when isReviewAvailable returns true.
        menu.findItem(R.id.action_review).setVisible(isReviewAvailable());
    }

    private boolean isReviewAvailable() {
        // A review is allowed in demo mode, or when the open order for this restaurant and
        // delivery mode reports a connected state.
        if(AppManager.isDemo() ||
                dbHelper.getOpenedOrder(restaurantId, AppManager.isDelivery()).isConnected())
            return true;

        return false;
    }

    @OptionsItem(R.id.action_share)
    public void share() {
        // The subject is "name@restaurant"; the text is the name, price and currency on one line,
        // then the description.
        Intent intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.setType("text/plain");

        StringBuilder contentDescription = new StringBuilder();
        if(!TextUtils.isEmpty(product.name)) {
            contentDescription
                    .append(product.name)
                    .append(" ")
                    .append(AppManager.floatFormatting(product.price))
                    .append(" ")
                    .append(AppManager.getCurrency());
        }
        if(!TextUtils.isEmpty(product.description)) {
            // The newline is added only if the name line was written, so a description without a
            // name has no leading blank line.
            if(contentDescription.length() > 0) {
                contentDescription.append("\n");
            }
            contentDescription.append(product.description);
        }

        String restaurantName = dbHelper.getRestaurantById(AppManager.getRestId()).name;
        intentShare.putExtra(Intent.EXTRA_SUBJECT, product.name +"@"+restaurantName);
        intentShare.putExtra(Intent.EXTRA_TEXT, contentDescription.toString());
        startActivity(intentShare);
    }

    @OptionsItem(R.id.action_review)
    public void setReview() {

        // The dialog is filled with the product's stored review, and its result comes back through
        // the target fragment.
        ReviewDialog dialog =
                ReviewDialog.newInstance(dbHelper.getProductReview(product), getString(R.string.set_review_product));
        dialog.setTargetFragment(this, REQUEST_SET_REVIEW);
        dialog.show(getActivity().getSupportFragmentManager(), "ReviewDialog");
    }

    @Click({R.id.to_order, R.id.toggle_favorite_product, R.id.product_image})
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.product_image:
                // Opens the preview only when the product has a non-empty image URL.
                if(!TextUtils.isEmpty(product.imageUrl)) {
                    Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                    intent.putExtra("image_url", product.imageUrl);
                    intent.putExtra("title", product.name);
                    startActivity(intent);
                }
                break;

            case R.id.to_order:
                // When the open order is at the precheck status, nothing can be added, so a toast
                // is shown and the click ends.
                if(dbHelper.getOpenedOrder(AppManager.getRestId(), AppManager.isDelivery()).status == DBHelper.ORDER_STATUS_PRECHECK) {
                    Toast.makeText(getActivity(), R.string.error_order_status_prior_check, Toast.LENGTH_LONG).show();
                    return;
                }

                // Units-group products go through UnitsGroupActivity first; other products go
                // straight to SpecificitiesActivity.
                if(product.isUnitsGroup) {
                    Intent intentSetGroups = new Intent(getActivity(), UnitsGroupActivity.class);
                    intentSetGroups.putExtra("product_id", product.productId);
                    intentSetGroups.putExtra("restaurant_id", product.restId);
                    startActivityForResult(intentSetGroups, REQUEST_SET_UNITS_GROUP);
                } else {
                    Intent intent = new Intent(getActivity(), SpecificitiesActivity.class);
                    intent.putExtra("product_id", product.productId);
                    intent.putExtra("restaurant_id", product.restId);
                    startActivityForResult(intent, REQUEST_SET_SPECIFICITIES);
                }
                break;
            case R.id.toggle_favorite_product:
                // Flips the selected state, stores it as the favorite flag and shows a toast only
                // when the product becomes a favorite.
                v.setSelected(!v.isSelected());
                dbHelper.setProductFavorite(product.productId, AppManager.getRestId(), v.isSelected());
                if(v.isSelected()) {
                    Toast.makeText(getActivity(), R.string.product_favorite, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_SET_SPECIFICITIES:
                if(resultCode == Activity.RESULT_OK) {

                    // Stays null when the result has no "specificities" key, so addOrder then
                    // receives null rather than an empty list.
                    List<ItemSpecificity> specificities = null;
                    Bundle extras = data.getExtras();

                    if(extras.containsKey("specificities")) {
                        specificities = new ArrayList<>();
                        List<String> specCodes = extras.getStringArrayList("specificities");
                        List<Integer> specCounts = extras.getIntegerArrayList("specificities_counts");
                        // Codes are matched to counts by position: codes [A, B] with counts [2, 1]
                        // give A with count 2 and B with count 1.
                        for(String specCode : specCodes) {
                            ItemSpecificity itemSpecificity = new ItemSpecificity();
                            itemSpecificity.foCode = specCode;
                            itemSpecificity.count = specCounts.get(specCodes.indexOf(specCode));
                            specificities.add(itemSpecificity);
                        }
                    }
                    // The product is read again from the ids in the result, which after the
                    // units-group step name the chosen unit rather than this fragment's product.
                    Product prodToOrder = dbHelper.getProduct(extras.getLong("product_id"),
                            extras.getLong("restaurant_id"));

                    long currentOrder = dbHelper.getOpenedOrderId(AppManager.getRestId(), AppManager.isDelivery());
                    // The quantity added is the product's multiplicity.
                    dbHelper.addOrder(prodToOrder, currentOrder, prodToOrder.multiplicity, specificities);

                    Toast.makeText(getActivity(), R.string.added_to_order, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_SET_UNITS_GROUP:
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = data.getExtras();
                    Intent intent = new Intent(getActivity(), SpecificitiesActivity.class);
                    // The unit product picked in the units-group step replaces the product id for
                    // the specificities step.
                    intent.putExtra("product_id", extras.getLong("unit_product_id"));
                    intent.putExtra("restaurant_id", extras.getLong("restaurant_id"));
                    startActivityForResult(intent, REQUEST_SET_SPECIFICITIES);
                }
                break;
            case REQUEST_SET_REVIEW:
                if(resultCode == Activity.RESULT_OK) {
                    // The review returned by the dialog is saved to the database.
                    dbHelper.setReview((Review) data.getSerializableExtra("review"));
                }
        }
    }


    /**
     * The order matters: initData must set product before updateContent and updateProductFilters
     * read it.
     */
    private void updateViews() {
        initData();
        updateContent();
        updateProductFilters();
    }

    private void updateProductFilters() {

        filtersLayout.removeAllViews();//обнуляем предыдущие
        // Only the product's own filter references are looked up, and the tag area is hidden when
        // none are found.
        List<ProductFilter> filters = dbHelper.getProductFilters(product.filters);
        if(filters.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            for (ProductFilter filter : filters) {
                // Each filter becomes its own inflated TextView added to the FlowLayout.
                TextView filterView = (TextView)inflater.inflate(R.layout.product_filter, null);
                filterView.setText(filter.name);
                filtersLayout.addView(filterView);
            }
            filtersLayout.setVisibility(View.VISIBLE);
        } else {
            filtersLayout.setVisibility(View.GONE);
        }
    }

    private void initData() {
        product = dbHelper.getProduct(productId, restaurantId);
    }

    private void updateContent() {
        // The image view is hidden when loading fails or is cancelled; start and completion need
        // no action.
        imageLoader.displayImage(product.imageUrl, imageViewProduct, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) { }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                imageViewProduct.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) { }

            @Override
            public void onLoadingCancelled(String s, View view) {
                imageViewProduct.setVisibility(View.GONE);
            }
        });
        textViewName.setText(product.name);
        // The price is shown only when it is positive; INVISIBLE keeps its space in the layout,
        // unlike GONE.
        if(product.price > 0) {
            textViewPrice.setText(AppManager.floatFormatting(product.price) + " " + AppManager.getCurrency());
            textViewPrice.setVisibility(View.VISIBLE);
        } else {
            textViewPrice.setVisibility(View.INVISIBLE);
        }


        textViewDescription.setText(product.description);
        toggleFavorite.setSelected(product.isFavorite);

        // The order button appears only for products on sale and otherwise keeps its space while
        // invisible.
        if(product.isOnSale()) {
            buttonOrder.setVisibility(View.VISIBLE);
        } else {
            buttonOrder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the loaded product's name, so it is valid only after initData has run.
     */
    @Override
    protected String getInstanceTitle() {
        return product.name;
    }
}
