/*
 * Base fragment that stores the title, subtitle, icon and content type a host reads, and gives
 * subclasses a database helper. Each of title, subtitle and icon resolves in order: resource id,
 * then an explicit value, then a subclass hook. On every resume it asks the host, either the
 * parent fragment or the activity, to refresh its title when the host implements Callback.
 * dbHelper is assigned in onCreate, so subclasses can use it from then on.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;

import ru.britezo.traktir.guest.database.DBHelper;

@EFragment
public abstract class TraktirFragment extends Fragment {

    public static final String ARGS_HAS_BACK_STACK = "has_back_stack";

    /**
     * Codes naming the kind of screen a fragment shows; contentType keeps one of them across
     * recreation.
     */
    public static final int CONTENT_TYPE_RESTAURANTS = 0;
    public static final int CONTENT_TYPE_MENU = 1;
    public static final int CONTENT_TYPE_ORDER = 2;
    public static final int CONTENT_TYPE_PROFILE = 3;
    public static final int CONTENT_TYPE_ORDER_HISTORY = 4;
    public static final int CONTENT_TYPE_NEWS = 5;
    public static final int CONTENT_TYPE_FAVORITES = 6;
    public static final int CONTENT_TYPE_RESTAURANT = 7;

    public static final int CONTENT_TYPE_PRODUCT = 10;

    public static final int CONTENT_TYPE_QUIT = -1;
    public static final int CONTENT_TYPE_OTHER = 100;
    public static final int CONTENT_TYPE_ABOUT = 15;
    public static final int CONTENT_TYPE_ORDER_HISTORY_DETAIL = 31;
    public static final int CONTENT_TYPE_NEWS_DETAILS = 41;

    @InstanceState
    protected int contentType = CONTENT_TYPE_OTHER;

    @FragmentArg
    protected int iconRes = 0;

    @FragmentArg
    protected String title = "";

    @FragmentArg
    protected int titleRes = 0;

    @FragmentArg
    protected String subTitle = "";

    @FragmentArg
    protected int subTitleRes = 0;

    /**
     * Null until onCreate has run.
     */
    protected DBHelper dbHelper;

    public interface Callback {
        boolean updateTitleRequest(TraktirFragment fragment);
    }

    /**
     * Returns false when the host does not implement Callback.
     */
    protected boolean updateTitleRequest() {
        boolean titleUpdated = false;
        Object parent = getHostParent();
        if (parent instanceof Callback) {
            titleUpdated = ((Callback) parent).updateTitleRequest(this);
        }
        return titleUpdated;
    }

    /**
     * A parent fragment takes priority over the activity; the result is null when neither is
     * present.
     */
    protected Object getHostParent() {
        Object hostParent = null;
        if (getParentFragment() != null) {
            hostParent = getParentFragment();
        } else if (getActivity() != null) {
            hostParent = getActivity();
        }
        return hostParent;
    }

    public final String getTitle() {
        // Example: titleRes 0 and title "" fall through to getInstanceTitle, which
        // RestaurantFragment overrides to return its about_restaurant string.
        return titleRes != 0 ? getString(titleRes) : !TextUtils.isEmpty(title) ? title : getInstanceTitle();
    }

    protected String getInstanceTitle() {
        return "";
    }

    public final String getSubtitle() {
        return subTitleRes != 0 ? getString(subTitleRes) : !TextUtils.isEmpty(subTitle) ? subTitle : getInstanceSubTitle();
    }

    protected String getInstanceSubTitle() {
        return "";
    }

    public final int getIcon() {
        // An iconRes of 0 means none was given, so the subclass hook decides.
        return iconRes != 0 ? iconRes : getInstanceIcon();
    }

    protected int getInstanceIcon() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the title each time the fragment returns to the foreground.
        updateTitleRequest();
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public int getContentType() {
        return contentType;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDataBaseHelper();
    }

    private void initDataBaseHelper() {
        // Needs the activity, so it only works once the fragment is attached.
        dbHelper = DBHelper.get(getActivity());
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean hasBackStack() {
        // True only when the argument is present and set to true.
        return getArguments() != null && getArguments().containsKey(ARGS_HAS_BACK_STACK)
                && getArguments().getBoolean(ARGS_HAS_BACK_STACK);
    }

}
