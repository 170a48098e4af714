package fr.selretec.mediadixradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/*
	The device's part, which Robolectric, the host here, leaves out: it creates and starts
	StreamingService from the intent PlayActivity started, hands its binder to bindService and
	gives the stream to ShadowMediaPlayer, as the device's player takes a live stream.
	Launcher and the tests share it.
*/

final class Device {

		final Application app = RuntimeEnvironment.getApplication();
		final ActivityController<PlayActivity> screen = Robolectric.buildActivity(PlayActivity.class);
		ServiceController<StreamingService> service;

		// open the radio as the launcher does: create and start the screen, then resume it
		Device open() {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.audio_stream_url)),
					new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
			screen.create().start();
			Intent started = shadowOf(app).getNextStartedService();
			service = Robolectric.buildService(StreamingService.class, started).create().startCommand(0, 1);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, started.getComponent(),
					service.get().onBind(started));
			screen.resume();
			idle();
			return this;
		}

		// run what is posted to the main thread: service connection, title label, player callbacks
		void idle() {
			shadowOf(Looper.getMainLooper()).idle();
		}

		// close the screen, then destroy the service if the screen stopped it
		void close() {
			screen.pause().stop().destroy();
			if (shadowOf(app).getNextStoppedService() != null)
				service.destroy();
		}

		MediaPlayer player() {
			return ReflectionHelpers.getField(service.get(), "mediaPlayer");
		}
}
