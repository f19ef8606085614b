/*
 * Shows one image full screen from a URL passed in the launching intent's extras. onCreate reads
 * the URL and an optional title, sets up the action bar, inflates the layout, then configures the
 * shared ImageLoader with memory and disk caching and an app icon for loading, empty-URL and
 * failure states before displaying. The Up button acts like Back.
 */
package ru.britezo.traktir.guest.view;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.britezo.traktir.guest.R;

/**
 * Класс для полноэкранного просмотра картинок
 */
public class ImagePreviewActivity extends ActionBarActivity {

    public static final String EXTRAS_IMAGE_URL = "image_url";
    public static final String EXTRAS_TITLE = "title";

    private ImageView mImageView;
    private String imageUrl = "";
    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        imageLoader = ImageLoader.getInstance();

        Bundle intentBundle = getIntent().getExtras();
        // Extras are required here: with no extras getExtras returns null and this line cannot
        // read the URL.
        imageUrl = intentBundle.getString(EXTRAS_IMAGE_URL);

        setActionBar(intentBundle);

        setContentView(R.layout.acitivity_image_preview);
        mImageView = (ImageView) findViewById(R.id.image_preview);

        // The app icon stands in while loading, for a null or empty URL, and after a failed load.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.app_icon)
                .showImageForEmptyUri(R.drawable.app_icon).showImageOnFail(R.drawable.app_icon)
                .cacheInMemory(true).cacheOnDisc(true).build();

        // The loader is a process-wide singleton, so it is configured with the application context
        // rather than this activity.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .denyCacheImageMultipleSizesInMemory().build();
        imageLoader.init(config);

        imageLoader.displayImage(imageUrl, mImageView, imageOptions);

    }

    private void setActionBar(Bundle intentBundle) {
        String title = intentBundle.getString(EXTRAS_TITLE);
        // A null or empty title falls back to the app name.
        title = title == null || title.equals("") ? getString(R.string.app_name) : title;
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
