package com.brarefen.im.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.TestApp;

/** Job 66: the file picker's storage prompt opens from the application context and, once granted, the card is listed again. */
public class PermissionsTest extends AppTestCase {
	@Test
	public void filePickerAsksForStorageAndListsTheCardAgainOnceGranted() throws Exception {
		FileSelectActivity picker = TestApp.open(FileSelectActivity.class);
		Intent ask = TestApp.nextStarted();
		assertEquals(PermissionsDialog.class.getName(), ask.getComponent().getClassName());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "holiday.mp3").createNewFile());
		assertFalse(TestApp.texts(picker.getWindow().getDecorView()).contains("holiday.mp3"));

		PermissionsDialog prompt = TestApp.open(ask);
		ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, request.requestedPermissions);
		Device.grant(request.requestedPermissions);
		prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		TestApp.idle();
		assertTrue(prompt.isFinishing());
		assertTrue(TestApp.texts(picker.getWindow().getDecorView()).contains("holiday.mp3"));
	}
}
