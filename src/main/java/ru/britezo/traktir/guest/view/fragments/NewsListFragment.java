/*
 * Shows the stored news as a list backed by a database cursor, and loads more when the user
 * scrolls to the end. The scroll-end callback starts one background task at a time; it asks the
 * web service for up to 10 items keyed by the date of the last row, stores them through dbHelper,
 * and reloads the cursor if any arrived. Tapping a row passes its id and news type to a host that
 * implements Callback. A pending task is cancelled when the fragment is destroyed.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.AppManager;
import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.entity.DBEntity;
import ru.britezo.traktir.guest.helpers.EndlessScrollListener;
import ru.britezo.traktir.guest.network.soap.WebServiceCommunication;
import ru.britezo.traktir.guest.view.adapters.NewsCursorAdapter;

@EFragment(R.layout.list_news)
public class NewsListFragment extends TraktirFragment implements EndlessScrollListener.ScrollEndListener {

    @ViewById(R.id.listview_news)
    protected ListView listViewNews;

    @ViewById(R.id.empty_view)
    protected View emptyView;

    @Override
    protected String getInstanceTitle() {
        return getString(R.string.news);
    }

    private LoadNewsTask loadNewsTask;

    /**
     * Implemented by the host returned from getHostParent; if the host does not implement it, taps
     * do nothing.
     */
    public interface Callback {
        public void onOpenNews(long newsId, int newsType);
    }

    public NewsListFragment(){
        super();
        contentType = CONTENT_TYPE_NEWS;
    }

    @AfterViews
    protected void init() {
        initListView();
        updateListView();
    }

    private void initListView() {
        listViewNews.setEmptyView(emptyView);
        listViewNews.setOnScrollListener(new EndlessScrollListener(this));
    }


    /**
     * The first call creates the adapter and the click listener; later calls only swap in a fresh
     * cursor, and changeCursor closes the old one. The from columns map in order to the view ids,
     * so both image_url_mini and push_news_type are bound to R.id.image.
     */
    private void updateListView() {
        if (listViewNews.getAdapter() == null) {
            String[] from = {"title", "description", "image_url_mini", "push_news_type"};
            NewsCursorAdapter mAdapter = new NewsCursorAdapter(getActivity(), R.layout.list_item_news, getNewsCursor(),
                    from, new int[] { R.id.title, R.id.description, R.id.image, R.id.image });
            listViewNews.setAdapter(mAdapter);
            listViewNews.setVisibility(View.VISIBLE);
            listViewNews.setOnItemClickListener(onListItemClickListener);
        } else {
            ((NewsCursorAdapter) listViewNews.getAdapter()).changeCursor(getNewsCursor());
        }
    }

    private Cursor getNewsCursor(){
        return dbHelper.getNews();
    }

    private AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int location, long id) {
            // The item is the adapter's cursor already moved to the tapped row; id is that row's
            // id and is passed on as the newsId.
            Cursor cursor = ((Cursor) adapterView.getItemAtPosition(location));
            int newsType = cursor.getInt(cursor.getColumnIndex("push_news_type"));
            openNewsDetails(id, newsType);
        }
    };

    @Override
    public void onDestroyView() {
        // The adapter's cursor closes with the view; a new view gets a new adapter.
        ((NewsCursorAdapter) listViewNews.getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the worker thread, and AsyncTask does not call
        // onPostExecute after a cancel, so updateListView never runs on a destroyed view.
        if (loadNewsTask != null && loadNewsTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadNewsTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onScrollEndListener(int totalItemsCount) {
        // Scroll-end events that arrive while a task is still running are dropped, so only one
        // page request is in flight at a time.
        if (loadNewsTask == null || loadNewsTask.getStatus() == AsyncTask.Status.FINISHED) {
            CursorAdapter adapter = ((CursorAdapter) listViewNews.getAdapter());
            // The date in the last row of the list is used as the paging key for the next request.
            Cursor cursor = (Cursor) adapter.getItem(listViewNews.getCount() - 1);
            // date of the last loaded news, milliseconds to seconds
            long lastDate = cursor.getLong(cursor.getColumnIndex("date")) / 1000L;
            loadNewsTask = new LoadNewsTask(lastDate);
            loadNewsTask.execute();
        }
    }

    private void openNewsDetails(long newsId, int newsType) {
        Object activity = getHostParent();
        if (activity instanceof Callback) {
            ((Callback) activity).onOpenNews(newsId, newsType);
        }
    }

    private class LoadNewsTask extends AsyncTask<Void, Integer, Void> {

        private long lastNewsDate = 0;
        private boolean hasNews;

        public LoadNewsTask(long lastNewsDate) {
            this.lastNewsDate = lastNewsDate;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When offline nothing is fetched and hasNews stays false, so the list is not
            // refreshed.
            if (AppManager.isOnline()) {
                WebServiceCommunication service = new WebServiceCommunication();
                List<DBEntity> newsList = service.getNews(AppManager.getBrandName(), AppManager.getBrandPassword(),
                                        AppManager.getDeviceType(), 10, lastNewsDate);
                dbHelper.addNews(newsList);
                // hasNews is written on the worker thread and read in onPostExecute; AsyncTask
                // makes the background result visible to the UI thread.
                hasNews = newsList.size() > 0;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void v) {
            // Refreshing only when items arrived avoids requerying the cursor after an empty page.
            if (hasNews){
                updateListView();
            }
            super.onPostExecute(v);
        }
    }

}
