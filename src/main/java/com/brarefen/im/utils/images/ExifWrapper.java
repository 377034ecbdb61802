/*
 * Decodes a JPEG into a Bitmap turned upright according to its EXIF orientation, optionally
 * downsampled. The stream overload copies the data to a fixed temp file, reads the orientation
 * tag, then decodes twice from that path, first for bounds and then for pixels; the path overload
 * opens the file and delegates. Both are static synchronized, so calls are serialized on the class
 * and never use the temp file concurrently. Failures are logged and yield null.
 */
package com.brarefen.im.utils.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.brarefen.im.utils.FastResources;
import com.brarefen.im.utils.LOG;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ExifWrapper
{
	
	public synchronized static Bitmap normalizeOrientation(String jpeg_path, boolean use_size_limit) {
		Bitmap result = null;
		try {
			FileInputStream fis = new FileInputStream(jpeg_path);
			try {
				result = normalizeOrientation(fis, use_size_limit, false);
			} finally {
				fis.close();
			}
		}  catch (Throwable t) {
			LOG.DO("ExifWrapper", "Error 1", t);
		}
		return result;
	}
	
	public synchronized static Bitmap normalizeOrientation(InputStream jpeg_source, boolean use_size_limit, boolean low_quality) {
		Bitmap result = null;
		try {
			// Overwritten on every call; the class-level lock is what keeps two calls from
			// clobbering it.
			String temp_jpeg_path = FastResources.APP_DATA_PATH + "temp_jpeg.jpg";
			FileOutputStream fos = new FileOutputStream(temp_jpeg_path);
			try {
				byte[] buffer = new byte[16384];
				int readed;
				// Copies until read returns -1; the caller's stream is left open.
				while ((readed = jpeg_source.read(buffer)) >= 0) {
					fos.write(buffer, 0, readed);
				}
			} finally {
				fos.close();
			}

			ExifInterface exif = new ExifInterface(temp_jpeg_path);
			int orientation_attribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (LOG.isLogEnabled())
				LOG.DO("ExifWrapper", "Orientation attribute: " + orientation_attribute);
			
			Matrix rotator = null;
			// Only the three pure rotations build a matrix; any other value, mirrored ones
			// included, returns the bitmap as decoded.
			switch (orientation_attribute) {
				case ExifInterface.ORIENTATION_ROTATE_90: {
					if (LOG.isLogEnabled())
						LOG.DO("ExifWrapper", "Detected 90 degrees rotation");
					rotator = new Matrix();
					rotator.postRotate(90);
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_180: {
					if (LOG.isLogEnabled())
						LOG.DO("ExifWrapper", "Detected 180 degrees rotation");
					rotator = new Matrix();
					rotator.postRotate(180);
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_270: {
					if (LOG.isLogEnabled())
						LOG.DO("ExifWrapper", "Detected 270 degrees rotation");
					rotator = new Matrix();
					rotator.postRotate(270);
					break;
				}
			}
			
			int sample_size = 1;
			
			// First run, we need get bounds size
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(temp_jpeg_path, opts);
			
			if (use_size_limit) {
				// Example: a 4000x3000 image gives max 4000 and sample size 4, so it decodes to
				// about 1000x750.
				sample_size = getSampleSize(Math.max(opts.outWidth, opts.outHeight));
			}
			
			// Second run, we need decode bitmap
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample_size;
			Bitmap source = BitmapFactory.decodeFile(temp_jpeg_path, opts);
			
			if (rotator != null) {
				// Rotating after sampling works on the smaller bitmap; for 90 and 270 the result's
				// width and height are swapped.
				result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotator, false);
			} else {
				result = source;
			}
		} catch (Throwable t) {
			LOG.DO("ExifWrapper", "Error 2", t);
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Example: 3500 gives 1750 at step 2, still above 1700, then 875 at step 4, so 4 is returned;
	 * 1801 gives 900 at step 2 and returns 2.
	 */
	private static int getSampleSize(int max_size) {
		int sample_size, limit_scale = 1800;
		
		// images up to the limit are not scaled; larger ones are scaled by even steps down to 1700 or less
		if (limit_scale >= max_size) {
			sample_size = 1;
		} else {
			sample_size = 2;
			int temp_size = max_size / sample_size;

			while (temp_size > 17 * limit_scale / 18) {
				sample_size += 2;
				temp_size = max_size / sample_size;
			}
		}
		return sample_size;
	}
}
