package ru.britezo.traktir.guest.view.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows blurred copies of the bitmaps it is given, through setImageBitmap or
 * as a bitmap resource. The blur is a small copy that the view scales back up, so it needs no
 * RenderScript.
 */
public class BlurImageView extends ImageView {

    /** The copy is this many times smaller on each side. */
    private static final int BLUR_SCALE = 8;

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm == null ? null : blur(bm));
    }

    /**
     * Bitmap resources are blurred; other drawables (colors, vectors) are shown as they are.
     */
    @Override
    public void setImageResource(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        if (bitmap != null) {
            setImageBitmap(bitmap);
        } else {
            super.setImageResource(resId);
        }
    }

    private static Bitmap blur(Bitmap source) {
        return Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / BLUR_SCALE),
                Math.max(1, source.getHeight() / BLUR_SCALE), true);
    }
}
