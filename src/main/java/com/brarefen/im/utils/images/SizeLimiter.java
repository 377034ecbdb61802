/*
 * Rewrites a .jpg or .jpeg file in place as an upright, size-limited JPEG at quality 90. It writes
 * to a sibling .resize file and renames that over the source; other paths and undecodable images
 * are left untouched.
 */
package com.brarefen.im.utils.images;

import android.graphics.Bitmap;

import com.brarefen.im.utils.LOG;

import java.io.File;
import java.io.FileOutputStream;

public class SizeLimiter {

    private final static String TAG = "SizeLimiter";

    public synchronized static void checkAndResize(String source_path) {
        String path_lowercase = source_path.toLowerCase();
        // Matching is on the lowercased path, so .JPG and .Jpeg also qualify.
        if (path_lowercase.endsWith(".jpg") || path_lowercase.endsWith(".jpeg")) {
            // The source is fully read into a temp copy and decoded before it is replaced
            // below. It is replaced only once the re-encode has been written completely.
            Bitmap decoded = ExifWrapper.normalizeOrientation(source_path, true);
            if (decoded != null) {

                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Decoded is not null");
                FileOutputStream fos = null;
                File tmp = new File(source_path + ".resize");
                boolean written = false;
                try {
                    fos = new FileOutputStream(tmp);
                    // compress reports failure by returning false; a thrown exception likewise
                    // leaves written false.
                    written = decoded.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    if (LOG.isLogEnabled())
                        LOG.DO(TAG, "Image writed");
                } catch (Throwable e) {
                    LOG.DO(TAG, "Error occured", e);
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Throwable e) {
                        // A failed close may mean unflushed data, so the copy is treated as
                        // incomplete.
                        written = false;
                    }
                }
                // If the rename fails, the temp file is deleted and the original stays as it was.
                if (written && !tmp.renameTo(new File(source_path)))
                    written = false;
                if (!written)
                    tmp.delete();
            } else {
                if (LOG.isLogEnabled())
                    LOG.DO(TAG, "Decoded is null");
            }
        }
    }
}
