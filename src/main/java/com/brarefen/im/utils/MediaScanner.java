/*
 * Hides and unhides a directory from the media library by creating or deleting a .nomedia marker
 * and then requesting a rescan. hideDir and unhideDir choose the rescan by SDK level. From API 16
 * they post a MediaScannerConnection call through MT.post; below that they broadcast
 * ACTION_MEDIA_MOUNTED for external storage. scanFile separately broadcasts a scan request for a
 * single file.
 */
package com.brarefen.im.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.utils.multithreading.MT;
import com.brarefen.im.utils.multithreading.MTTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner {

    public static void scanFile(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The file URI tells the media scanner which path to index.
        intent.setData(Uri.fromFile(new File(path)));
        TalkApplication.INSTANCE.sendBroadcast(intent);
    }

	public static boolean hideDir(String path) {
        path = FileUtils.fixSlashes(path);
        String noMediaFilePath = path + File.separator + ".nomedia";

        boolean result = false;
		// Counts as success when the marker was just created or already existed.
		if(FileUtils.makeFile(noMediaFilePath) || FileUtils.checkIsFileExists(noMediaFilePath)) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // android 4.1, api level 16
                scanFileAsync(noMediaFilePath);
            } else {
                // Below API 16, external storage is announced as mounted to trigger a wider
                // rescan.
                sendMediaMounted();
            }
            result = true;
        }

		return result;
	}

	@SuppressLint("NewApi")
	public static boolean unhideDir(String path) {
        boolean result = false;

        path = FileUtils.fixSlashes(path);
        String noMediaFilePath = path + File.separator + ".nomedia";

		// A marker that is already gone still counts as success.
		if(FileUtils.delete(noMediaFilePath) || !FileUtils.checkIsFileExists(noMediaFilePath)) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // android 3.0.0, api level 11
				// Removes the marker's row from the external Files table by matching its DATA
				// path. MediaStore.Files exists only from API 11.
				Uri uri = MediaStore.Files.getContentUri("external");
				String selection = MediaStore.MediaColumns.DATA + "=?";
				String[] selectionArgs = new String[] {noMediaFilePath};
                TalkApplication.INSTANCE.getContentResolver().delete(uri, selection, selectionArgs);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // android 4.1, api level 16
                // The directory's files are rescanned, rather than the marker, so they are indexed
                // again.
                scanDirectoryAsync(path);
            } else {
                sendMediaMounted();
            }
            result = true;
        }

		return result;
	}

	private static void sendMediaMounted() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
        intent.setData(Uri.fromFile(Environment.getExternalStorageDirectory()));
        TalkApplication.INSTANCE.sendBroadcast(intent);
	}

    private static void scanFileAsync(final String path) {
        MT.post("misc_workline", new MTTask() {
            @Override
            public void execute() {
                MediaScannerConnection.scanFile(TalkApplication.INSTANCE, new String[]{path}, null, null);
            }
        });
    }

    private static void scanDirectoryAsync(final String path) {
        MT.post("misc_workline", new MTTask() {
            @Override
            public void execute() {
                List<String> fileList = new ArrayList<>();
                FileUtils.listFiles(fileList, path, null, false);
                // An empty listing requests no scan.
                if(fileList.size() > 0) {
                    MediaScannerConnection.scanFile(TalkApplication.INSTANCE, fileList.toArray(new String[fileList.size()]), null, null);
                }
            }
        });
    }
}
