/*
 * Checks each feature of the radio, one test each, through Device against a local HTTP server that
 * answers on the port and path of song_title_url. The server replies with the current reply in
 * Windows-1252 and the current status, so a test steers what the service reads by changing those
 * fields between calls. After each test, the device is closed only if it was opened and its screen
 * still lives, then the server stops. Waits for asynchronous results go through waitFor, which
 * idles the main looper between checks.
 */
package fr.selretec.mediadixradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.Window;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// What the radio does, one test each, through the device part that Launcher uses, then the rules.
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

		private final Device device = new Device();
		private HttpServer titleServer;
		/**
		 * These are volatile because the server's handler thread reads them while the test thread
		 * sets them.
		 */
		private volatile int status = 200;
		private volatile String reply = "Valse musette";

		@Before
		public void startTitleServer() throws Exception {
			Uri url = Uri.parse(device.app.getString(R.string.song_title_url));
			// Backlog 0 takes the system default.
			titleServer = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
			titleServer.createContext(url.getPath(), exchange -> {
				// The service must decode with the same charset for the accented reply in
				// readsTheRepliesOfTheTitleServer to come back unchanged.
				byte[] body = reply.getBytes(Charset.forName("Windows-1252"));
				exchange.sendResponseHeaders(status, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			titleServer.start();
		}

		@After
		public void stop() {
			// service is null when a test never called open, and a destroyed screen means the test
			// already closed the device itself.
			if (device.service != null && !device.screen.get().isDestroyed())
				device.close();
			titleServer.stop(0);
		}

		@Test
		public void opensTheRadio() {
			PlayActivity screen = device.open().screen.get();
			assertTrue(screen.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
			TextView webSiteUrl = screen.findViewById(R.id.webSiteUrl);
			assertEquals("localhost:8765/", webSiteUrl.getText().toString());
			assertNotEquals(Typeface.DEFAULT, webSiteUrl.getTypeface());
			assertEquals(StreamingService.class.getName(), device.service.getIntent().getComponent().getClassName());
		}

		@Test
		public void visitsTheWebSite() {
			device.open().screen.get().findViewById(R.id.websitebutton).performClick();
			Intent browser = shadowOf(device.app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(device.app.getString(R.string.web_site_url), browser.getDataString());
		}

		@Test
		public void listens() {
			StreamingService service = device.open().service.get();
			MediaPlayer player = device.player();
			// The player was given exactly the audio_stream_url that Device registered with
			// ShadowMediaPlayer.
			assertEquals(DataSource.toDataSource(device.app.getString(R.string.audio_stream_url)), shadowOf(player).getDataSource());
			assertTrue(player.isPlaying());
			assertSame(service, shadowOf(audioManager()).getLastAudioFocusRequest().listener);
			assertTrue(ReflectionHelpers.<WifiManager.WifiLock>getField(service, "wifiLock").isHeld());
			// a second screen, as a tap on the notification opens, starts the service again
			Object timer = ReflectionHelpers.getField(service, "songTitleTimer");
			Robolectric.buildActivity(PlayActivity.class).create();
			// startId 2 follows the 1 used by Device.open.
			device.service.withIntent(shadowOf(device.app).getNextStartedService()).startCommand(0, 2);
			assertSame(player, device.player());
			assertSame(timer, ReflectionHelpers.getField(service, "songTitleTimer"));
		}

		@Test
		public void showsTheCurrentSong() throws Exception {
			TextView songTitle = device.open().screen.get().findViewById(R.id.songTitleTextView);
			// The title arrives from the server on its own schedule, so the test polls instead of
			// reading once.
			waitFor(() -> songTitle.getText().toString().equals("Valse musette"));
		}

		@Test
		public void readsTheRepliesOfTheTitleServer() {
			// Built without Device, so no screen or player exist, and each fetch runs directly on
			// the test thread.
			StreamingService service = Robolectric.buildService(StreamingService.class).create().get();
			reply = "Caf\u00e9 d\u00e9j\u00e0 vu";
			service.getSongTitleFromServer();
			assertEquals("Caf\u00e9 d\u00e9j\u00e0 vu", service.getSongTitle());
			// A reply of "Valse\r\nmusette" comes out as "Valsemusette", so line breaks are
			// dropped without a space.
			reply = "Valse\r\nmusette";
			service.getSongTitleFromServer();
			assertEquals("Valsemusette", service.getSongTitle());
			// A reply starting with HTML markup falls back to radio_name.
			reply = "<br /><b>Warning</b>: no title";
			service.getSongTitleFromServer();
			assertEquals(device.app.getString(R.string.radio_name), service.getSongTitle());
			// A failing status gives an empty title, not radio_name.
			status = 500;
			service.getSongTitleFromServer();
			assertEquals("", service.getSongTitle());
		}

		@Test
		public void keepsListeningInTheBackground() throws Exception {
			StreamingService service = device.open().service.get();
			device.screen.pause().stop();
			// The service moves to the foreground only after a delay once the screen stops.
			Thread.sleep(1500);
			Notification notification = shadowOf(service).getLastForegroundNotification();
			assertEquals(device.app.getString(R.string.radio_name), notification.tickerText.toString());
			assertEquals("Valse musette", text(notification));
			reply = "Java";
			// A new title updates the same notification under ONGOING_NOTIFICATION, so this polls
			// the notification manager, not the last foreground call.
			waitFor(() -> "Java".equals(text(shadowOf(notificationManager()).getNotification(StreamingService.ONGOING_NOTIFICATION))));
			device.screen.restart().resume();
			device.idle();
			// Returning to the screen leaves the foreground and removes every notification.
			assertNull(shadowOf(service).getLastForegroundNotification());
			assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
		}

		@Test
		public void comingBackWithinTheDelayCancelsTheForeground() throws Exception {
			StreamingService service = device.open().service.get();
			device.screen.pause().stop();
			// The return comes 300 ms in, and the later 1200 ms brings the total to the 1500 ms
			// that keepsListeningInTheBackground needs to see a notification.
			Thread.sleep(300);
			device.screen.restart().resume();
			device.idle();
			Thread.sleep(1200);
			assertNull(shadowOf(service).getLastForegroundNotification());
		}

		@Test
		public void sharesTheSoundWithOtherApps() {
			device.open();
			MediaPlayer player = device.player();
			AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager()).getLastAudioFocusRequest().listener;
			// Ducking sets the volume to 0.1. A transient loss pauses, and a gain resumes at full
			// volume.
			focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
			assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0f);
			focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
			assertEquals(State.PAUSED, shadowOf(player).getState());
			focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
			assertTrue(player.isPlaying());
			assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
			// A permanent loss releases the player to END, so the next gain must build a new
			// player, seen only after the looper runs.
			focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
			assertEquals(State.END, shadowOf(player).getState());
			focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
			device.idle();
			assertNotSame(player, device.player());
			assertTrue(device.player().isPlaying());
		}

		@Test
		public void quits() {
			StreamingService service = device.open().service.get();
			MediaPlayer player = device.player();
			WifiManager.WifiLock wifiLock = ReflectionHelpers.getField(service, "wifiLock");
			device.close();
			// Closing releases the player and the wifi lock, abandons focus with the service as
			// listener, and clears the timer.
			assertEquals(State.END, shadowOf(player).getState());
			assertFalse(wifiLock.isHeld());
			assertSame(service, shadowOf(audioManager()).getLastAbandonedAudioFocusListener());
			assertNull(ReflectionHelpers.getField(service, "songTitleTimer"));
		}

		private AudioManager audioManager() {
			return (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
		}

		private NotificationManager notificationManager() {
			return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		/**
		 * String.valueOf turns a missing text into "null" instead of throwing, so comparisons
		 * inside waitFor can simply fail and retry.
		 */
		private static String text(Notification notification) {
			return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		// runs the main looper until the condition holds, at most two title periods
		private void waitFor(BooleanSupplier condition) throws InterruptedException {
			// 100 rounds of 100 ms allow about ten seconds.
			for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
				Thread.sleep(100);
				device.idle();
			}
			// This rechecks after the loop so a timeout fails as an assertion.
			assertTrue(condition.getAsBoolean());
		}
}
