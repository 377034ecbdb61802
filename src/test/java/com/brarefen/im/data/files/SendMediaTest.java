package com.brarefen.im.data.files;

import static com.brarefen.im.data.files.ChatSteps.attach;
import static com.brarefen.im.data.files.ChatSteps.file;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import com.brarefen.im.R;
import com.brarefen.im.data.messaging.messages.MapMessage;
import com.brarefen.im.main.TalkApplication;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.ui.activities.ChatHolderActivity;
import com.brarefen.im.ui.activities.FileSelectActivity;
import com.brarefen.im.ui.activities.GalleryActivity;
import com.brarefen.im.ui.activities.GalleryPreviewActivity;
import com.brarefen.im.ui.activities.PermissionsDialog;
import com.brarefen.im.ui.activities.PositionSelectActivity;
import com.brarefen.im.utils.FastResources;

/**
 * Jobs 25-28, 30 and 31: the app's user sends photos, a camera shot, videos, voice, a file and a
 * place to a friend, who gets the same bytes from the server. The host's parts (media store,
 * camera, microphone, location, geocoder) are answered here.
 */
@Config(shadows = { ProvidersShadow.class, SendMediaTest.Thumbnails.class, SendMediaTest.Microphone.class, SendMediaTest.Places.class })
public class SendMediaTest extends AppTestCase {
	/** Host part: the system's media store, serving the pictures and videos on the device. */
	public static class MediaStoreProvider extends ContentProvider {
		static final List<Object[]> sImages = new ArrayList<Object[]>();
		static final String[] COLUMNS = { "_id", "bucket_id", "bucket_display_name", "_data", "datetaken", "orientation", "_display_name" };

		@Override
		public boolean onCreate() {
			sImages.clear();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			for (Object[] image : sImages)
				if (uri.getLastPathSegment().equals(String.valueOf(image[0])) || uri.getLastPathSegment().equals("media"))
					cursor.addRow(image);
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(path(Long.parseLong(uri.getLastPathSegment()))), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		static String path(long id) {
			for (Object[] image : sImages)
				if (image[0].equals(id))
					return (String) image[3];
			return null;
		}

		static File add(long id, int bucket, String album, String name, byte[] data) throws Exception {
			File file = new File(Environment.getExternalStorageDirectory(), album + "/" + name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
			sImages.add(new Object[] { id, bucket, album, file.getPath(), 1000L * id, 0, name });
			return file;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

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
		static byte[] sRecorded;

		@Implementation
		protected void setOutputFile(String path) {
			sPath = path;
		}

		@Implementation
		protected void stop() {
			sRecorded = amr(120);
			try (OutputStream out = new FileOutputStream(sPath)) {
				out.write(sRecorded);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Host part: the maps service's geocoder, knowing the places around one square. */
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
			Address address = new Address(Locale.US);
			address.setFeatureName(name);
			address.setAddressLine(0, line);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return address;
		}
	}

	static byte[] amr(int frames) {
		byte[] data = new byte[6 + frames * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, data, 0, 6);
		for (int i = 6; i < data.length; i++)
			data[i] = (byte) ((i - 6) % 32 == 0 ? 0x3c : i);
		return data;
	}

	static byte[] picture(int color, Bitmap.CompressFormat format) {
		Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bitmap.compress(format, 90, out);
		return out.toByteArray();
	}

	/** The copy of a sent picture that the app uploaded and its chat shows, once the message is back. */
	static byte[] sentCopy(JSONObject message) throws Exception {
		final String sid = message.getString("sid");
		TestApp.waitUntil("the sent copy of " + sid, () -> MediaDatabase.getMediaPathForSidIfSaved(sid) != null);
		return Files.readAllBytes(new File(MediaDatabase.getMediaPathForSidIfSaved(sid)).toPath());
	}

	private final Peer[] mPeer = new Peer[1];

	/** Job 25: photos from the built-in gallery (with a preview) and one from the system's. */
	@Test
	public void sendPhotosFromTheGalleries() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MediaStoreProvider.add(1, 7, "DCIM", "IMG_1.jpg", picture(Color.RED, Bitmap.CompressFormat.JPEG));
		MediaStoreProvider.add(2, 7, "DCIM", "IMG_2.jpg", picture(Color.GREEN, Bitmap.CompressFormat.JPEG));
		byte[] shot = picture(Color.BLUE, Bitmap.CompressFormat.PNG);
		MediaStoreProvider.add(3, 9, "Screenshots", "SHOT_1.png", shot);
		shadowOf(TalkApplication.INSTANCE).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ChatHolderActivity chat = ChatSteps.openChat("7101000000", mPeer);
		Peer bob = mPeer[0];
		ChatSteps.Tablet tablet = new ChatSteps.Tablet(bob);

		attach(chat, R.string.ft_add_content_attach_picture);
		GalleryActivity gallery = TestApp.openNext(GalleryActivity.class);
		TestApp.settle(500);
		assertTrue(TestApp.texts(gallery.getWindow().getDecorView()).containsAll(Arrays.asList("DCIM", "2", "Screenshots", "1")));
		GridView grid = (GridView) gallery.findViewById(R.id.ft_gallery_grid);
		assertTrue(ChatSteps.click(grid, "DCIM"));
		TestApp.settle(500);
		assertEquals(2, grid.getAdapter().getCount());
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
		GalleryPreviewActivity preview = TestApp.openNext(GalleryPreviewActivity.class);
		TestApp.settle(500);
		assertNotNull(((ImageView) preview.findViewById(R.id.ft_gallery_preview_image)).getDrawable());
		preview.finish();
		shadowOf(grid).performItemClick(0);
		shadowOf(grid).performItemClick(1);
		assertTrue(TestApp.texts(gallery.getWindow().getDecorView()).contains("Send (2/20)"));
		gallery.findViewById(R.id.ft_gallery_send_button).performClick();
		List<JSONObject> photos = ChatSteps.received(bob, 2);
		for (JSONObject photo : photos)
			assertArrayEquals(sentCopy(photo), tablet.download(file(photo.getString("body")).getString("link")));
		assertEquals(new java.util.HashSet<String>(Arrays.asList("IMG_1.jpg", "IMG_2.jpg")), new java.util.HashSet<String>(Arrays.asList(
				file(photos.get(0).getString("body")).getString("name"), file(photos.get(1).getString("body")).getString("name"))));

		attach(chat, R.string.ft_add_content_attach_picture);
		gallery = TestApp.openNext(GalleryActivity.class);
		gallery.findViewById(R.id.ft_system_gallery_btn).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
		JSONObject sent = file(ChatSteps.receivedBody(bob));
		assertEquals("SHOT_1.png", sent.getString("name"));
		assertArrayEquals(shot, tablet.download(sent.getString("link")));
	}

	/** Job 26: the first photo asks for the storage permission, then the camera shoots into the app's file. */
	@Test
	public void takeAPhotoAndSendIt() throws Exception {
		ChatHolderActivity chat = ChatSteps.openChat("7101000001", mPeer);
		attach(chat, R.string.ft_add_content_attach_photo);
		PermissionsDialog prompt = TestApp.openNext(PermissionsDialog.class);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(prompt).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(TalkApplication.INSTANCE).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		prompt.onRequestPermissionsResult(shadowOf(prompt).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		TestApp.idle();

		IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue((camera.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
		try (OutputStream out = TalkApplication.INSTANCE.getContentResolver().openOutputStream(output)) {
			out.write(picture(Color.YELLOW, Bitmap.CompressFormat.JPEG));
		}
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		JSONObject photo = ChatSteps.received(mPeer[0], 1).get(0);
		JSONObject sent = file(photo.getString("body"));
		assertEquals(output.getLastPathSegment(), sent.getString("name"));
		assertArrayEquals(sentCopy(photo), new ChatSteps.Tablet(mPeer[0]).download(sent.getString("link")));
	}

	/** Job 27: a video recorded by the camera app the user picks in the chooser, then one from the gallery. */
	@Test
	public void recordOrPickAVideoAndSendIt() throws Exception {
		shadowOf(TalkApplication.INSTANCE).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ResolveInfo camera_app = new ResolveInfo();
		camera_app.activityInfo = new ActivityInfo();
		camera_app.activityInfo.packageName = "com.example.camera";
		camera_app.activityInfo.name = "com.example.camera.Record";
		shadowOf(TalkApplication.INSTANCE.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera_app);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		byte[] holiday = "\0\0\0\u0018ftypmp42 holiday".getBytes("ISO-8859-1");
		MediaStoreProvider.add(5, 4, "Movies", "holiday.mp4", holiday);
		ChatHolderActivity chat = ChatSteps.openChat("7101000002", mPeer);
		ChatSteps.Tablet tablet = new ChatSteps.Tablet(mPeer[0]);

		attach(chat, R.string.ft_add_content_attach_video);
		IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
		Intent record = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(new ComponentName("com.example.camera", "com.example.camera.Record"), record.getComponent());
		byte[] recorded = "\0\0\0\u0018ftypmp42 recorded".getBytes("ISO-8859-1");
		try (OutputStream out = TalkApplication.INSTANCE.getContentResolver().openOutputStream((Uri) record.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(recorded);
		}
		shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		String body = ChatSteps.receivedBody(mPeer[0]);
		assertTrue(body, body.startsWith("[extra ver=\"1\" type=\"video\""));
		assertArrayEquals(recorded, tablet.download(file(body).getString("link")));

		attach(chat, R.string.ft_add_content_attach_video);
		chooser = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/5")));
		assertArrayEquals(holiday, tablet.download(file(ChatSteps.receivedBody(mPeer[0])).getString("link")));
	}

	/** Job 28: a voice message by tap (record, stop, send) and by the fast button after its first-time notice. */
	@Test
	public void recordAndSendVoiceMessages() throws Exception {
		shadowOf(TalkApplication.INSTANCE).grantPermissions(Manifest.permission.RECORD_AUDIO);
		shadowOf(TalkApplication.INSTANCE.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		ChatHolderActivity chat = ChatSteps.openChat("7101000003", mPeer);
		ChatSteps.Tablet tablet = new ChatSteps.Tablet(mPeer[0]);

		attach(chat, R.string.ft_add_content_attach_audio);
		Dialog recorder = ShadowDialog.getLatestDialog();
		assertTrue(TestApp.texts(recorder.getWindow().getDecorView()).contains("Tap to record"));
		recorder.findViewById(R.id.ft_audio_recording_main_action).performClick();
		assertTrue(TestApp.texts(recorder.getWindow().getDecorView()).contains("Recording…"));
		TestApp.settle(1500);
		recorder.findViewById(R.id.ft_audio_recording_main_action).performClick();
		assertTrue(TestApp.texts(recorder.getWindow().getDecorView()).get(0).startsWith("Recorded: "));
		recorder.findViewById(R.id.ft_audio_recording_send).performClick();
		JSONObject voice = file(ChatSteps.receivedBody(mPeer[0]));
		assertArrayEquals(Microphone.sRecorded, tablet.download(voice.getString("link")));
		assertTrue(voice.getString("name").endsWith(".amr"));

		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		DialogFragment notice = notice(chat);
		assertTrue(ChatSteps.click(notice.getView(), chat.getString(R.string.ft_yes)));
		TestApp.idle();
		recorder = ShadowDialog.getLatestDialog();
		assertTrue(TestApp.texts(recorder.getWindow().getDecorView()).contains("Recording…"));
		TestApp.settle(1500);
		recorder.findViewById(R.id.ft_audio_recording_main_action).performClick();
		assertArrayEquals(Microphone.sRecorded, tablet.download(file(ChatSteps.receivedBody(mPeer[0])).getString("link")));

		TestApp.settle(600);
		chat.findViewById(R.id.ft_chat_send_btn).performClick();
		TestApp.idle();
		assertEquals(null, notice(chat));
		recorder = ShadowDialog.getLatestDialog();
		assertTrue(recorder.isShowing());
		recorder.findViewById(R.id.ft_audio_recording_close).performClick();
	}

	private static DialogFragment notice(ChatHolderActivity chat) {
		TestApp.idle();
		for (Fragment f : chat.getSupportFragmentManager().getFragments())
			if (f instanceof DialogFragment && f.isAdded())
				return (DialogFragment) f;
		return null;
	}

	/** Job 30: a file picked in the app's own file browser. */
	@Test
	public void sendAFileFromStorage() throws Exception {
		shadowOf(TalkApplication.INSTANCE).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		File documents = new File(Environment.getExternalStorageDirectory(), "Documents");
		documents.mkdirs();
		byte[] notes = "Shopping: bread, milk.\n".getBytes("UTF-8");
		Files.write(new File(documents, "notes.txt").toPath(), notes);
		ChatHolderActivity chat = ChatSteps.openChat("7101000004", mPeer);

		attach(chat, R.string.ft_add_content_attach_file);
		IntentForResult browse = shadowOf(chat).getNextStartedActivityForResult();
		FileSelectActivity browser = TestApp.open(browse.intent);
		ListView files = (ListView) browser.findViewById(R.id.ft_file_select_list);
		assertTrue(ChatSteps.click(files, "Documents"));
		assertTrue(ChatSteps.click(files, "notes.txt"));
		assertTrue(browser.isFinishing());
		shadowOf(chat).receiveResult(browse.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		JSONObject sent = file(ChatSteps.receivedBody(mPeer[0]));
		assertEquals("notes.txt", sent.getString("name"));
		assertArrayEquals(notes, new ChatSteps.Tablet(mPeer[0]).download(sent.getString("link")));
	}

	/** Job 31: the picker centres on the user's position and lists the places there; one is sent. */
	@Test
	public void sendAPlaceNearby() throws Exception {
		shadowOf(TalkApplication.INSTANCE).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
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
		final ListView places = (ListView) picker.findViewById(R.id.ft_map_nearest_objects_list);
		TestApp.waitUntil("places nearby", () -> places.getAdapter() != null && places.getAdapter().getCount() == 2);
		assertTrue(TestApp.texts(picker.getWindow().getDecorView()).contains("1 Harbour St"));
		assertTrue(ChatSteps.click(places, "Old Bridge"));
		shadowOf(chat).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		String body = ChatSteps.receivedBody(mPeer[0]);
		assertTrue(MapMessage.itIsLocationMessage(body));
		JSONObject place = ChatSteps.extra(body);
		assertEquals("Old Bridge", place.getString("name"));
		assertEquals("2 River Rd", place.getString("address"));
		assertEquals(59.9401, place.getDouble("lat"), 1e-9);
		assertEquals(30.3170, place.getDouble("long"), 1e-9);
	}
}
