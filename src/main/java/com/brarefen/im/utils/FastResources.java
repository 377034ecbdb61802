/*
 * Holds application-wide resource helpers and storage paths as static state. The path fields are
 * assigned by mkDirs, called from init, which also creates the directories and moves download
 * folders from their old names to new ones. Paths hang off three roots: the app's private data
 * directory, the external storage root and the public Downloads directory. The other helpers
 * resolve strings, drawables, bitmaps, dimensions and display metrics through
 * TalkApplication.INSTANCE. They also convert dp and sp values to pixels, and derive a device name
 * and a persisted device id through SettingsManager.
 */
package com.brarefen.im.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.brarefen.im.data.messaging.messages.DummyImagesCache;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.settings.SettingsManager;

import java.io.File;
import java.util.UUID;

public class FastResources {
	
	/**
	 * Maximum heap size in bytes as reported by Runtime.maxMemory; stays zero until init has run.
	 */
	public static long MAX_AVAILABLE_MEMORY;
	
	public static String PROFILE_DATA_PATH;						//профиль
	public static String AUDIO_RECS_PATH;					    //голосовые
	public static String VCARDS_DATA_PATH;						//визитки

	public static String APP_DATA_PATH;

	public static String SD_ROOT_PATH;
	public static String SD_ROOT_DOWNLOADS_PATH;				//корень загружаемых файлов
	
	public static String SD_VOICE_DOWNLOADS_PATH;				//голосовые
	public static String SD_IMAGES_DOWNLOADS_PATH;
	public static String SD_VIDEO_DOWNLOADS_PATH;
	public static String SD_OTHER_DOWNLOADS_PATH;
	
	//чтобы перенести старые архивы в новые папки
	public static String SD_IMAGES_DOWNLOADS_PATH_old;
	public static String SD_VIDEO_DOWNLOADS_PATH_old;
	public static String SD_OTHER_DOWNLOADS_PATH_old;
	
	public static String PHOTOS_PROCESSING_DATA_PATH;           //для фоток c камеры ресайз
	public static String PHOTOS_DATA_PATH;						//загружаемые фотки
	public static String VIDEOS_DATA_PATH;						//загружаемые видео

	public static String MAPS_DATA_PATH;

	public static String THUMBNAILS_DATA_PATH;
	
	public static String STICKERS_DATA_PATH;
	public static String STICKERS_GALLERIES_DATA_PATH;
	public static String STICKERS_STORE_GALLERIES_DATA_PATH;


	/**
	 * mkDirs runs first, so the path fields are already assigned when DummyImagesCache.init is
	 * called.
	 */
	public static void init() {
		mkDirs();
		DummyImagesCache.init();
		MAX_AVAILABLE_MEMORY = Runtime.getRuntime().maxMemory();
	}

	public static void mkDirs() {
		// Requires TalkApplication.INSTANCE to be set; every path below comes from it or from
		// Environment.
		Context app_context = TalkApplication.INSTANCE;

		//получим путь до каталога данных приложения
		try {
			// If the package lookup throws, the exception is swallowed and APP_DATA_PATH keeps
			// whatever value it had, which the paths built from it then inherit.
			APP_DATA_PATH = app_context.getPackageManager().getApplicationInfo(app_context.getPackageName(), 0).dataDir + "/";
		} catch (PackageManager.NameNotFoundException e) {
      }
		// Every path ends with a slash so callers can append a file name directly, e.g.
		// PROFILE_DATA_PATH + "a.jpg" lands inside ProfileData.
		PROFILE_DATA_PATH = APP_DATA_PATH+"ProfileData/";
		VCARDS_DATA_PATH = PROFILE_DATA_PATH+"VCards/";
		SD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		MAPS_DATA_PATH = SD_ROOT_PATH + "Android/data/com.brarefen.im/maps_cache/";
		THUMBNAILS_DATA_PATH = SD_ROOT_PATH + "Android/data/com.brarefen.im/thumbnails/";
		AUDIO_RECS_PATH = APP_DATA_PATH + "TempAudio/";
		PHOTOS_PROCESSING_DATA_PATH = SD_ROOT_PATH + "Android/data/com.brarefen.im/photo_resize/";
		PHOTOS_DATA_PATH = SD_ROOT_PATH + "Android/data/com.brarefen.im/photos/";
		VIDEOS_DATA_PATH = SD_ROOT_PATH + "Android/data/com.brarefen.im/videos/";
		STICKERS_DATA_PATH = PROFILE_DATA_PATH + "stickers/";
		STICKERS_GALLERIES_DATA_PATH = STICKERS_DATA_PATH + "galleries/";
		STICKERS_STORE_GALLERIES_DATA_PATH = STICKERS_DATA_PATH + "store_galleries/";
		
		
		SD_VOICE_DOWNLOADS_PATH = APP_DATA_PATH + "VoiceMessagesContent/";
		// Download folders sit under a fixed subfolder of the public Downloads directory, outside
		// the app's own storage.
		SD_ROOT_DOWNLOADS_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/4talk/";
		
		SD_IMAGES_DOWNLOADS_PATH_old = SD_ROOT_DOWNLOADS_PATH + "4talk Images/";
		SD_VIDEO_DOWNLOADS_PATH_old = SD_ROOT_DOWNLOADS_PATH + "4talk Video/";
		SD_OTHER_DOWNLOADS_PATH_old = SD_ROOT_DOWNLOADS_PATH + "4talk Other/";
		// Each new name replaces the space of the matching _old name with an underscore; the
		// blocks below move an existing old folder to the new name.
		SD_IMAGES_DOWNLOADS_PATH = SD_ROOT_DOWNLOADS_PATH + "4talk_Images/";
		SD_VIDEO_DOWNLOADS_PATH = SD_ROOT_DOWNLOADS_PATH + "4talk_Video/";
		SD_OTHER_DOWNLOADS_PATH = SD_ROOT_DOWNLOADS_PATH + "4talk_Other/";
		
		// mkdirs creates missing parents and just returns false for a directory that already
		// exists, so repeated calls leave existing folders as they are.
		new File(PROFILE_DATA_PATH).mkdirs();
		new File(VCARDS_DATA_PATH).mkdirs();
		new File(MAPS_DATA_PATH).mkdirs();
		new File(THUMBNAILS_DATA_PATH).mkdirs();
		new File(AUDIO_RECS_PATH).mkdirs();
		new File(PHOTOS_PROCESSING_DATA_PATH).mkdirs();
		new File(PHOTOS_DATA_PATH).mkdirs();
		new File(VIDEOS_DATA_PATH).mkdirs();
		new File(STICKERS_DATA_PATH).mkdirs();
		new File(STICKERS_GALLERIES_DATA_PATH).mkdirs();
		new File(STICKERS_STORE_GALLERIES_DATA_PATH).mkdirs();
		new File(SD_VOICE_DOWNLOADS_PATH).mkdirs();
		new File(SD_ROOT_DOWNLOADS_PATH).mkdirs();
		
		//Переносим старые папки с архивами
		File dir_1_old = new File(SD_IMAGES_DOWNLOADS_PATH_old);
		File dir_2_old = new File(SD_VIDEO_DOWNLOADS_PATH_old);
		File dir_3_old = new File(SD_OTHER_DOWNLOADS_PATH_old);
		
		File dir_1 = new File(SD_IMAGES_DOWNLOADS_PATH);
		File dir_2 = new File(SD_VIDEO_DOWNLOADS_PATH);
		File dir_3 = new File(SD_OTHER_DOWNLOADS_PATH);
		
		// For each folder, nothing happens if the new folder already exists, even when the old one
		// is still present. Otherwise the old folder is renamed to the new name if it exists, or
		// an empty new folder is created. The video and other folders follow the same rule.
		if (!dir_1.exists()) {
			if (dir_1_old.exists()) {
				dir_1_old.renameTo(dir_1);
				LOG.DO("TalkApplication", "Renaming 1 directory");
			}  else {
				dir_1.mkdirs();
			}
		}
		
		if (!dir_2.exists()) {
			if (dir_2_old.exists()) {
				dir_2_old.renameTo(dir_2);
				LOG.DO("TalkApplication", "Renaming 2 directory");
			}  else {
				dir_2.mkdirs();
			}
		}
		
		if (!dir_3.exists()) {
			if (dir_3_old.exists()) {
				dir_3_old.renameTo(dir_3);
				LOG.DO("TalkApplication", "Renaming 3 directory");
			} else {
				dir_3.mkdirs();
			}
		}
		
		// Creates a .nomedia marker at the root of the app's external folder, which the Android
		// media scanner reads as a signal to skip media beneath it.
		FileUtils.makeFile(SD_ROOT_PATH + "Android/data/com.brarefen.im/.nomedia");
		// The resize working directory is handed to FileUtils.clearDirectoryOrFile every time
		// mkDirs runs, after it has been created above.
		FileUtils.clearDirectoryOrFile(PHOTOS_PROCESSING_DATA_PATH);
	}

	public static Resources getAppResources() {
		return TalkApplication.INSTANCE.getResources();
	}
	
	/**
	 * Returns the versionCode from the package manager, or 0 when the lookup throws anything.
	 */
	public static int getAppBuild() {
		int version = 0;
		try {
            Context context=TalkApplication.INSTANCE;
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(TalkApplication.INSTANCE.getPackageName(),0);
			version = pinfo.versionCode;
		} catch (Throwable e) {
		}
		return version;
	}	
	
	public static final boolean getBoolean(int res_id) {
		return TalkApplication.INSTANCE.getResources().getBoolean(res_id);
	}
	
	public static final int getColor(int res_id) {
		return TalkApplication.INSTANCE.getResources().getColor(res_id);
	}	

	/**
	 * String.format runs only when arguments are given, so text with a literal percent sign comes
	 * back unchanged when there are no arguments; getString(id, 3) fills a %d placeholder with 3.
	 */
	final public static String getString(int res_id, Object... format) {
		return format.length > 0 ? String.format(getText(res_id, TalkApplication.INSTANCE).toString(), format) : getText(res_id, TalkApplication.INSTANCE).toString(); 
	}

	final public static CharSequence getText(int res_id) {
		return getText(res_id, TalkApplication.INSTANCE);
	}
	
	final public static CharSequence getText(int res_id, Context forced_context) {
		return TalkApplication.INSTANCE.getText(res_id);
	}	

	public static Drawable getDrawable(int res_id) {
		return getDrawable(res_id, TalkApplication.INSTANCE);
	}
	
	/**
	 * Resolves the drawable through forced_context's resources; the one-argument overload passes
	 * the application context.
	 */
	public static Drawable getDrawable(int res_id, Context forced_context) {
		return forced_context.getResources().getDrawable(res_id);
	}	

	public static Bitmap getBitmap(int res_id) {
		return BitmapFactory.decodeResource(TalkApplication.INSTANCE.getResources(), res_id);
	}
	
	public static int getSize(int res_id) {
		
		return getSize(res_id, TalkApplication.INSTANCE);
	}
	
	public static int getSize(int res_id, Context forced_context) {
		
		// getDimensionPixelSize converts the dimension to whole pixels, rounding and giving at
		// least 1 for a non-zero size.
		return forced_context.getResources().getDimensionPixelSize(res_id);
	}
	
	/**
	 * Decodes the resource and copies its pixels into a row-major array of width*height ARGB ints,
	 * so for a 4x3 image index 5 is row 1, column 1.
	 */
	public static int[] bitmapFromResource(int res_id) {
		final Bitmap bitmap = getBitmap(res_id);
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		int[] pixels_copy = new int[pixels.length];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++)
			pixels_copy[i] = pixels[i];
		// Recycling comes after the copy because a recycled bitmap's pixels can no longer be read;
		// only the array leaves this method.
		bitmap.recycle();
		
		return pixels_copy;
	}
	
	public static Bitmap fromResource(int res_id) {
		return fromResource(res_id, TalkApplication.INSTANCE);
	}
	
	public static Bitmap fromResource(int res_id, Context forced_context) {
		Resources res = forced_context.getResources();
		// The cast needs a BitmapDrawable; a resource such as a shape or vector drawable throws
		// ClassCastException here.
		BitmapDrawable bd = (BitmapDrawable) res.getDrawable(res_id);
		return (bd == null) ? null : bd.getBitmap();
	}
	
	public final static DisplayMetrics getDefaultDisplayMetrics() {
		return TalkApplication.INSTANCE.getResources().getDisplayMetrics();
	}
	
	/**
	 * Converts dp to pixels by multiplying by the display density and truncating, e.g. 3 at
	 * density 1.5 gives 4.5, returned as 4.
	 */
	public static int intByDensity(int value) {
		float density = getDefaultDisplayMetrics().density;
		return (int) (density * value);
	}
	
	public static int intBySP(int sp) {
		// applyDimension scales by the display's scaled density, which includes the user's font
		// size setting; the cast then truncates.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getDefaultDisplayMetrics());
	}	
	
	public static float floatByDensity(float value) {
		return getDefaultDisplayMetrics().density * value;
	}

	public static AssetManager getAssets() {		
		return TalkApplication.INSTANCE.getResources().getAssets();
	}
	
	/**
	 * Capitalizes the first letter of the name from getDeviceNameImpl, e.g. "abc X1" becomes "Abc
	 * X1". A non-letter first character is left alone, and an empty name throws at charAt(0).
	 */
	public static String getDeviceName() {
		String device_name = getDeviceNameImpl();
		char first_char = device_name.charAt(0);
		if (Character.isLetter(first_char))
			device_name = Character.toUpperCase(first_char) + device_name.substring(1);
		return device_name;
	}
	
	/**
	 * Returns the consumer friendly device name.
	 */
	public static String getDeviceNameImpl() {
		String manufacturer = Build.MANUFACTURER;
		String brand = Build.BRAND;
		String model = Build.MODEL;
		// Falls back to the brand when the manufacturer is empty or "unknown" in any letter case,
		// provided the brand itself is not empty.
		if ((StringUtils.isEmpty(manufacturer) || manufacturer.toLowerCase().equals("unknown")) && !StringUtils.isEmpty(brand))
			manufacturer = brand;
		// Avoids repeating the maker when the model already starts with it, and the check is
		// case-sensitive. Manufacturer "abc" with model "abc 5" gives "abc 5", while model "X1"
		// gives "abc X1".
		if(model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}	

	/**
	 * Returns the stored id when one exists. Otherwise it starts from Build.SERIAL, or from a
	 * random UUID when the serial is empty and no setting exists. That value is passed through
	 * MD5.calculateMD5_string and saved under device_global_id, so later calls return the stored
	 * result.
	 */
	public static String getDeviceUID() {
		String device_global_id = SettingsManager.getStringSetting("device_global_id");
		if (StringUtils.isEmpty(device_global_id)) {
			device_global_id = Build.SERIAL;
			if (StringUtils.isEmpty(device_global_id)) {
				device_global_id = SettingsManager.getStringSetting("device_global_id");
				if (device_global_id==null)
					device_global_id = UUID.randomUUID().toString();
			}
			device_global_id = MD5.calculateMD5_string(device_global_id);
			SettingsManager.putString("device_global_id",device_global_id);
		}
		return device_global_id;
	}

	public static boolean isSplashDisplayed() {
		return SettingsManager.getBooleanSetting("splash_displayed");
	}	

	public static void setSplashDisplayed() {
		SettingsManager.putBoolean("splash_displayed", true);
	}
	
	@SuppressLint("NewApi")
	public static boolean itIsRTL( ){
		Resources res = FastResources.getAppResources();
	    int api = Build.VERSION.SDK_INT;
	    // getLayoutDirection exists only from API 17, so older devices are always reported as
	    // left-to-right.
	    if (api >= 17) {
	        if(res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)
	        	return true;
	        else 
	        	return false;
	    } else {
	    	return false;
	    }		
	}
}
