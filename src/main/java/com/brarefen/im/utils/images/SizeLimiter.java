package com.brarefen.im.utils.images;

import android.graphics.Bitmap;

import com.brarefen.im.utils.LOG;

import java.io.FileOutputStream;

public class SizeLimiter {

    private final static String TAG = "SizeLimiter";

    /**
     * Only .jpg/.jpeg paths, in any letter case, are processed; other files are left untouched.
     */
    public synchronized static void checkAndResize(String source_path) {
        String path_lowercase = source_path.toLowerCase();
        if (path_lowercase.endsWith(".jpg") || path_lowercase.endsWith(".jpeg")) {
            // The source is fully read into a temp copy and decoded before it is opened for
            // writing below. Opening it truncates the file, so this order must hold.
            Bitmap decoded = ExifWrapper.normalizeOrientation(source_path, true);
            if (decoded != null) {

                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Decoded is not null");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(source_path);
                    // Overwrites the original with a quality-90 re-encode whose pixels are already
                    // rotated.
                    decoded.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Image writed");
                } catch (Throwable e) {
                    LOG.DO(TAG, "Error occured", e);
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Throwable e) {
                    }
                }
            } else {
                // A failed decode leaves the file as it was.
                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Decoded is null");
            }
        }
    }
}
