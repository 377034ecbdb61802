package com.brarefen.im.data.files;

import static com.brarefen.im.data.files.ChatSteps.attach;
import static com.brarefen.im.data.files.ChatSteps.file;
import static com.brarefen.im.data.files.ChatSteps.picture;
import static com.brarefen.im.data.files.ChatSteps.receivedBody;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import com.brarefen.im.R;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.MediaStoreProvider;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.ProvidersShadow;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.ui.activities.ChatHolderActivity;
import com.brarefen.im.ui.activities.FileSelectActivity;
import com.brarefen.im.ui.activities.GalleryActivity;
import com.brarefen.im.ui.activities.GalleryPreviewActivity;
import com.brarefen.im.ui.activities.PermissionsDialog;
import com.brarefen.im.ui.activities.PositionSelectActivity;
import com.brarefen.im.ui.controls.AttachPanel;

/**
 * Jobs 25-28, 30, 31: the user sends photos, a camera shot, videos, voice, a file and a place; the
 * friend gets the bytes the app sent. The host's media store, camera, microphone, location and
 * geocoder are answered here.
 */
@Config(shadows = { ProvidersShadow.class, SendMediaTest.Thumbnails.class, SendMediaTest.Microphone.class, SendMediaTest.Places.class })
public class SendMediaTest extends AppTestCase {
	/** Host part: the media store's thumbnails, made from the picture itself. */
	@Implements(MediaStore.Images.Thumbnails.class)
	public static class Thumbnails {
		@Implementation
		protected static Bitmap getThumbnail(ContentResolver resolver, long id, int kind, BitmapFactory.Options options) {
			return BitmapFactory.decodeFile(MediaStoreProvider.path(id));
		}
	}

	/** Host part: the microphone records AMR frames into the file the app names, until stopped. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		static String sPath;
		static byte[] sRecorded = ChatSteps.amr(120);

		@Implementation
		protected void setOutputFile(String path) {
			sPath = path;
		}

		@Implementation
		protected void stop() {
			try {
				Files.write(new File(sPath).toPath(), sRecorded);
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Host part: the maps service's geocoder, knowing two places by a square. */
	@Implements(Geocoder.class)
	public static class Places {
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			List<Address> places = Arrays.asList(place("Blue Cafe", "1 Harbour St", 59.9391, 30.3158), place("Old Bridge", "2 River Rd", 59.9401, 30.3170));
			return places.subList(0, Math.min(max, places.size()));
		}

		private static Address place(String name, String line, double latitude, double longitude) {
			Address place = new Address(Locale.US);
			place.setFeatureName(name);
			place.setAddressLine(0, line);
			place.setLatitude(latitude);
			place.setLongitude(longitude);
			return place;
		}
	}

	private final Peer[] mPeer = new Peer[1];

	/** The copy of a sent picture that the app uploaded and its chat shows, once the message is back. */
	private static byte[] sentCopy(JSONObject message) throws Exception {
		String sid = message.getString("sid");
		long size = file(message.getString("body")).getLong("filesize");
		TestApp.waitUntil("the sent copy of " + sid, () -> MediaDatabase.getMediaPathForSidIfSaved(sid) != null
				&& new File(MediaDatabase.getMediaPathForSidIfSaved(sid)).length() == size);
		return Files.readAllBytes(new File(MediaDatabase.getMediaPathForSidIfSaved(sid)).toPath());
	}

	/** Job 25: two photos from the built-in gallery (one previewed first), then one from the system's. */
	@Test
	public void sendPhotosFromTheGalleries() throws Exception {
		MediaStoreProvider.install();
		MediaStoreProvider.addFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1, "DCIM", "IMG_1.jpg", picture(Color.RED, CompressFormat.JPEG));
		MediaStoreProvider.addFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2, "DCIM", "IMG_2.jpg", picture(Color.GREEN, CompressFormat.JPEG));
		byte[] shot = picture(Color.BLUE, CompressFormat.PNG);
		MediaStoreProvider.addFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 3, "Screenshots", "SHOT_1.png", shot);
		Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ChatHolderActivity chat = ChatSteps.openChat("7101000000", mPeer);
		Peer tablet = mPeer[0].device("tablet");

		attach(chat, R.string.ft_add_content_attach_picture);
		GalleryActivity gallery = TestApp.openNext(GalleryActivity.class);
		View albums = gallery.getWindow().getDecorView();
		TestApp.waitUntil("the albums", () -> TestApp.texts(albums).containsAll(Arrays.asList("DCIM", "2", "Screenshots", "1")));
		GridView grid = (GridView) gallery.findViewById(R.id.ft_gallery_grid);
		assertTrue(Views.click(grid, "DCIM"));
		assertEquals(2, grid.getAdapter().getCount());
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		GalleryPreviewActivity preview = TestApp.openNext(GalleryPreviewActivity.class);
		TestApp.settle(300);
		assertNotNull(((ImageView) preview.findViewById(R.id.ft_gallery_preview_image)).getDrawable());
		preview.finish();
		shadowOf(grid).performItemClick(0);
		shadowOf(grid).performItemClick(1);
		assertTrue(TestApp.texts(gallery.getWindow().getDecorView()).contains("Send (2/20)"));
		gallery.findViewById(R.id.ft_gallery_send_button).performClick();
		HashSet<String> names = new HashSet<String>();
		for (JSONObject photo : mPeer[0].events("401", 2)) {
			JSONObject sent = file(photo.getString("body"));
			names.add(sent.getString("name"));
			assertArrayEquals(sentCopy(photo), tablet.download(sent.getString("link")));
		}
		assertEquals(new HashSet<String>(Arrays.asList("IMG_1.jpg", "IMG_2.jpg")), names);

		attach(chat, R.string.ft_add_content_attach_picture);
		TestApp.openNext(GalleryActivity.class).findViewById(R.id.ft_system_gallery_btn).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		JSONObject sent = file(receivedBody(mPeer[0]));
		assertEquals("SHOT_1.png", sent.getString("name"));
		assertArrayEquals(shot, tablet.download(sent.getString("link")));
	}

	/** Job 26: the first photo asks for the storage permission, then the camera shoots into the app's file; a shot the camera did not write is refused. */
	@Test
	public void takeAPhotoAndSendIt() throws Exception {
		ChatHolderActivity chat = ChatSteps.openChat("7101000001", mPeer);
		attach(chat, R.string.ft_add_content_attach_photo);
		PermissionsDialog prompt = TestApp.openNext(PermissionsDialog.class);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(prompt).getLastRequestedPermission().requestedPermissions[0]);
		Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });

		IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = TalkApplication.INSTANCE.getContentResolver().openOutputStream(output)) {
			out.write(picture(Color.YELLOW, CompressFormat.JPEG));
		}
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		JSONObject photo = mPeer[0].events("401", 1).get(0);
		JSONObject sent = file(photo.getString("body"));
		assertEquals(output.getLastPathSegment(), sent.getString("name"));
		assertArrayEquals(sentCopy(photo), mPeer[0].device("tablet").download(sent.getString("link")));

		attach(chat, R.string.ft_add_content_attach_photo);
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		TestApp.settle(1500);
		assertTrue(Views.answer(chat, chat.getString(R.string.ft_ok)).contains(chat.getString(R.string.ft_add_content_overlay_invalid_file_error)));
		assertTrue(mPeer[0].events("401", 0).isEmpty());
	}

	/** Job 27: a video recorded by the camera app picked in the chooser, then one picked from the gallery. */
	@Test
	public void recordOrPickAVideoAndSendIt() throws Exception {
		Device.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ResolveInfo recorder = new ResolveInfo();
		recorder.activityInfo = new ActivityInfo();
		recorder.activityInfo.packageName = "com.example.camera";
		recorder.activityInfo.name = "com.example.camera.Record";
		shadowOf(TalkApplication.INSTANCE.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), recorder);
		MediaStoreProvider.install();
		byte[] holiday = "\0\0\0\u0018ftypmp42 holiday".getBytes("ISO-8859-1"), recorded = "\0\0\0\u0018ftypmp42 recorded".getBytes("ISO-8859-1");
		MediaStoreProvider.addFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 5, "Movies", "holiday.mp4", holiday);
		ChatHolderActivity chat = ChatSteps.openChat("7101000002", mPeer);
		Peer tablet = mPeer[0].device("tablet");

		attach(chat, R.string.ft_add_content_attach_video);
		IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
		Intent record = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals("com.example.camera.Record", record.getComponent().getClassName());
		try (OutputStream out = TalkApplication.INSTANCE.getContentResolver().openOutputStream((Uri) record.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(recorded);
		}
		shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		String body = receivedBody(mPeer[0]);
		assertTrue(body, body.startsWith("[extra ver=\"1\" type=\"video\""));
		assertArrayEquals(recorded, tablet.download(file(body).getString("link")));

		attach(chat, R.string.ft_add_content_attach_video);
		chooser = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/5")));
		assertArrayEquals(holiday, tablet.download(file(receivedBody(mPeer[0])).getString("link")));
	}

	/** Job 28: voice by tap (record, stop, send), then by the fast button after its first-time notice. */
	@Test
	public void recordAndSendVoiceMessages() throws Exception {
		Device.grant(Manifest.permission.RECORD_AUDIO);
		shadowOf(TalkApplication.INSTANCE.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		ChatHolderActivity chat = ChatSteps.openChat("7101000003", mPeer);
		Peer tablet = mPeer[0].device("tablet");

		attach(chat, R.string.ft_add_content_attach_audio);
		Dialog recorder = ShadowDialog.getLatestDialog();
		assertTrue(TestApp.texts(recorder.getWindow().getDecorView()).contains("Tap to record"));
		recorder.findViewById(R.id.ft_audio_recording_main_action).performClick();
		assertTrue(TestApp.texts(recorder.getWindow().getDecorView()).contains("Recording…"));
		TestApp.settle(1500);
		recorder.findViewById(R.id.ft_audio_recording_main_action).performClick();
		assertTrue(TestApp.texts(recorder.getWindow().getDecorView()).get(0).startsWith("Recorded: "));
		recorder.findViewById(R.id.ft_audio_recording_send).performClick();
		JSONObject voice = file(receivedBody(mPeer[0]));
		assertTrue(voice.getString("name").endsWith(".amr"));
		assertArrayEquals(Microphone.sRecorded, tablet.download(voice.getString("link")));

		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		Views.answer(chat, chat.getString(R.string.ft_yes));
		recorder = ShadowDialog.getLatestDialog();
		assertTrue(TestApp.texts(recorder.getWindow().getDecorView()).contains("Recording…"));
		TestApp.settle(1500);
		recorder.findViewById(R.id.ft_audio_recording_main_action).performClick();
		assertArrayEquals(Microphone.sRecorded, tablet.download(file(receivedBody(mPeer[0])).getString("link")));

	}

	/** Job 30: a file picked in the app's own file browser. */
	@Test
	public void sendAFileFromStorage() throws Exception {
		Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE);
		File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
		documents.mkdirs();
		byte[] notes = "Shopping: bread, milk.\n".getBytes("UTF-8");
		Files.write(new File(documents, "notes.txt").toPath(), notes);
		ChatHolderActivity chat = ChatSteps.openChat("7101000004", mPeer);

		// the attach buttons turn by pages: the content follows the finger from where it went
		// down, and a tap that stops a page turn still lets the panel end on the page
		chat.findViewById(R.id.ft_chat_add_content_btn).performClick();
		TestApp.idle();
		AttachPanel panel = (AttachPanel) chat.findViewById(R.id.ft_attach_panel);
		int width = panel.getWidth();
		float y = panel.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.8f, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, width * 0.4f, y, 0));
		assertEquals((int) (width * 0.8f) - (int) (width * 0.4f), panel.getScrollX());
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, width * 0.4f, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		t = SystemClock.uptimeMillis();
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.5f, y, 0));
		panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, width * 0.5f, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(width, panel.getScrollX());
		assertTrue(Views.click(panel, chat.getString(R.string.ft_add_content_attach_file)));
		IntentForResult browse = shadowOf(chat).getNextStartedActivityForResult();
		FileSelectActivity browser = TestApp.open(browse.intent);
		ListView files = (ListView) browser.findViewById(R.id.ft_file_select_list);
		assertTrue(Views.click(files, "Documents"));
		assertTrue(Views.click(files, "notes.txt"));
		shadowOf(chat).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		JSONObject sent = file(receivedBody(mPeer[0]));
		assertEquals("notes.txt", sent.getString("name"));
		assertArrayEquals(notes, mPeer[0].device("tablet").download(sent.getString("link")));
	}

	/** Job 31: the picker centres on the user's position and lists the places there; one is sent. */
	@Test
	public void sendAPlaceNearby() throws Exception {
		Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
		ChatHolderActivity chat = ChatSteps.openChat("7101000005", mPeer);
		attach(chat, R.string.ft_add_content_attach_location);
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		PositionSelectActivity picker = TestApp.open(pick.intent);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(59.9390);
		here.setLongitude(30.3157);
		here.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) TalkApplication.INSTANCE.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).simulateLocation(here);
		ListView places = (ListView) picker.findViewById(R.id.ft_map_nearest_objects_list);
		TestApp.waitUntil("places nearby", () -> places.getAdapter() != null && places.getAdapter().getCount() == 2);
		assertTrue(TestApp.texts(picker.getWindow().getDecorView()).containsAll(Arrays.asList("1 Harbour St", "Old Bridge")));
		assertTrue(Views.click(places, "Old Bridge"));
		shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		String body = receivedBody(mPeer[0]);
		assertTrue(body, body.startsWith("[extra ver=\"1\" type=\"location\""));
		JSONObject place = ChatSteps.extra(body);
		assertEquals(Arrays.asList("Old Bridge", "2 River Rd", 59.9401, 30.3170),
				Arrays.asList(place.getString("name"), place.getString("address"), place.getDouble("lat"), place.getDouble("long")));
	}
}
