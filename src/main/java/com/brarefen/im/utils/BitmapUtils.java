/*
 * Loads image files into Bitmaps shrunk for display or avatars, squares them by center-cropping,
 * scales them to fixed sides and turns them upright from the EXIF orientation tag. The loaders
 * read each file twice: first with inJustDecodeBounds to learn the pixel size and pick an
 * inSampleSize, then again to decode the subsampled pixels. crop is the shared square step used by
 * loadResized, normalize and loadAsAvatar, and prepareMatrixForEXIFRotation supplies the rotation
 * that loadAsAvatar applies last. Failures inside the loaders are caught and turned into a null
 * result.
 */
package com.brarefen.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.brarefen.im.R;

import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapUtils {

    private static final String TAG             = "BitmapUtils";
    
    /**
     * Side in pixels of the square bitmap that loadAsAvatar returns.
     */
    public static final int MAX_AVATAR_SIDE = 640;

    public static Bitmap loadResized(String path) {
        return loadResized(path, false);
    }

    public static Bitmap loadResized(String path, boolean crop) {
        return loadResized(path, crop, 512);
    }

    /**
     * limit is the longest side wanted after subsampling; the method returns null if the file or
     * its EXIF data can't be read or decoded.
     */
    public static Bitmap loadResized(String path, boolean crop, int limit) {
        Bitmap bitmap = null;
        InputStream stream = null;
        try {
            ExifInterface ei = new ExifInterface(path);
            stream = new FileInputStream(path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            // With inJustDecodeBounds set, only outWidth and outHeight are filled, so the longest
            // side alone drives the sample size.
            int size = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // The sample size is the integer ratio, at least 2 once the limit is passed: a 3000 px
            // side with limit 512 gives 3000/512 = 5, while a 700 px side gives 1, which is raised
            // to 2.
            if (size > limit) {
                sampleSize = size / limit;
                if (sampleSize < 2) {
                    sampleSize = 2;
                }
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            // The first stream was consumed by the bounds pass, so it is closed and a fresh one is
            // opened for the real decode.
            try {
                stream.close();
                stream = null;
            } catch (Throwable th) {

            }
            stream = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            Matrix matrix = null;
            final int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three plain rotation tags build a matrix; normal, undefined and any other
            // value leave the decoded bitmap as it is.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL: {
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix = new Matrix();
                    matrix.postRotate(180f);
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Found orientation tag (180 degrees)");
                    }
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix = new Matrix();
                    matrix.postRotate(90f);
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Found orientation tag (90 degrees)");
                    }
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix = new Matrix();
                    matrix.postRotate(270);
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Found orientation tag (270 degrees)");
                    }
                    break;
                }
            }
            if (matrix != null) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
            }
            // The crop squares the image first, so scaling to 320x320 keeps the aspect ratio.
            if (crop) {
                bitmap = Bitmap.createScaledBitmap(crop(bitmap), 320, 320, true);
            }
        } catch (Throwable th) {
            bitmap = null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable th) {

                }
            }
        }
        return bitmap;
    }

    public static Bitmap normalize(Bitmap source) {
        return normalize(source, FastResources.getSize(R.dimen.ft_avatar_view_side));
    }

    public static Bitmap normalizeBig(Bitmap source) {
        return normalize(source, FastResources.getSize(R.dimen.ft_big_avatar_view_side));
    }

    /**
     * Returns the center square at view_side pixels; when the cropped width already equals
     * view_side, the cropped bitmap is returned without scaling.
     */
    public static Bitmap normalize(Bitmap source, int view_side) {
        int normalized_side_size = view_side;
        Bitmap cropped = crop(source);
        if (normalized_side_size == cropped.getWidth()) {
            return cropped; // don't change size
        } else {
            return Bitmap.createScaledBitmap(cropped, normalized_side_size, normalized_side_size, true);
        }
    }

    /**
     * crops image to square shape
     * @param source
     * @return new (as need - cropped) if source dimentions are unequal or source in other case
     */
    public static Bitmap crop(Bitmap source) {
        int source_width = source.getWidth();
        int source_heigth = source.getHeight();
        // Square input is returned unchanged, so callers can compare the result to the source to
        // learn whether a new bitmap was made.
        if (source_width != source_heigth) {
            int side_size = Math.min(source_width, source_heigth);
            // The offsets center the square: a 400x300 source gives side 300, left 200 - 150 = 50
            // and top 150 - 150 = 0.
            int left_crop_offset = source_width / 2 - side_size / 2;
            int top_crop_offset = source_heigth / 2 - side_size / 2;
            source = Bitmap.createBitmap(source, left_crop_offset, top_crop_offset, side_size, side_size);
        }
        return source;
    }
    
    /**
     * Produces an upright square bitmap of MAX_AVATAR_SIDE pixels, or logs the message and returns
     * null if any step throws.
     */
    public static Bitmap loadAsAvatar(String imagePath) {
        InputStream stream = null;
        try {
            Matrix rotationMatrix = prepareMatrixForEXIFRotation(imagePath);
            stream = new FileInputStream(imagePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            int imageSize = Math.max(options.outWidth, options.outHeight);
            // Subsampling here keeps the decoded longest side at or below 1500 before the crop and
            // scale.
            int sampleSize = getSampleSizeForResize(imageSize);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            if (stream != null) { 
                try {
                    stream.close(); 
                    stream = null; 
                } catch (Throwable th) {}
            }
            stream = new FileInputStream(imagePath);
            Bitmap result = BitmapFactory.decodeStream(stream, null, options);
            if (stream != null) { 
                try {
                    stream.close(); 
                    stream = null; 
                } catch (Throwable th) {}
            }
            // The uncropped decode is recycled only when crop made a new bitmap; otherwise cropped
            // and result are the same object and must stay alive.
            Bitmap cropped = BitmapUtils.crop(result);
            if (cropped != result) {
                result.recycle();
            }
            result = Bitmap.createScaledBitmap(cropped, MAX_AVATAR_SIDE, MAX_AVATAR_SIDE, true);
            // The rotation is applied last, to the square, so a turn of 90, 180 or 270 degrees
            // keeps the side at MAX_AVATAR_SIDE.
            result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), rotationMatrix, false);
            return result;
        } catch (Throwable th) {
            LOG.DO(TAG, imagePath + ": " + th.getMessage());
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable th2) {};
            }
        }
        return null;
    }
    
    /**
     * Never returns null: every orientation case, the default and the catch path yield a Matrix,
     * which is the identity unless the tag is a 90, 180 or 270 degree rotation.
     */
    public static Matrix prepareMatrixForEXIFRotation(String filePath) {
        Matrix result = null;
        try {
            final Matrix matrix;
            final ExifInterface ei;
            ei = new ExifInterface(filePath);
            final int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL: {
                    matrix = new Matrix();
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix = new Matrix();
                    matrix.postRotate(180f);
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Found orientation tag (180 degrees)");
                    }
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix = new Matrix();
                    matrix.postRotate(90f);
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Found orientation tag (90 degrees)");
                    }
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix = new Matrix();
                    matrix.postRotate(270);
                    if (LOG.isLogEnabled()) {
                        LOG.DO(TAG, "Found orientation tag (270 degrees)");
                    }
                    break;
                }
                default: {
                    matrix = new Matrix();
                } break;
            }
            result = matrix;
        } catch (Throwable th) {
            result = new Matrix();
        }
        return result;
    }
    
    /**
     * Picks the smallest even factor that brings the side to at most 1500, or 1 if it already
     * fits: 4000 tries 2 (2000 > 1500), then 4 (1000), giving 4, and 2000 gives 2.
     */
    private static int getSampleSizeForResize(int imageSize) {
        final int maxSide = 1500;
        int result = 1;
        if (maxSide >= imageSize) {
            return result;
        }
        for (result = 2; imageSize / result > maxSide; result += 2);
        return result;
    }
    
    /**
     * Rotates by rotation degrees about the center and recycles the input when a new bitmap is
     * made, so callers must use only the returned bitmap; rotation 0 returns the input itself.
     */
    public static Bitmap rotateImage(Bitmap bitmap, int rotation) {
        Bitmap result = bitmap;
        if (rotation != 0) {
            Matrix rollMatrix = new Matrix();
            rollMatrix.setRotate(rotation, bitmap.getWidth() * 0.5f, bitmap.getHeight() * 0.5f);
            try {
                result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        rollMatrix, true);
                if (result != bitmap) {
                    bitmap.recycle();
                }
            } catch (Throwable th) {
                // On failure the input is returned and not recycled, so the caller still holds a
                // usable bitmap.
                result = bitmap;
                LOG.DO(TAG, "Failed to rotate bitmap: " + th.toString(), th);
            }
        }
        return result;
    }

}
