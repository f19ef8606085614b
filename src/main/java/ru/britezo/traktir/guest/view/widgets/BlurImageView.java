package ru.britezo.traktir.guest.view.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows blurred copies of the bitmaps it is given, through setImageBitmap or
 * as a bitmap resource. The blur is plain Java (three box-blur passes on a reduced copy), so it
 * needs no RenderScript.
 */
public class BlurImageView extends ImageView {

    /**
     * The copy that is blurred is at most this many pixels on its longer side; the view scales it
     * back up, which only softens it further.
     */
    private static final int BLUR_MAX_SIZE = 200;
    private static final int BLUR_RADIUS = 6;
    private static final int BLUR_PASSES = 3;

    public BlurImageView(Context context) {
        super(context);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return source;
        }
        int scale = Math.max(1, (Math.max(width, height) + BLUR_MAX_SIZE - 1) / BLUR_MAX_SIZE);
        int w = Math.max(1, width / scale);
        int h = Math.max(1, height / scale);
        // createScaledBitmap gives the source itself when the size is unchanged.
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);

        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] buffer = new int[w * h];
        for (int i = 0; i < BLUR_PASSES; i++) {
            // Each pass writes its result transposed, so two passes blur both directions and end
            // in the original orientation.
            boxBlurTransposed(pixels, buffer, w, h, BLUR_RADIUS);
            boxBlurTransposed(buffer, pixels, h, w, BLUR_RADIUS);
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each row over a window of 2 * radius + 1 pixels (edge pixels repeat) and writes
     * row y, column x to out[x * height + y].
     */
    private static void boxBlurTransposed(int[] in, int[] out, int width, int height, int radius) {
        int window = radius * 2 + 1;
        int last = width - 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + clamp(i, last)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < width; x++) {
                out[x * height + y] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                int removed = in[row + clamp(x - radius, last)];
                int added = in[row + clamp(x + radius + 1, last)];
                a += (added >>> 24) - (removed >>> 24);
                r += ((added >> 16) & 0xff) - ((removed >> 16) & 0xff);
                g += ((added >> 8) & 0xff) - ((removed >> 8) & 0xff);
                b += (added & 0xff) - (removed & 0xff);
            }
        }
    }

    private static int clamp(int index, int last) {
        return index < 0 ? 0 : (index > last ? last : index);
    }
}
