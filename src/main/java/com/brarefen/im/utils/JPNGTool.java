/*
 * Rebuilds a transparent bitmap from one payload that holds a JPEG colour image followed by a PNG
 * whose green channel acts as an alpha mask. readImage reads the whole payload and takes the two
 * part lengths from a 16-byte trailer. It then decodes both parts and composites them on a layer
 * using the two static Paints. The static block sets these Paints up once, and every call reuses
 * them.
 */
package com.brarefen.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class JPNGTool {
    /** DEBUG */
    private static final String TAG = "JPNGTool";

    /**
     * Turns a drawn bitmap into an alpha-only mask. In ColorMatrix's 4x5 row-major layout, these
     * twenty values zero red, green and blue and set the output alpha from the source green
     * channel.
     */
    private static final Paint mMatrixPaint = new Paint();
    /**
     * SRC_ATOP draws the JPEG only where the layer already has alpha and keeps that alpha, so the
     * PNG mask must be drawn first.
     */
    private static final Paint mJpegPaint;

    static {
        mMatrixPaint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                0,0,0,0,
                0,0,0,0,
                0,0,0,0,
                0,0,0,1,
                0,0,0,0
        })));

        mJpegPaint = new Paint();
        mJpegPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Reads Bitmap from the InputStream. Throws IOException if anything goes wrong.
     *
     * @param entity Input entity, stream of this entity must be opened
     * @return Produced Bitmap
     */
    public static Bitmap readImage(HttpEntity entity) throws Throwable {
        // getContentLength is negative when the length is unknown, and the size check in the other
        // overload rejects that.
        InputStream is = entity.getContent();
        return readImage(is, entity.getContentLength());
    }

    /**
     * Reads Bitmap from the InputStream. Throws IOException if anything goes wrong.
     *
     * @param is   Input Stream, provide the fully opened and ready stream
     * @param size Length of the stream
     * @return Produced Bitmap
     */
    public static Bitmap readImage(InputStream is, long size) throws Throwable {
        // At least 16 bytes are needed for the trailer, and the int cast below is valid only up to
        // Integer.MAX_VALUE.
        if(size < 16 || size > Integer.MAX_VALUE) throw new IOException("Invalid stream length " + size);
        byte[] data = new byte[(int) size];

        int read = 0;
        // read may return fewer bytes than requested, so the loop keeps filling until size bytes
        // are in. Reaching end of stream earlier is an error.
        while(read < size) {
            int just_read = is.read(data, read, (int) size - read);
            if(just_read < 0) throw new IOException("Unexpected end of the stream");
            read += just_read;
        }

        // Both sizes are little-endian 32-bit ints from the trailer: the JPEG length starts 16
        // bytes from the end and the PNG length 12 bytes from the end. For example, bytes 0x10
        // 0x27 0x00 0x00 give 10000. The last 8 bytes are not read.
        int jpeg_size = (data[data.length - 16] & 0xff) | ((data[data.length - 15] << 8) & 0xff00) | ((data[data.length - 14] << 16) & 0xff0000) | ((data[data.length - 13] << 24) & 0xff000000);
        int png_size = (data[data.length - 12] & 0xff) | ((data[data.length - 11] << 8) & 0xff00) | ((data[data.length - 10] << 16) & 0xff0000) | ((data[data.length - 9] << 24) & 0xff000000);

        // The long casts keep the sum from overflowing int. The JPEG starts at offset 0, and the
        // PNG follows it directly.
        if(jpeg_size < 0 || png_size < 0 || (long) jpeg_size + (long) png_size > data.length) {
            throw new IOException("Invalid part sizes: JPEG " + jpeg_size + ", PNG " + png_size + " (total " + data.length + ")");
        }

        if(LOG.isLogEnabled()) LOG.DO(TAG, "Trying to decode JPEG with offset 0 length " + jpeg_size + " (total " + data.length + ")");
        Bitmap jpeg = BitmapFactory.decodeByteArray(data, 0, jpeg_size);
        if(LOG.isLogEnabled()) LOG.DO(TAG, "Trying to decode PNG with offset " + jpeg_size + " length " + png_size + " (total " + data.length + ")");
        Bitmap png = BitmapFactory.decodeByteArray(data, jpeg_size, png_size);

        // decodeByteArray returns null for data it cannot decode, so both results are checked
        // here.
        if(jpeg == null) throw new IOException("Cannot decode JPEG part");
        if(png == null) throw new IOException("Cannot decode PNG part");

        // The output takes the JPEG's size, and the PNG is drawn at the origin without scaling.
        Bitmap result = Bitmap.createBitmap(jpeg.getWidth(), jpeg.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        // Drawing into a separate layer makes SRC_ATOP act against the mask alone; restore then
        // merges the layer into result.
        c.saveLayer(0, 0, c.getWidth(), c.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        c.drawBitmap(png, 0, 0, mMatrixPaint);
        c.drawBitmap(jpeg, 0, 0, mJpegPaint);
        c.restore();

        // Both sources are recycled, since only result is returned.
        jpeg.recycle();
        png.recycle();
        return result;
    }
}
