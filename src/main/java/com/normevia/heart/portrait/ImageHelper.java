/*
 * Starts the gallery, camera and crop screens from a support Fragment, each answering through the
 * fragment's onActivityResult with the given request code. It then turns a returned Uri into a
 * path and a downsampled Bitmap. The methods are static and share no state, and getRealPath's
 * fallback string is no file, so loadBitmap returns null for it.
 */
package com.normevia.heart.portrait;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

/**
 * 头像来源：相册选图、拍照、系统裁剪，以及按路径读图
 */
public class ImageHelper {

    /** 读图时长边不超过这个像素数 */
    private static final int MAX_SIDE = 1024;

    /**
     * 打开相册选一张图，结果以requestCode回到fragment
     */
    public static void startPick(Fragment fragment, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 拍照，照片写到output
     */
    public static void startCamera(Fragment fragment, Uri output, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the full image to output, so the caller reads the
        // photo there rather than from the result Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 系统裁剪：source按aspectX:aspectY裁成outputX*outputY，写到output
     */
    public static void startCrop(Fragment fragment, Uri source, Uri output, int aspectX, int aspectY,
                                 int outputX, int outputY, int requestCode) {
        // No public constant names this action; when no app handles it, the start call throws
        // ActivityNotFoundException to the caller.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // return-data false asks for the cropped image in output rather than as a Bitmap extra.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * content://的图取媒体库里的文件路径，file://取其路径；都取不到时原样返回
     */
    public static String getRealPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // query may return null, which leaves path null and falls through to the Uri string.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the DATA column
                    // is missing; the finally block still closes the cursor.
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return path != null ? path : uri.toString();
    }

    /**
     * 按路径读图，长边缩到MAX_SIDE以内；文件不存在或不是图片时返回null
     */
    public static Bitmap loadBitmap(String path, Context context) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only fills outWidth and outHeight without loading pixels, so the sample
        // size is known before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample doubles until the long side fits: a 4000 x 3000 image gives 4000, 2000, then
        // 1000, so the sample is 4 and the result is about 1000 x 750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // A file that is no decodable image leaves the bounds at -1, so the loop is skipped and
        // this decode returns null.
        return BitmapFactory.decodeFile(path, options);
    }
}
