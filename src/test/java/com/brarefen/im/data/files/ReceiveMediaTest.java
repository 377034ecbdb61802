package com.brarefen.im.data.files;

import static com.brarefen.im.data.files.ChatSteps.picture;
import static com.brarefen.im.data.files.ChatSteps.read;
import static com.brarefen.im.data.files.ChatSteps.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.brarefen.im.R;
import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.messaging.messages.DummyImagesCache;
import com.brarefen.im.data.messaging.messages.ExtraVideoMessage;
import com.brarefen.im.data.messaging.messages.ExtraVoiceMessage;
import com.brarefen.im.data.messaging.messages.ManyExtraFileMessage;
import com.brarefen.im.data.messaging.messages.MapMessage;
import com.brarefen.im.data.messaging.messages.OneExtraFileMessage;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.ProvidersShadow;
import com.brarefen.im.testsupport.TestApp;
import com.brarefen.im.testsupport.Views;
import com.brarefen.im.ui.activities.ChatHolderActivity;
import com.brarefen.im.ui.activities.ForwardingActivity;
import com.brarefen.im.ui.activities.InChatViewer;
import com.brarefen.im.utils.GoogleMapsCache;

/**
 * Jobs 29, 32, 35, 36: a friend sends voice, a place, pictures, videos and files; the user gets them
 * (by the auto-download rules or a tap), plays, views, opens and shares them.
 */
@Config(shadows = { ProvidersShadow.class })
public class ReceiveMediaTest extends AppTestCase {
	private final Peer[] mPeer = new Peer[1];
	private Peer mTablet;
	private ChatHolderActivity mChat;
	private ListView mMessages;

	private void openChat(String phone) throws Exception {
		Device.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mChat = ChatSteps.openChat(phone, mPeer);
		mTablet = mPeer[0].device("tablet");
		mMessages = ChatSteps.messages(mChat);
	}

	/** The peer's tablet sends a file to the user as the app does (kind "pic", "sound", "video" or null); the server makes the message. */
	private JSONObject upload(String name, byte[] data, String kind) throws Exception {
		return mTablet.upload("upload.php?local_id=" + UUID.randomUUID().toString().replace("-", "") + "&to_jid=" + URLEncoder.encode(ProfileDataManager.getJID(), "UTF-8")
				+ "&device_type=%5Bandroid%5D" + (kind == null ? "" : "&" + kind + "=1"), name, data);
	}

	private int arrived(Class<?> type, int nth) {
		return ChatSteps.arrived(mMessages, type, nth);
	}

	/** Waits until the file of a received message is on the device; returns its bytes. */
	private static byte[] downloaded(JSONObject upload) throws Exception {
		String sid = upload.getString("sid");
		TestApp.waitUntil("download of " + sid, () -> FilesProcessor.retrieveDownloader(sid) != null && FilesProcessor.retrieveDownloader(sid).isFileDownloaded());
		return Files.readAllBytes(Paths.get(FilesProcessor.retrieveDownloader(sid).getFilePath()));
	}

	private View row(int position) {
		mMessages.setSelection(position);
		TestApp.idle();
		return mMessages.getChildAt(position - mMessages.getFirstVisiblePosition());
	}

	/** Job 29: a voice message loads by itself; playing it tells the sender it was listened to. */
	@Test
	public void playAReceivedVoiceMessage() throws Exception {
		openChat("7102000000");
		byte[] voice = ChatSteps.amr(150);
		JSONObject upload = upload("Voice 1.amr", voice, "sound");
		int at = arrived(ExtraVoiceMessage.class, 0);
		assertArrayEquals(voice, downloaded(upload));
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ImageView play = (ImageView) row(at).findViewById(R.id.ft_voice_play_button);
		play.performClick();
		assertEquals(R.drawable.ft_ic_voice_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		for (JSONObject receipt : mPeer[0].events("409", 1)) {
			assertEquals(upload.getString("sid"), receipt.getString("sid"));
			assertEquals(ProfileDataManager.getJID(), ChatSteps.file(receipt.getString("body")).getJSONArray("listener").getString(0));
		}
	}

	/** Job 32: a place shows its name, address and map; a tap opens it in a maps app. */
	@Test
	public void viewAReceivedPlace() throws Exception {
		openChat("7102000001");
		ChatSteps.send(mPeer[0], ChatSteps.extraBody("location",
				new JSONObject().put("lat", "59.9401").put("long", "30.317").put("name", "Old Bridge").put("address", "2 River Rd")));
		int at = arrived(MapMessage.class, 0);
		assertTrue(TestApp.texts(row(at)).contains("Old Bridge\n2 River Rd"));
		// the bubble gets the place's map from the map service
		TestApp.waitUntil("the place's map", () -> ((BitmapDrawable) ((ImageView) row(at).findViewById(R.id.ft_map_preview)).getDrawable()).getBitmap() != DummyImagesCache.DUMMY_MAP);
		assertFalse(GoogleMapsCache.isMapBroken(59.9401, 30.317));
		tap(mMessages, at);
		Intent maps = shadowOf(mChat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, maps.getAction());
		assertEquals("geo:59.9401,30.317?q=59.9401%2C30.317(Old%20Bridge)", maps.getDataString());
	}

	/**
	 * Job 35, pictures and videos: a picture loads by itself; with loading kept for Wi-Fi (none
	 * here) the next one, like a video, waits for a tap; loaded, a tap opens the viewer.
	 */
	@Test
	public void downloadAndViewPicturesAndVideos() throws Exception {
		openChat("7102000002");
		byte[] sea = picture(Color.BLUE, CompressFormat.JPEG), hill = picture(Color.GREEN, CompressFormat.JPEG);
		assertArrayEquals(sea, downloaded(upload("sea.jpg", sea, "pic")));

		SettingsManager.putBoolean(R.string.ft_autodownload_only_via_wifi_bool, true);
		JSONObject upload = upload("hill.jpg", hill, "pic");
		int at = arrived(OneExtraFileMessage.class, 1);
		TestApp.settle(500);
		assertTrue(TestApp.texts(row(at)).contains("Download (" + hill.length + " B)"));
		tap(mMessages, at);
		assertArrayEquals(hill, downloaded(upload));
		tap(mMessages, at);
		InChatViewer viewer = TestApp.openNext(InChatViewer.class);
		assertTrue(TestApp.texts(viewer.getWindow().getDecorView()).contains("2 of 2"));
		viewer.finish();

		byte[] clip = "\0\0\0\u0018ftypmp42 clip".getBytes("ISO-8859-1");
		upload = upload("clip.mp4", clip, "video");
		at = arrived(ExtraVideoMessage.class, 0);
		tap(mMessages, at);
		assertArrayEquals(clip, downloaded(upload));
		tap(mMessages, at);
		viewer = TestApp.openNext(InChatViewer.class);
		assertTrue(TestApp.texts(viewer.getWindow().getDecorView()).contains("3 of 3"));
	}

	/** Job 35, files: a tap loads a file, the next opens it in another app; a many-files message lists its files. */
	@Test
	public void downloadAndOpenFiles() throws Exception {
		openChat("7102000003");
		byte[] report = "%PDF-1.4 quarterly report".getBytes("UTF-8");
		JSONObject upload = upload("report.pdf", report, null);
		int at = arrived(OneExtraFileMessage.class, 0);
		tap(mMessages, at);
		assertArrayEquals(report, downloaded(upload));
		assertTrue(TestApp.texts(row(at)).contains("Open"));
		tap(mMessages, at);
		Intent open = shadowOf(mChat).getNextStartedActivity();
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, "application/pdf"), Arrays.asList(open.getAction(), open.getType()));
		assertArrayEquals(report, read(open.getData()));

		JSONObject a = upload("a.txt", "alpha".getBytes("UTF-8"), null), b = upload("b.txt", "bravo!".getBytes("UTF-8"), null);
		ChatSteps.send(mPeer[0], ChatSteps.extraBody("file", new JSONObject().put("data", new JSONArray()
				.put(new JSONObject().put("link", a.getString("link")).put("name", "a.txt").put("filesize", 5))
				.put(new JSONObject().put("link", b.getString("link")).put("name", "b.txt").put("filesize", 6)))));
		tap(mMessages, arrived(ManyExtraFileMessage.class, 0));
		Dialog window = ShadowDialog.getLatestDialog();
		assertTrue(TestApp.texts(window.getWindow().getDecorView()).containsAll(Arrays.asList("a.txt", "5 B", "b.txt", "6 B")));
		window.findViewById(R.id.ft_transfer_get_all).performClick();
		ListView files = (ListView) window.findViewById(R.id.ft_many_files_list);
		TestApp.waitUntil("both files loaded (no download buttons left)", () -> !files.getChildAt(0).findViewById(R.id.ft_transfer_action_button).isShown()
				&& !files.getChildAt(1).findViewById(R.id.ft_transfer_action_button).isShown());
		assertTrue(Views.click(files, "b.txt"));
		assertArrayEquals("bravo!".getBytes("UTF-8"), read(shadowOf(mChat).getNextStartedActivity().getData()));
	}

	/** Job 36: the chat's media from its menu: the grid, one item in the pager, share and forward. */
	@Test
	public void browseTheChatsMediaShareAndForward() throws Exception {
		openChat("7102000004");
		byte[] hill = picture(Color.GREEN, CompressFormat.JPEG);
		downloaded(upload("sea.jpg", picture(Color.BLUE, CompressFormat.JPEG), "pic"));
		downloaded(upload("hill.jpg", hill, "pic"));
		mChat.findViewById(R.id.ft_menu_btn).performClick();
		Views.answer(mChat, mChat.getString(R.string.ft_view_inchat_media));
		InChatViewer viewer = TestApp.openNext(InChatViewer.class);
		assertTrue(TestApp.texts(viewer.getWindow().getDecorView()).contains("Media"));
		GridView grid = (GridView) viewer.findViewById(R.id.ft_media_entities_grid);
		assertEquals(2, grid.getAdapter().getCount());
		shadowOf(grid).performItemClick(0);
		assertTrue(TestApp.texts(viewer.getWindow().getDecorView()).contains("2 of 2"));

		viewer.findViewById(R.id.ft_share_btn).performClick();
		Intent share = (Intent) shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertArrayEquals(hill, read((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));
		viewer.findViewById(R.id.ft_forward_btn).performClick();
		assertEquals(ForwardingActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
	}
}
