package ru.britezo.traktir.guest.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers for arrays and lists, the keyboard, permissions, the screen size and bitmaps.
 */
public class Utils {

    /**
     * Separator of the list columns; Client.setAddress/setPhones split on it.
     */
    private static final String ARRAY_SEPARATOR = ";";

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * For example ["3", "5"] with "," gives "3,5". An empty array gives "".
     */
    public static String join(Object[] array, String separator) {
        return TextUtils.join(separator, array);
    }

    public static String join(Iterable<?> iterable, String separator) {
        return TextUtils.join(separator, iterable);
    }

    public static String join(long[] array, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * Joins on ';', the inverse of Client.setAddress/setPhones. Never null: an empty or null list
     * gives "".
     */
    public static String convertArrayToString(ArrayList<String> list) {
        if (list == null) {
            return "";
        }
        return TextUtils.join(ARRAY_SEPARATOR, list);
    }

    /**
     * The strings of the array. A null array (an absent optJSONArray) gives an empty list.
     */
    public static ArrayList<String> getArrayFromJson(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    /**
     * Element-wise, in order.
     */
    public static boolean isArrayEqual(ArrayList<String> first, ArrayList<String> second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.equals(second);
    }

    public static boolean isArrayContains(ArrayList<String> list, String value) {
        return list != null && list.contains(value);
    }

    public static void hideKeyBoard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The answer arrives in the activity's onRequestPermissionsResult.
     */
    public static void requestPermission(Activity activity, int requestCode, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * Display size in pixels: x is the width, y the height.
     */
    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * A new list without null, empty or blank entries.
     */
    public static List<String> removeEmptyStrings(List<String> list) {
        List<String> result = new ArrayList<>();
        for (String s : list) {
            if (s != null && s.trim().length() > 0) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * The largest power of two that keeps the decoded image at least reqWidth x reqHeight. Gives 1
     * when the bounds are unknown (outWidth/outHeight 0) or the requested size is not positive.
     */
    public static int calculateOptimalImageSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * The bitmap scaled to the screen width, keeping its aspect ratio.
     */
    public static Bitmap decodeSampledBitmapFromResource(Bitmap source, Point screenSize) {
        int width = screenSize.x;
        int height = Math.max(1, (int) ((long) source.getHeight() * width / source.getWidth()));
        return Bitmap.createScaledBitmap(source, width, height, true);
    }
}
