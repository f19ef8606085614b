/*
 * Subclass that binds ProfileFragment to its layout and views. onCreate registers it for
 * view-change callbacks, copies fragment arguments into the inherited title and icon fields, and
 * restores saved state before the parent's onCreate runs. onCreateView inflates activity_profile
 * when the parent supplies no view. onViewCreated then triggers onViewChanged, which fills every
 * view field and attaches the click handlers. FragmentBuilder_ gathers arguments in a Bundle and
 * hands them to a new instance.
 */
package ru.britezo.traktir.guest.view.fragments.profile;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.view.widgets.BlurImageView;

public final class ProfileFragment_
    extends ProfileFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys; injectFragmentArguments_ and the builder use the same strings as literals.
     */
    public static final String ICON_RES_ARG = "iconRes";
    public static final String SUB_TITLE_ARG = "subTitle";
    public static final String SUB_TITLE_RES_ARG = "subTitleRes";
    public static final String TITLE_ARG = "title";
    public static final String TITLE_RES_ARG = "titleRes";
    /**
     * Root view; it is null before onCreateView and after onDestroyView, and findViewById returns
     * null in those windows.
     */
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this fragment's notifier so the registration in init_ lands on
        // onViewChangedNotifier_, then puts the previous one back. init_ runs before the parent's
        // onCreate so restored URIs and arguments are already in the fields.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false in the fallback inflate because the fragment manager attaches the
        // returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.activity_profile, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged(this) only after the view exists, so its lookups go through
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfileFragment_.FragmentBuilder_ builder() {
        return new ProfileFragment_.FragmentBuilder_();
    }

    /**
     * Each field is looked up again in the current view, so an id missing from the layout leaves
     * that field null. Click listeners are attached only to views that are found; the card
     * listeners call onClick, which compares against the fields just assigned.
     */
    public void onViewChanged(HasViews hasViews) {
        blurPhoto = ((BlurImageView) hasViews.findViewById(R.id.blur_photo));
        phonesLayout = ((LinearLayout) hasViews.findViewById(R.id.phones_container));
        bonuses = ((TextView) hasViews.findViewById(R.id.decsription_bonuses));
        cardBackView = ((View) hasViews.findViewById(R.id.back_layout));
        discount = ((TextView) hasViews.findViewById(R.id.description_discount));
        cardFrontView = ((ImageView) hasViews.findViewById(R.id.front_layout));
        cardLayout = ((View) hasViews.findViewById(R.id.card));
        code = ((TextView) hasViews.findViewById(R.id.code));
        email = ((TextView) hasViews.findViewById(R.id.email));
        cardBackImageView = ((ImageView) hasViews.findViewById(R.id.back_image));
        addressLayout = ((LinearLayout) hasViews.findViewById(R.id.address_container));
        bonusSum = ((TextView) hasViews.findViewById(R.id.bonus_sum));
        {
            View view = hasViews.findViewById(R.id.add_address);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ProfileFragment_.this.onClickAddContactData(view);
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.add_phone);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ProfileFragment_.this.onClickAddContactData(view);
                    }

                }
                );
            }
        }
        if (cardFrontView!= null) {
            cardFrontView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.onClick(view);
                }

            }
            );
        }
        if (cardBackView!= null) {
            cardBackView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ProfileFragment_.this.onClick(view);
                }

            }
            );
        }
    }

    /**
     * Only keys present in the arguments overwrite the inherited fields; absent keys leave their
     * defaults.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey("subTitleRes")) {
                super.subTitleRes = args_.getInt("subTitleRes");
            }
            if (args_.containsKey("iconRes")) {
                super.iconRes = args_.getInt("iconRes");
            }
            if (args_.containsKey("subTitle")) {
                super.subTitle = args_.getString("subTitle");
            }
            if (args_.containsKey("titleRes")) {
                super.titleRes = args_.getInt("titleRes");
            }
            if (args_.containsKey("title")) {
                super.title = args_.getString("title");
            }
        }
    }

    /**
     * Keys must match restoreSavedInstanceState_; contentType belongs to the parent state and is
     * carried with the URIs.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        bundle_.putInt("contentType", super.contentType);
        bundle_.putParcelable("tempPhotoUri", super.tempPhotoUri);
        bundle_.putParcelable("photoUri", super.photoUri);
    }

    /**
     * A null bundle on first creation leaves photoUri null, so initData then loads it from the
     * database.
     */
    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            super.contentType = savedInstanceState.getInt("contentType");
            super.tempPhotoUri = (Uri) savedInstanceState.getParcelable("tempPhotoUri");
            super.photoUri = (Uri) savedInstanceState.getParcelable("photoUri");
        }
    }

    /**
     * Each setter stores one argument in the inherited args Bundle and returns this for chaining.
     * build hands that same Bundle to a new fragment each time it is called.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<ProfileFragment_.FragmentBuilder_, ProfileFragment>
    {


        @Override
        public ProfileFragment build() {
            ProfileFragment_ fragment_ = new ProfileFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public ProfileFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt("subTitleRes", subTitleRes);
            return this;
        }

        public ProfileFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt("iconRes", iconRes);
            return this;
        }

        public ProfileFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString("subTitle", subTitle);
            return this;
        }

        public ProfileFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt("titleRes", titleRes);
            return this;
        }

        public ProfileFragment_.FragmentBuilder_ title(String title) {
            args.putString("title", title);
            return this;
        }

    }

}
