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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.PhoneBook;
import com.brarefen.im.testsupport.TestApp;

/**
 * The start: the program in its host, Robolectric. Before TalkApplication starts (see App), the
 * local server runs, the app is pointed at it and the host has its phone book; LaunchActivity opens
 * through the launcher intent and every activity the app starts is followed. Prints the front
 * screen's class and visible texts and saves a PNG of it (target/start.png).
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Start.App.class)
public class Start {
	/** TalkApplication, with the host's part done first: its start-up calls reach the local server. */
	public static class App extends TalkApplication {
		@Override
		public void onCreate() {
			System.out.println("Local server: https://" + TestApp.server().getAddress() + "/");
			TestApp.pointAtServer();
			PhoneBook.install();
			super.onCreate();
		}
	}

	@Test
	public void start() throws Exception {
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
