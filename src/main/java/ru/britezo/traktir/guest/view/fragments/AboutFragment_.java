/*
 * Subclass of AboutFragment that performs the view binding, click wiring, argument injection and
 * state saving its annotations ask for. onCreate registers this fragment on its own
 * OnViewChangedNotifier, copies arguments and restores contentType, all before the base onCreate
 * runs. onCreateView keeps the root view so findViewById can search it. onViewCreated then fires
 * the notifier, whose onViewChanged call assigns the view fields, attaches the click listeners and
 * finally calls init. FragmentBuilder_ packs title, subtitle and icon values into the arguments
 * that injectFragmentArguments_ reads back.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;

public final class AboutFragment_
        extends AboutFragment
        implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys shared by FragmentBuilder_, which writes them, and injectFragmentArguments_,
     * which reads them. Changing one side alone silently drops the value.
     */
    public final static String SUB_TITLE_RES_ARG = "subTitleRes";

    public final static String TITLE_RES_ARG = "titleRes";

    public final static String SUB_TITLE_ARG = "subTitle";

    public final static String TITLE_ARG = "title";

    public final static String ICON_RES_ARG = "iconRes";

    private View contentView_;

    /**
     * Per-instance notifier, so view-change callbacks registered during init_ reach only this
     * fragment.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's one while init_ runs, so
        // registerOnViewChangedListener attaches here. The previous notifier is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView or after onDestroyView, when no root view is held.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A root view from the base class takes precedence; fragment_about is inflated only when
        // that returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_about, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // The reference is dropped so the destroyed view hierarchy is not kept alive while the
        // fragment itself survives.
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
        // Notifying after the base call means bindings and init run once the view exists, and
        // again each time a new view is created.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static AboutFragment_.FragmentBuilder_ builder() {
        return new AboutFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the id is absent from the layout; a cast fails only if the
        // id belongs to a different widget type.
        checkBoxLocalServer = ((CheckBox) hasViews.findViewById(R.id.check_local_server));
        bidForApp = ((TextView) hasViews.findViewById(R.id.bid_for_application));
        editTextServer = ((EditText) hasViews.findViewById(R.id.server));
        serverLayout = hasViews.findViewById(R.id.server_container);
        editTextBrandName = ((EditText) hasViews.findViewById(R.id.brand_login));
        dataLayout = hasViews.findViewById(R.id.data_container);
        editTextBrandPassword = ((EditText) hasViews.findViewById(R.id.brand_password));
        {
            // Listeners are attached only when the view exists, so a layout without the control
            // leaves the click method unreachable.
            View view = hasViews.findViewById(R.id.check_local_server);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        toggleCheckBoxLocalServer();
                    }

                });
            }
        }
        {
            View view = hasViews.findViewById(R.id.confirm);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {


                    public void onClick(View view) {
                        confirm();
                    }

                });
            }
        }
        // init runs last, after every field and listener is in place, since it reads the checkbox
        // and fills the text fields.
        init();
    }

    private void injectFragmentArguments_() {
        // Only keys present in the arguments overwrite the fields; absent keys keep their current
        // values, and null arguments change nothing.
        Bundle args = getArguments();
        if (args!= null) {
            if (args.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes = args.getInt(SUB_TITLE_RES_ARG);
            }
            if (args.containsKey(TITLE_RES_ARG)) {
                titleRes = args.getInt(TITLE_RES_ARG);
            }
            if (args.containsKey(SUB_TITLE_ARG)) {
                subTitle = args.getString(SUB_TITLE_ARG);
            }
            if (args.containsKey(TITLE_ARG)) {
                title = args.getString(TITLE_ARG);
            }
            if (args.containsKey(ICON_RES_ARG)) {
                iconRes = args.getInt(ICON_RES_ARG);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // contentType is read back by restoreSavedInstanceState_ during onCreate. When no bundle
        // is given, the value set by the constructor stays.
        bundle_.putInt("contentType", contentType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            contentType = savedInstanceState.getInt("contentType");
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<AboutFragment_.FragmentBuilder_, AboutFragment>
    {


        @Override
        public AboutFragment build() {
            // Each build creates a new instance carrying the builder's argument bundle. The
            // setters return the builder for chaining, e.g. builder().titleRes(id).build().
            AboutFragment_ fragment_ = new AboutFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public AboutFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

        public AboutFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public AboutFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

        public AboutFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public AboutFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

    }

}
