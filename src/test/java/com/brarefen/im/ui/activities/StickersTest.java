package com.brarefen.im.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.brarefen.im.R;
import com.brarefen.im.data.stickers.Galleries;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.facebook.LoginActivity;
import com.facebook.widget.WebDialog;

/**
 * Jobs 51-53: the stickers store and "my stickers", a pack's preview and purchase, a social pack.
 * The local server sells Shapes (free, everyone's from the start), Rings (free), Stars (paid) and
 * Diamonds (social).
 */
public class StickersTest extends AppTestCase {
	private static final String STORE = "[Shapes, Local server, Rings, Local server, Free, Stars, Local server, Diamonds, Local server, Share]";

	@Test
	public void storeAndMyStickers() throws Exception {
		TestApp.registerAndLogIn("70000005101", "Ann", "Lee");
		Peer tablet = Peer.register("70000005101", "Ann", "Lee"); // the user's other device
		StickersManagerActivity manager = TestApp.open(StickersManagerActivity.class);
		ListView store = page(manager, 0);
		TestApp.waitUntil("the store with its pictures", () -> STORE.equals(TestApp.texts(store).toString()) && logosShown(store));
		assertEquals(View.VISIBLE, row(store, "Shapes").findViewById(R.id.ft_bought_icon).getVisibility());
		row(store, "Rings").findViewById(R.id.ft_btn_buy).performClick();
		TestApp.waitUntil("Rings bought", () -> row(store, "Rings").findViewById(R.id.ft_bought_icon).getVisibility() == View.VISIBLE);

		tab(manager, 1);
		ListView mine = page(manager, 1);
		TestApp.waitUntil("both packs active", () -> TestApp.texts(mine).toString()
				.equals("[ACTIVE, Shapes, Plain shapes in many colours, Rings, Rings and gems]"));
		// Rings dragged by its handle above Shapes, then Shapes hidden
		drag(manager, row(mine, "Rings").findViewById(R.id.ft_sticker_sort_anchor), row(mine, "Shapes"));
		assertEquals("[ACTIVE, Rings, Rings and gems, Shapes, Plain shapes in many colours]", TestApp.texts(mine).toString());
		row(mine, "Shapes").findViewById(R.id.ft_gallery_mode).performClick();
		TestApp.idle();
		assertEquals("[ACTIVE, Rings, Rings and gems, HIDDEN, Shapes, Plain shapes in many colours]", TestApp.texts(mine).toString());
		// leaving the tab sends the order; the other device learns it
		tab(manager, 0);
		TestApp.waitUntil("the order on the tablet", () -> {
			try {
				for (JSONObject event : tablet.poll())
					if ("502".equals(event.getString("type")) && "[2]".equals(event.getJSONArray("ids").toString()))
						return true;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return false;
		});
		// a pack opens from the list
		tab(manager, 1);
		StickersPreviewActivity preview = openPack(mine, "Shapes");
		assertTrue(TestApp.texts(preview.getWindow().getDecorView()).contains("Plain shapes in many colours"));
		assertEquals(View.VISIBLE, preview.findViewById(R.id.ft_bought_icon).getVisibility());
	}

	@Test
	public void freePackBoughtAndDownloadedPaidPackStaysLocked() throws Exception {
		TestApp.registerAndLogIn("70000005201", "Ann", "Lee");
		StickersManagerActivity manager = TestApp.open(StickersManagerActivity.class);
		ListView store = page(manager, 0);
		TestApp.waitUntil("the store", () -> STORE.equals(TestApp.texts(store).toString()));
		StickersPreviewActivity preview = openPack(store, "Rings");
		// the demo stickers show before the pack is bought
		TestApp.waitUntil("demo stickers", () -> preview.findViewById(R.id.ft_gallery_preview).getVisibility() == View.VISIBLE);
		assertEquals("Free", ((TextView) preview.findViewById(R.id.ft_btn_buy)).getText().toString());
		preview.findViewById(R.id.ft_btn_buy).performClick();
		TestApp.waitUntil("Rings bought and downloaded", () -> preview.findViewById(R.id.ft_bought_icon).getVisibility() == View.VISIBLE
				&& Galleries.isGalleryDownloaded(2));
		assertEquals(View.GONE, preview.findViewById(R.id.ft_btn_buy_container).getVisibility());
		TestApp.waitUntil("tell friends offered", () -> preview.findViewById(R.id.ft_stickers_social_tell_friends_btn).getVisibility() == View.VISIBLE);

		// a paid pack needs the store's billing, which this host lacks: no price, nothing to press
		StickersPreviewActivity paid = openPack(store, "Stars");
		TestApp.settle(1000);
		assertEquals(View.GONE, paid.findViewById(R.id.ft_btn_buy).getVisibility());
		assertEquals(View.VISIBLE, paid.findViewById(R.id.ft_btn_buy_progress).getVisibility());
		assertEquals(View.GONE, paid.findViewById(R.id.ft_bought_icon).getVisibility());
		assertEquals(View.GONE, row(store, "Stars").findViewById(R.id.ft_bought_icon).getVisibility());
	}

	@Test
	public void socialPackPostFailsHere() throws Exception {
		TestApp.registerAndLogIn("70000005301", "Ann", "Lee");
		StickersManagerActivity manager = TestApp.open(StickersManagerActivity.class);
		ListView store = page(manager, 0);
		TestApp.waitUntil("the store", () -> STORE.equals(TestApp.texts(store).toString()));
		StickersPreviewActivity preview = openPack(store, "Diamonds");
		View get = preview.findViewById(R.id.ft_stickers_social_get_btn);
		TestApp.waitUntil("get stickers offered", () -> get.getVisibility() == View.VISIBLE);
		get.performClick();
		TestApp.idle();
		View social = preview.findViewById(R.id.ft_stickers_social_container);
		assertTrue(TestApp.texts(social).containsAll(Arrays.asList("Share on Facebook", "Share on Twitter", "Share on VKontakte")));
		assertFalse(TestApp.texts(social).contains("Share on Google+"));

		// Twitter: the pack's picture comes from the public site, the stand-in has no account signed in
		TextView twitter = preview.findViewById(R.id.ft_stickers_social_twitter_btn);
		twitter.performClick();
		TestApp.waitUntil("Twitter's failure", () -> "Could not post to the social network.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Share on Twitter", twitter.getText().toString());
		assertTrue(new File(preview.getCacheDir(), "social_gallery.jpg").length() > 0);
		// Facebook: the real SDK's sign-in page cannot load on this host (its WebView reports it);
		// INTERNET is granted at install on a device, Robolectric grants no permission by itself
		Device.grant(Manifest.permission.INTERNET);
		TextView facebook = preview.findViewById(R.id.ft_stickers_social_facebook_btn);
		facebook.performClick();
		Intent[] request = new Intent[1];
		TestApp.waitUntil("Facebook's sign-in", () -> {
			for (ShadowActivity.IntentForResult next; request[0] == null && (next = shadowOf(preview).getNextStartedActivityForResult()) != null;)
				if (LoginActivity.class.getName().equals(next.intent.getComponent().getClassName()))
					request[0] = next.intent;
			return request[0] != null;
		});
		assertEquals("Posting…", facebook.getText().toString());
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, request[0]);
		shadowOf(screen.get()).setCallingActivity(preview.getComponentName());
		Activity login = screen.setup().get();
		TestApp.idle();
		WebView page = null;
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof WebDialog)
				page = Views.find(shown.getWindow().getDecorView(), WebView.class);
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", shadowOf(page).getLastLoadedUrl());
		assertTrue(login.isFinishing());
		int toasts = ShadowToast.shownToastCount();
		shadowOf(preview).receiveResult(request[0], shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		TestApp.idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Could not post to the social network.", ShadowToast.getTextOfLatestToast());
		assertEquals("Share on Facebook", facebook.getText().toString());
		assertTrue(twitter.isEnabled());
		// the pack stays locked
		assertEquals(View.GONE, preview.findViewById(R.id.ft_bought_icon).getVisibility());
		assertEquals(View.VISIBLE, get.getVisibility());
	}

	private static ListView page(StickersManagerActivity manager, int index) {
		ViewPager pager = manager.findViewById(R.id.ft_stickers_pager);
		return (ListView) ((ViewGroup) pager.getChildAt(index)).getChildAt(0);
	}

	/** The row of the pack in the list (a title view with the name). */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.ft_title);
			if (title != null && name.equals(title.getText().toString()))
				return list.getChildAt(i);
		}
		throw new AssertionError("no " + name + " in " + TestApp.texts(list));
	}

	private static StickersPreviewActivity openPack(ListView store, String name) {
		View row = row(store, name);
		store.performItemClick(row, store.getPositionForView(row), 0);
		return TestApp.openNext(StickersPreviewActivity.class);
	}

	private static boolean logosShown(ListView list) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((ImageView) list.getChildAt(i).findViewById(R.id.ft_gallery_logo)).getDrawable() == null)
				return false;
		return true;
	}

	/**
	 * A tap on the tab; the pager slides to the page. The slide moves as the window draws, which
	 * it does not here: the test makes the draw's call once the slide's time is up.
	 */
	private static void tab(StickersManagerActivity manager, int index) {
		((ViewGroup) manager.findViewById(R.id.ft_stickers_tabs)).getChildAt(index).performClick();
		frames(600);
		manager.findViewById(R.id.ft_stickers_pager).computeScroll();
		frames(50);
	}

	/** A finger on the handle, moved onto the target row, lifted. */
	private static void drag(Activity activity, View handle, View target) {
		View root = activity.getWindow().getDecorView();
		int[] at = new int[2];
		handle.getLocationOnScreen(at);
		float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
		target.getLocationOnScreen(at);
		float to = at[1] + 5;
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			frames(20);
			root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10, 0));
		}
		frames(20);
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
		frames(600);
	}

	/**
	 * Lets the clock run frame by frame. The list's animations repost themselves until their time
	 * is up, so the looper runs what is due a frame at a time instead of until it is empty.
	 */
	private static void frames(long millis) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		for (long passed = 0; passed < millis; passed += 16) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int i = 0; i < 100 && !looper.isIdle(); i++)
				looper.runOneTask();
		}
	}
}
