/*
 * Subclass of ProfileHeaderFragment that carries out the view binding, argument injection and
 * state saving the base class declares through annotations. In onCreate it applies the arguments
 * and saved state, and onCreateView inflates the header layout. onViewCreated then fires the
 * view-changed notification, which finds the three views, attaches the photo click and name focus
 * listeners and runs init. findViewById answers from the inflated view only between onCreateView
 * and onDestroyView. FragmentBuilder_ collects arguments into a bundle and creates this subclass
 * with them.
 */
package ru.britezo.traktir.guest.view.fragments.profile;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;

public final class ProfileHeaderFragment_
    extends ProfileHeaderFragment
    implements HasViews, OnViewChangedListener
{
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bundle keys shared by the builder, which writes them, and injectFragmentArguments_, which
     * reads them.
     */
    public final static String IS_PROFILE_EDITABLE_ARG = "isProfileEditable";
    public final static String SUB_TITLE_RES_ARG = "subTitleRes";
    public final static String TITLE_ARG = "title";
    public final static String TITLE_RES_ARG = "titleRes";
    public final static String SUB_TITLE_ARG = "subTitle";
    public final static String ICON_RES_ARG = "iconRes";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is installed around init_ so the listener registered inside it
        // attaches here. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // The view is null before onCreateView and after onDestroyView, so lookups then return
        // null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // When the superclass supplies no view, the header layout is inflated as a fallback
        // without attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_profile_header, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared so the destroyed view hierarchy is not held while the fragment object lives on.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        // Arguments and saved state are applied before super.onCreate, so the fields already hold
        // them when later lifecycle code runs.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which binds the views and calls init; this happens before
        // onStart, where the views are first filled.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ProfileHeaderFragment_.FragmentBuilder_ builder() {
        return new ProfileHeaderFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        name = ((EditText) hasViews.findViewById(R.id.name));
        photo = ((ImageView) hasViews.findViewById(R.id.photo));
        bill = ((TextView) hasViews.findViewById(R.id.bill));
        // Listeners are attached only to views actually found in the layout.
        if (photo!= null) {
            photo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ProfileHeaderFragment_.this.onClick();
                }

            }
            );
        }
        if (name!= null) {
            name.setOnFocusChangeListener(new View.OnFocusChangeListener() {


                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    ProfileHeaderFragment_.this.focusChangedOnName(view, hasFocus);
                }

            }
            );
        }
        // Called last so setEditable sees both the bound views and the injected isProfileEditable.
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Only keys that are present overwrite fields, so without an isProfileEditable key the
        // field keeps its default of true.
        if (args_!= null) {
            if (args_.containsKey(ICON_RES_ARG)) {
                iconRes = args_.getInt(ICON_RES_ARG);
            }
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(SUB_TITLE_ARG)) {
                subTitle = args_.getString(SUB_TITLE_ARG);
            }
            if (args_.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes = args_.getInt(SUB_TITLE_RES_ARG);
            }
            if (args_.containsKey(TITLE_RES_ARG)) {
                titleRes = args_.getInt(TITLE_RES_ARG);
            }
            if (args_.containsKey(IS_PROFILE_EDITABLE_ARG)) {
                isProfileEditable = args_.getBoolean(IS_PROFILE_EDITABLE_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        bundle_.putInt("contentType", contentType);
        // photoUri is saved so a photo set through setPhoto survives recreation; initClient then
        // keeps it instead of the database path.
        bundle_.putParcelable("photoUri", photoUri);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // Runs from onCreate. A bundle without these keys yields 0 and null.
            contentType = savedInstanceState.getInt("contentType");
            photoUri = savedInstanceState.getParcelable("photoUri");
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ProfileHeaderFragment_.FragmentBuilder_, ProfileHeaderFragment>
    {


        /**
         * Example: builder().isProfileEditable(false).build() returns a ProfileHeaderFragment_
         * whose arguments carry false. onCreate injects that value and init applies it by
         * disabling the name field and photo taps.
         */
        @Override
        public ProfileHeaderFragment build() {
            ProfileHeaderFragment_ fragment_ = new ProfileHeaderFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Each setter stores one argument and returns the builder for chaining.
         */
        public ProfileHeaderFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

        public ProfileHeaderFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public ProfileHeaderFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

        public ProfileHeaderFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

        public ProfileHeaderFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public ProfileHeaderFragment_.FragmentBuilder_ isProfileEditable(boolean isProfileEditable) {
            args.putBoolean(IS_PROFILE_EDITABLE_ARG, isProfileEditable);
            return this;
        }

    }

}
