/*
 * Crash reporting for the app. init installs a default uncaught-exception handler and creates the
 * exceptions folder on external storage. That handler writes a .st dump of device info and stack
 * trace into app data, creates a marker file, then kills the process. On a later start,
 * checkAndCopyLogs finds the marker, sets mCrashLogsPresent, deletes the marker and moves every
 * .st dump to the external folder. extractDeviceInfo builds the build, heap, uptime, locale and OS
 * text used both in dumps and by other callers.
 */
package com.brarefen.im.utils;

import android.os.Build;
import android.os.SystemClock;

import com.brarefen.im.utils.media.MediaStoreUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Debug services
 *
 */
public class debug {
	/**
	 * Read as elapsedRealtime milliseconds. If it is left at 0, the running time reported equals
	 * the time since boot.
	 */
	public static long mAppStartTime;
	private static exception_hdl hdl;
	public static boolean mCrashLogsPresent;
	
	// Indicates if debug is initialized
	public static boolean initialized;

	public static final void init() {
		hdl = new exception_hdl();
		Thread.setDefaultUncaughtExceptionHandler(hdl);
		
		String exceptions_dir = FastResources.SD_ROOT_PATH + "/4talk_logs/exceptions";
		try { new File(exceptions_dir).mkdirs(); } catch (Throwable ignore) { }
	}
	
	public static final void checkAndCopyLogs() {
		// The marker exists only after the handler below saved a dump before the previous process
		// was killed.
		File marker = new File(FastResources.APP_DATA_PATH + "ForceClosed.marker");
		if (marker.exists()) {
			mCrashLogsPresent = true;
			marker.delete();
			copyDumpsToSD();
		}
	}
	
	private static final void copyDumpsToSD() {
		byte buffer[] = new byte[16384];
		int readed;
		File data_dir = new File(FastResources.APP_DATA_PATH);
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return (filename.endsWith(".st"));
			}
		};
		File[] dumps = data_dir.listFiles(filter);
		for (File dump : dumps) {
			FileOutputStream fos = null;
			FileInputStream fis = null;
			try {
				File out = new File(FastResources.SD_ROOT_PATH + "/4talk_logs/exceptions/" + dump.getName());
				fos = new FileOutputStream(out);
				fis = new FileInputStream(dump);
				// available() serves as the end-of-data test, and each read of up to 16 KB writes
				// exactly the bytes it returned.
				while (fis.available() > 0) {
					readed = fis.read(buffer, 0, 16384);
					fos.write(buffer, 0, readed);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				MediaStoreUtils.closeStream(fos);
				MediaStoreUtils.closeStream(fis);
			}
			// The dump is deleted after the copy attempt whatever its outcome, so each crash file
			// is processed once.
			dump.delete();
		}
	}

	public static String extractDeviceInfo(boolean header_and_footer) {
		StringBuilder buf = new StringBuilder();
		
		if (header_and_footer) buf.append("=== LOG START/DEVICE INFO ===\n");
		
		buf.append("BOARD: " + android.os.Build.BOARD + "\n");
		buf.append("BRAND: " + android.os.Build.BRAND + "\n");
		buf.append("FINGERPRINT: " + android.os.Build.FINGERPRINT + "\n");
		buf.append("ID: " + android.os.Build.ID + "\n");
		buf.append("MANUFACTURER: " + android.os.Build.MANUFACTURER + "\n");
		buf.append("MODEL: " + android.os.Build.MODEL + "\n");
		buf.append("PRODUCT: " + android.os.Build.PRODUCT + "\n");
		buf.append("TAGS: " + android.os.Build.TAGS + "\n");		
		buf.append("TYPE: " + android.os.Build.TYPE + "\n");
		buf.append("USER: " + android.os.Build.USER + "\n\n");
		
		buf.append("------- JAVA HEAP INFO ------\n");
		Runtime runtime = Runtime.getRuntime();
		
		long max_memory = runtime.maxMemory();
		long total_memory = runtime.totalMemory();
		long alloc_memory = total_memory - runtime.freeMemory();
		// Multiplied before dividing in long arithmetic; for example, 48 MB allocated of a 64 MB
		// maximum gives 100*48/64 = 75.
		int percentage = (int) (100 * alloc_memory / max_memory);
		
		buf.append("Max:         " + max_memory + " bytes (" + StringUtils.getSizeLabel(max_memory) + ")\n");
		buf.append("Size:        " + total_memory + " bytes (" + StringUtils.getSizeLabel(total_memory) + ")\n");
		buf.append("Allocated:   " + alloc_memory + " bytes (" + StringUtils.getSizeLabel(alloc_memory) + ")\n");
		buf.append("Occupied:    " + percentage + " %\n");
		buf.append("-----------------------------\n\n");
		buf.append("APP VER: 2.0.75\n");
		
		// Integer division truncates to whole seconds.
		buf.append("App running time: " + (SystemClock.elapsedRealtime() - mAppStartTime) / 1000 + " seconds\n");
		
		buf.append("OS Locale: " + Locale.getDefault().getISO3Language() + " (" + Locale.getDefault().getDisplayName() + ")\n");
		buf.append("OS Version: " + Build.VERSION.SDK_INT + " " + Build.VERSION.RELEASE + "\n");
		
		if (header_and_footer) buf.append("=============================\n");
		
		return buf.toString();
	}

	private static class exception_hdl implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			try {
				if (LOG.isLogEnabled()) {
					LOG.DO("4talk:stack_dump", "Exception handled! Saving stack trace ...");
					LOG.DO("4talk:stack_dump:trace", "Details", ex);
				}
				// The timestamp in the name keeps dumps from separate crashes apart.
				File dump = new File(FastResources.APP_DATA_PATH + "stack_trace_" + StringUtils.getLOGFormattedString(TimeUtils.currentNotAutoReset()) + ".st");
				if (!dump.exists()) dump.createNewFile();
				PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(dump)));
				out.print("=== 4talk Stack Dump File ===\n");
				out.print(extractDeviceInfo(false));
				ex.printStackTrace(out);
				out.close();
				File marker = new File(FastResources.APP_DATA_PATH + "ForceClosed.marker");
				// Created only after the dump is written without an exception, since both steps
				// share one try block.
				marker.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The process is killed even if saving failed, so the platform's default crash
			// handling never runs.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
