/*
 * Shows one news item or private message, picked by the newsType and newsId arguments. After the
 * views are bound, init sets up the image loader and its click handler, then updateContent reads
 * the record from dbHelper into the news field and fills in the title, description, link and
 * image. The share action and the image click both read that same news field later, so they rely
 * on updateContent having loaded a record first. The loading listener decides whether the image
 * view is shown.
 */
package ru.britezo.traktir.guest.view.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.News;
import ru.britezo.traktir.guest.view.ImagePreviewActivity;

@EFragment(R.layout.fragment_news)
@OptionsMenu(R.menu.news)
public class NewsFragment extends TraktirFragment {

    @ViewById(R.id.description)
    protected TextView descriptionView;

    @ViewById(R.id.title)
    protected TextView titleView;

    @ViewById(R.id.more_info)
    protected TextView moreInfo;

    @ViewById(R.id.news_image)
    protected ImageView imageViewNews;

    /**
     * Compared against DBHelper.NEWS_TYPE_PUBLIC and DBHelper.NEWS_TYPE_PRIVATE to choose which
     * loader fills the views.
     */
    @FragmentArg
    protected int newsType;

    @FragmentArg
    protected long newsId;

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    /**
     * Set by loadPublicNews or loadPrivateNews; share() and the image click listener read it
     * without checking it again.
     */
    private News news;

    /**
     * The image view stays hidden while a load is running and after a failed or cancelled load;
     * only a completed bitmap makes it visible.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            view.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
            view.setVisibility(View.GONE);
        }
    };

    /**
     * initImageLoadPreferences must run first, because setImage(String) needs imageLoader and
     * options to be set.
     */
    @AfterViews
    protected void init() {
        initImageLoadPreferences();
        updateContent();
    }

    private void updateContent() {
        // A newsType that matches neither constant loads nothing, so news stays null and the views
        // keep their inflated content.
        switch (newsType){
            case DBHelper.NEWS_TYPE_PUBLIC:
                loadPublicNews();
                break;
            case DBHelper.NEWS_TYPE_PRIVATE:
                loadPrivateNews();
                break;
        }
    }

    private void loadPrivateNews(){
        // Messages use a fixed title string and icon; the empty string passed to setMoreInfo hides
        // the link row.
        news = dbHelper.getMessageAsNewsById(newsId, null);
        titleView.setText(getString(R.string.private_message));
        descriptionView.setText(news.description);
        setMoreInfo("");
        setImage(R.drawable.ic_message);
    }

    private void loadPublicNews(){
        news = dbHelper.getNewsById(newsId, null);
        titleView.setText(news.title);
        descriptionView.setText(news.description);
        setMoreInfo(news.url);
        setImage(news.imageUrl);
    }

    /**
     * Overload used for messages: the drawable is drawn unscaled in the center, on the
     * private-message background color.
     */
    private void setImage(int drawableResource){
        imageViewNews.setImageDrawable(getResources().getDrawable(drawableResource));
        imageViewNews.setScaleType(ImageView.ScaleType.CENTER);
        imageViewNews.setBackgroundResource(R.color.private_message_background);
    }

    private void setImage(String newsImage){
        // A null or empty URL hides the view completely; otherwise the loader draws into it and
        // imageLoadListener controls visibility.
        if (!TextUtils.isEmpty(newsImage)) {
            imageLoader.displayImage(newsImage, imageViewNews, options, imageLoadListener);
            imageViewNews.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViewNews.setBackgroundResource(getResources().getColor(android.R.color.transparent));
        }else {
            imageViewNews.setVisibility(View.GONE);
        }
    }

    private void setMoreInfo(String newsUrl){
        String moreInfoLinkString ;
        if (!TextUtils.isEmpty(newsUrl) && URLUtil.isNetworkUrl(moreInfoLinkString = createUrl(newsUrl))){
            moreInfo.setText(wrapToHTMLLink(moreInfoLinkString));
            // Without LinkMovementMethod the anchor would be drawn but tapping it would do
            // nothing.
            moreInfo.setMovementMethod(LinkMovementMethod.getInstance());
            moreInfo.setVisibility(View.VISIBLE);
        }else{
            moreInfo.setVisibility(View.GONE);
        }
    }

    private Spanned wrapToHTMLLink(String moreInfoLinkString) {
        // Html.fromHtml turns the anchor into a clickable span whose visible text is the more_info
        // string, not the URL.
        return Html.fromHtml("<a href=\"" + moreInfoLinkString + "\">" +  getString(R.string.more_info) + "</a>");
    }

    private String createUrl(String moreInfoLinkString) {
        String httpPrefix = "http://";
        // Only a link without a scheme of its own (such as https://) gets one.
        if (!moreInfoLinkString.contains("://")) {
            moreInfoLinkString = httpPrefix + moreInfoLinkString;
        }
        return moreInfoLinkString;
    }

    @OptionsItem(R.id.action_share)
    public void share(){
        // Each of title, description and url is added only if it is non-empty, with a newline only
        // between parts that are present. For example, a title and a url with no description give
        // "title\nurl". The subject always gets the title, even when it is empty.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        StringBuilder shareText = new StringBuilder();
        if (!TextUtils.isEmpty(news.title)) {
            shareText.append(news.title);
        }
        if (!TextUtils.isEmpty(news.description)){
            if(shareText.length() > 0){
                shareText.append("\n");
            }
            shareText.append(news.description);
        }
        if (!TextUtils.isEmpty(news.url)){
            if(shareText.length() > 0){
                shareText.append("\n");
            }
            shareText.append(news.url);
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, news.title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
        startActivity(shareIntent);
    }

    public NewsFragment(){
        super();
        // NewsFragment_ saves the content type and restores it with the instance state.
        contentType = CONTENT_TYPE_NEWS_DETAILS;
    }

    @Override
    protected String getInstanceTitle() {
        return getString(R.string.news);
    }

    /**
     * Clicking the image opens ImagePreviewActivity with the current news image URL and title as
     * extras.
     */
    private void initImageLoadPreferences() {
        imageLoader = ImageLoader.getInstance();
        // cacheOnDisc(true) keeps downloaded images in the loader's disk cache, so opening the
        // item again can reuse them.
        options = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
        imageViewNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
                intent.putExtra("image_url", news.imageUrl);
                intent.putExtra("title", news.title);
                startActivity(intent);
            }
        });
    }

}
