/*
 * Runs the radio under Robolectric for a chosen time through Device and prints what a listener
 * would see, making no assertions. While the run lasts, it sleeps, idles the main looper and
 * prints the song title each time the label changes. It then taps the web-site button, stops the
 * screen long enough for the service to post its notification, brings the screen back, and closes
 * it. Each step prints its outcome.
 */
package fr.selretec.mediadixradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.MediaPlayer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/*
	Starts the radio under Robolectric: mvn -q test -Dtest=Launcher -Dseconds=30
	Its name ends in no "Test", so mvn test leaves it out.
*/

@RunWith(RobolectricTestRunner.class)
public class Launcher {

		@Test
		public void run() throws Exception {
			Device device = new Device().open();
			TextView songTitle = device.screen.get().findViewById(R.id.songTitleTextView);
			String shown = null;
			// The seconds system property sets the length, with 20 when absent, so -Dseconds=30
			// puts the end 30000 ms ahead.
			long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 20);
			while (System.currentTimeMillis() < end) {
				Thread.sleep(500);
				device.idle();
				// Printing happens only when the label differs from the last printed value; shown
				// starts null so the first title is printed.
				if (!songTitle.getText().toString().equals(shown))
					System.out.println("Song title: " + (shown = songTitle.getText().toString()));
			}

			device.screen.get().findViewById(R.id.websitebutton).performClick();
			System.out.println("Browser gets: " + shadowOf(device.app).getNextStartedActivity());

			device.screen.pause().stop();
			// This leaves the service time to post its foreground notification after the screen
			// stops, as RadioTest waits the same 1500 ms.
			Thread.sleep(1500);
			Notification notification = shadowOf(device.service.get()).getLastForegroundNotification();
			System.out.println("Notification: ticker " + notification.tickerText + ", text "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));

			device.screen.restart().resume();
			device.idle();
			System.out.println("Back on screen, service in foreground: "
					+ (shadowOf(device.service.get()).getLastForegroundNotification() != null));

			// The player is read before close, so its final state can still be printed after the
			// screen and service are gone.
			MediaPlayer player = device.player();
			device.close();
			System.out.println("Screen closed, player " + shadowOf(player).getState());
		}
}
