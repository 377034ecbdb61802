package localserver;

import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import com.brarefen.im.data.ProfileDataManager;
import com.brarefen.im.data.VCardsBaseA;
import com.brarefen.im.data.messaging.ChatManager;
import com.brarefen.im.data.messaging.messages.Message;
import com.brarefen.im.data.talkproto.LongPollConnection;
import com.brarefen.im.data.talkproto.Reconnector;
import com.brarefen.im.settings.SettingsManager;
import com.brarefen.im.testsupport.AppTestCase;
import com.brarefen.im.testsupport.Device;
import com.brarefen.im.testsupport.Peer;
import com.brarefen.im.testsupport.TestApp;

/**
 * Job 64: the long poll brings what the server has; after a network loss the app comes back with
 * the network, logs in again (the server no longer keeps its events: 4008) and catches up through
 * the initial sync and the offline events.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionTest extends AppTestCase {
	@Test
	public void comesBackWithTheNetworkAndCatchesUp() throws Exception {
		TestApp.registerAndLogIn("79990000001", "Anna", "Smith");
		Peer bob = Peer.register("79990000002", "Bob", "Jones");
		bob.get("set_def_avatar.php?avatar_id=5");
		TestApp.befriend(bob);
		TestApp.waitUntil("Bob's avatar", () -> VCardsBaseA.requestAvatar(bob.jid) != null);
		long first = bob.send(ProfileDataManager.getJID(), "are you there?");
		TestApp.waitUntil("message by the long poll", () -> sids(bob.jid).contains(first));

		// The network goes: the server cannot be reached, and a reconnect try finds no network.
		String host = SettingsManager.getStringSetting("api_host");
		SettingsManager.putString("api_host", "localhost:1");
		Device.network(false);
		bob.send(ProfileDataManager.getJID(), "wake the poll");
		TestApp.waitUntil("disconnected", LongPollConnection::isTotalyDisconnected);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		TestApp.waitUntil("reconnect try done", () -> !Reconnector.isActive());

		long missed = bob.send(ProfileDataManager.getJID(), "while you were away");
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics paint = image.getGraphics();
		paint.setColor(Color.RED);
		paint.fillRect(0, 0, 64, 64);
		ByteArrayOutputStream red = new ByteArrayOutputStream();
		ImageIO.write(image, "png", red);
		LocalServer server = LocalServer.getCurrent();
		synchronized (server.mLock) {
			Accounts.User user = server.mAccounts.byJid(bob.jid);
			server.mAccounts.setAvatar(user, user.mDevices.get(0), red.toByteArray());
			server.mAccounts.byJid(ProfileDataManager.getJID()).mTrimmedSid = server.headSid();
		}

		SettingsManager.putString("api_host", host);
		Device.appInFront();
		Device.network(true);
		TestApp.waitUntil("missed message", () -> LongPollConnection.isConnected() && sids(bob.jid).contains(missed));
		TestApp.waitUntil("new avatar", () -> {
			Bitmap avatar = VCardsBaseA.requestAvatar(bob.jid);
			return avatar != null && avatar.getPixel(avatar.getWidth() / 2, avatar.getHeight() / 2) == Color.RED.getRGB();
		});
	}

	static List<Long> sids(String jid) {
		ArrayList<Message> rows = new ArrayList<Message>();
		ChatManager.getMessages(rows, jid);
		List<Long> sids = new ArrayList<Long>();
		for (Message m : rows)
			if (m.hasSid())
				sids.add(m.getSid());
		return sids;
	}
}
