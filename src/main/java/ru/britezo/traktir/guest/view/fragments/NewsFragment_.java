/*
 * NewsFragment_ is the concrete news fragment that actually gets instantiated. FragmentBuilder_
 * writes arguments into a Bundle. In onCreate, init_ copies those arguments into the inherited
 * fields, turns on the options menu and restores contentType. onCreateView inflates fragment_news.
 * onViewCreated then fires the notifier, whose callback onViewChanged binds the view fields and
 * calls init to load content. The share menu item is routed to share(), and contentType is saved
 * with the instance state.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.britezo.traktir.guest.R;

public final class NewsFragment_
    extends NewsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by the builder, which writes them, and injectFragmentArguments_, which
     * reads them; a key changed on only one side is silently lost.
     */
    public final static String TITLE_ARG = "title";
    public final static String SUB_TITLE_ARG = "subTitle";
    public final static String SUB_TITLE_RES_ARG = "subTitleRes";
    public final static String ICON_RES_ARG = "iconRes";
    public final static String TITLE_RES_ARG = "titleRes";
    public static final String NEWS_TYPE_ARG = "newsType";
    public static final String NEWS_ID_ARG = "newsId";

    /**
     * Collects the listener registered in init_, so that notifyViewChanged reaches this fragment's
     * onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This instance's notifier is swapped in so that the registration inside init_ lands on
        // it, and the previous notifier is put back afterwards. init_ runs before super.onCreate,
        // so the arguments are already in the fields during the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView and after onDestroyView there is no layout, so lookups return null
        // instead of reaching a stale view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used if it supplies one; otherwise fragment_news is inflated
        // without being attached, since the container attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_news, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super.onDestroyView, so findViewById returns null from this point on.
        contentView_ = null;
        super.onDestroyView();
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        setHasOptionsMenu(true);
        // Runs after argument injection; a saved contentType replaces the value set in the
        // constructor.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires once the view exists; onViewChanged then binds the fields and runs init, so
        // content reloads each time the view is recreated.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static NewsFragment_.FragmentBuilder_ builder() {
        return new NewsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These lookups go through contentView_; a field becomes null if its id is missing from
        // the inflated layout.
        titleView = ((TextView) hasViews.findViewById(R.id.title));
        descriptionView = ((TextView) hasViews.findViewById(R.id.description));
        moreInfo = ((TextView) hasViews.findViewById(R.id.more_info));
        imageViewNews = ((ImageView) hasViews.findViewById(R.id.news_image));
        init();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // Missing arguments or keys leave the fields unchanged, so newsType and newsId stay 0
        // unless the builder set them.
        if (args!= null) {
            if (args.containsKey(TITLE_ARG)) {
                title= args.getString(TITLE_ARG);
            }
            if (args.containsKey(SUB_TITLE_ARG)) {
                subTitle= args.getString(SUB_TITLE_ARG);
            }
            if (args.containsKey(SUB_TITLE_RES_ARG)) {
                subTitleRes= args.getInt(SUB_TITLE_RES_ARG);
            }
            if (args.containsKey(ICON_RES_ARG)) {
                iconRes= args.getInt(ICON_RES_ARG);
            }
            if (args.containsKey(TITLE_RES_ARG)) {
                titleRes= args.getInt(TITLE_RES_ARG);
            }
            if (args.containsKey(NEWS_TYPE_ARG)) {
                newsType= args.getInt(NEWS_TYPE_ARG);
            }
            if (args.containsKey(NEWS_ID_ARG)) {
                newsId= args.getLong(NEWS_ID_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The news menu supplies the action_share item that onOptionsItemSelected handles.
        menuInflater.inflate(R.menu.news, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true consumes the share item; every other item goes to the parent.
        if (item.getItemId() == R.id.action_share) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("contentType", contentType);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // getInt returns 0 if the key is absent from a non-null bundle.
            contentType = savedInstanceState.getInt("contentType");
        }
    }

    /**
     * Typical use is builder().newsType(t).newsId(id).build(). Each setter writes into the shared
     * args bundle and returns the builder so calls can be chained, and build attaches that bundle
     * to a new NewsFragment_.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<NewsFragment_.FragmentBuilder_, NewsFragment>
    {


        @Override
        public NewsFragment build() {
            NewsFragment_ fragment_ = new NewsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public NewsFragment_.FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public NewsFragment_.FragmentBuilder_ subTitle(String subTitle) {
            args.putString(SUB_TITLE_ARG, subTitle);
            return this;
        }

        public NewsFragment_.FragmentBuilder_ subTitleRes(int subTitleRes) {
            args.putInt(SUB_TITLE_RES_ARG, subTitleRes);
            return this;
        }

        public NewsFragment_.FragmentBuilder_ iconRes(int iconRes) {
            args.putInt(ICON_RES_ARG, iconRes);
            return this;
        }

        public NewsFragment_.FragmentBuilder_ titleRes(int titleRes) {
            args.putInt(TITLE_RES_ARG, titleRes);
            return this;
        }

        public NewsFragment_.FragmentBuilder_ newsType(int newsType) {
            args.putInt(NEWS_TYPE_ARG, newsType);
            return this;
        }

        public NewsFragment_.FragmentBuilder_ newsId(long newsId) {
            args.putLong(NEWS_ID_ARG, newsId);
            return this;
        }

    }

}
