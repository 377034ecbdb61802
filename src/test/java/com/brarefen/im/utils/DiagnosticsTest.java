package com.brarefen.im.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.TestApp;

/**
 * Job 77: the debug log on the card (on from the start in a debuggable build, as here) begins with
 * the device info and follows the app; a crash leaves a dump that the next start copies there.
 */
public class DiagnosticsTest extends AppTestCase {
	@Test
	public void theLogAndTheCrashDumpCarryTheDeviceInfo() throws Exception {
		File logs = new File(FastResources.SD_ROOT_PATH + "4talk_logs/");
		TestApp.waitUntil("log file", () -> logs.listFiles((dir, name) -> name.endsWith(".log")) != null
				&& logs.listFiles((dir, name) -> name.endsWith(".log")).length == 1);
		File log = logs.listFiles((dir, name) -> name.endsWith(".log"))[0];
		TalkApplication.INSTANCE.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestApp.waitUntil("a line of the app", () -> read(log).contains("Broadcast handled: " + ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(read(log).startsWith("=== LOG START/DEVICE INFO ===\nBOARD: " + android.os.Build.BOARD + "\n"));

		Thread crash = new Thread(() -> {
			throw new IllegalStateException("the crash");
		});
		crash.start();
		crash.join();
		debug.checkAndCopyLogs(); // as the next start does
		File[] dumps = new File(logs, "exceptions").listFiles((dir, name) -> name.endsWith(".st"));
		assertEquals(1, dumps.length);
		String dump = read(dumps[0]);
		assertTrue(dump, dump.startsWith("=== 4talk Stack Dump File ===\nBOARD: " + android.os.Build.BOARD + "\n"));
		assertTrue(dump, dump.contains("java.lang.IllegalStateException: the crash"));
	}

	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
