package com.brarefen.im;

import java.io.File;
import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.TestApp;

/**
 * The start: the program in its host, Robolectric. The local server runs first and the app is
 * pointed at it; Robolectric has created TalkApplication from the manifest; LaunchActivity opens
 * through the launcher intent and every activity the app starts is followed. Prints the front
 * screen's class and visible texts and saves a PNG of it (target/start.png).
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		System.out.println("Local server: https://" + TestApp.server().getAddress() + "/");
		TestApp.pointAtServer();
		Intent launcher = TalkApplication.INSTANCE.getPackageManager().getLaunchIntentForPackage(TalkApplication.INSTANCE.getPackageName());
		Activity front = TestApp.follow(TestApp.open(launcher));
		TestApp.settle(500);
		View root = front.getWindow().getDecorView();
		System.out.println("Front screen: " + front.getClass().getName());
		for (String text : TestApp.texts(root))
			System.out.println("  " + text);
		Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
