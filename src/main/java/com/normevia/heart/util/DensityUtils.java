package com.normevia.heart.util;

import android.content.Context;
import android.media.ExifInterface;

/**
 * Screen-density conversions, scale helpers for the charts, and a picture's EXIF rotation.
 */
public class DensityUtils {

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The power of ten of value, e.g. 3500 gives 3 and 0.25 gives -1; 0 for values not above 0.
     */
    public static double exponentOf(float value) {
        return value > 0 ? Math.floor(Math.log10(value)) : 0;
    }

    public static double floorLog10(float value) {
        return exponentOf(value);
    }

    /**
     * The charts take this as their width: the width of the screen in pixels.
     */
    public static int getStatusBarHeight(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Degrees the picture at path must be turned to stand upright, from its EXIF orientation; 0
     * when there is none or the file cannot be read.
     */
    public static int readPictureDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int getImageRotation(String path) {
        return readPictureDegree(path);
    }
}
