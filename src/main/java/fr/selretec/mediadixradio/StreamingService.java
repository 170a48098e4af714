package fr.selretec.mediadixradio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.IDN;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays the radio stream and refreshes the current song title every 5 seconds. Bound clients in
 * the same process get this instance through StreamingServiceBinder.
 */
public class StreamingService extends Service implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnCompletionListener,
		AudioManager.OnAudioFocusChangeListener {
	private static final String LOG_TAG = "radioaccordeon";

	// ID for the notification
	public static final int ONGOING_NOTIFICATION = 1337;

	// Streaming stuff
	private static String kAudioStreamURL = null;
	private WifiManager.WifiLock wifiLock;
	private MediaPlayer mediaPlayer;
	private final Binder streamingServiceBinder = new StreamingServiceBinder();

	// Current song sting
	private static String kSongTitleURL = null;
	private String songTitle = "";
	private String kSongTitleURLEncoded;// kSongTitleURL format for punycode

	// Metadata update timer
	private Timer songTitleTimer;

	// Foreground notification
	private boolean isForegroundService = false; // Managing this value should
													// be atomized to be
													// thread-safe
	private Timer foregroundDelay;
	private static String radioName = null;

	// Initial song title fetch thread
	private Thread initialSongTitleThread;

	// Charset Windows-1252
	private Charset charsetWindows = Charset.forName("Windows-1252");

	// Getter / Setter for songTitle variable
	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public String getSongTitle() {
		return this.songTitle;
	}

	public class StreamingServiceBinder extends Binder {
		public StreamingService getService() {
			return StreamingService.this;
		}

	}

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "Streaming service - on Create");
		kSongTitleURL = this.getResources().getString(R.string.song_title_url);
		radioName = this.getResources().getString(R.string.radio_name);
		kAudioStreamURL = this.getResources().getString(
				R.string.audio_stream_url);
		// getSongTitleFromServer builds its URL from this converted form, not from kSongTitleURL.
		kSongTitleURLEncoded = IDN.toASCII(kSongTitleURL);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG,
				"on Start Command : : get current song title, request audio focus, prepare media player and prepare timer to be fire getting song title action");
		// Network requests are not allowed on the main thread on Android, so the first fetch runs
		// separately.
		initialSongTitleThread = new Thread(new Runnable() {
			public void run() {
				getSongTitleFromServer();
			}
		});
		initialSongTitleThread.start();
		requestAudioFocusFromAudioManager();
		// A second start (a new screen, e.g. from the notification) keeps the running player and
		// timer. After a permanent audio focus loss it builds the player again.
		if (mediaPlayer == null)
			prepareMediaPlayer(kAudioStreamURL);
		if (songTitleTimer == null)
			prepareSongTitleTimer();

		// If the system kills the service, it is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG,
				"on Destroy : clean up media player, timer and abandon audio focus and ");
		releaseMediaPlayerAndAbandonAudioFocus();
		// Stops future ticks only. Fetch threads already started keep running.
		songTitleTimer.cancel();
		songTitleTimer = null;
		initialSongTitleThread.interrupt();
		initialSongTitleThread = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return streamingServiceBinder;
	}

	private void requestAudioFocusFromAudioManager() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			Log.d(LOG_TAG,
					"requestAudioFocusFromAudioManager :  could not get audio focus.");
		}
	}

	private void prepareMediaPlayer(String streamURL) {
		// Acquiring wifi lock
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// Disable cpu and wifi shut off. A player built again keeps the lock it still holds.
		if (wifiLock == null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"streamingLock");
			wifiLock.acquire();
		}

		mediaPlayer = new MediaPlayer();
		// Keeps the CPU awake while playing. The wifi lock above keeps the radio on.
		mediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(streamURL);
		} catch (IllegalArgumentException | IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// Returns at once. Playback begins in onPrepared.
			mediaPlayer.prepareAsync();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void prepareSongTitleTimer() {
		songTitleTimer = new Timer();
		TimerTask getSongTitleTaskFromServer = new TimerTask() {
			public void run() {
				// Each tick starts its own thread, so a slow request (2000 ms connect and read
				// timeouts) never holds up the timer.
				Thread getSongTitleThread = new Thread(new Runnable() {
					public void run() {
						getSongTitleFromServer();
					}
				});
				getSongTitleThread.start();
			}
		};
		// Refresh the song title every 5 seconds
		songTitleTimer.schedule(getSongTitleTaskFromServer, new Date(), 5000);
	}

	private void releaseMediaPlayerAndAbandonAudioFocus() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(this);
		wifiLock.release();
		wifiLock = null;
	}

	// MediaPlayer interface listeners
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		Log.d("RadioB\u00e9b\u00e9", "on Prepared : play stream!");
		mediaPlayer.start();

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(LOG_TAG, "on Error - what : " + String.valueOf(what)
				+ ", extra : " + String.valueOf(extra));
		// Returning false tells MediaPlayer the error was not handled, so onCompletion is called
		// next.
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(LOG_TAG, "on buffering : " + String.valueOf(percent));
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(LOG_TAG, "on completion");
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(LOG_TAG, "on Info - what : " + String.valueOf(what) + ", extra : "
				+ String.valueOf(extra));
		return false;
	}

	// AudioFocusChangeListener
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			if (mediaPlayer == null)
				prepareMediaPlayer(kAudioStreamURL);
			else if (!mediaPlayer.isPlaying())
				mediaPlayer.start();
			// Restores full volume after ducking to 0.1.
			mediaPlayer.setVolume(1.0f, 1.0f);
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			// On permanent loss the player is dropped. A later AUDIOFOCUS_GAIN builds a new one.
			mediaPlayer.release();
			mediaPlayer = null;
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (mediaPlayer.isPlaying())
				mediaPlayer.pause();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (mediaPlayer.isPlaying())
				mediaPlayer.setVolume(0.1f, 0.1f);
			break;
		}
	}

	// Foreground / Normal mode methods
	public void goToForegroundAfterDelay(long delay) {
		foregroundDelay = new Timer();
		TimerTask foregroundDelayTask = new TimerTask() {
			public void run() {
				goToForeground();
				// The timer runs once, then cancels itself so its thread ends.
				foregroundDelay.cancel();
				foregroundDelay = null;
			}
		};
		foregroundDelay.schedule(foregroundDelayTask, delay);
	}

	public void cancelGoingToForeground() {
		// Only a pending switch is cancelled. Once in the foreground, goToBackground is needed.
		if (isForegroundService == false && foregroundDelay != null) {
			foregroundDelay.cancel();
			foregroundDelay = null;
		}
	}

	public void goToForeground() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this);
		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, PlayActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, resultIntent, 0);
		Notification notification = mBuilder
				.setContentIntent(resultPendingIntent)
				.setSmallIcon(R.drawable.notification_icon)
				.setTicker(radioName).setWhen(System.currentTimeMillis())
				.setContentText(songTitle).build();
		// Uses the same id as the refresh in getSongTitleFromServer, so notify replaces this
		// notification's text in place.
		startForeground(ONGOING_NOTIFICATION, notification);
		isForegroundService = true;

	}

	public void goToBackground() {
		// true also removes the notification.
		stopForeground(true);
		isForegroundService = false;
	}

	public void getSongTitleFromServer() {
		String res = "";
		HttpURLConnection urlConnection = null;
		try {
			// create connection
			URL urlToRequest = new URL(kSongTitleURLEncoded);
			urlConnection = (HttpURLConnection) urlToRequest
					.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(2000);
			urlConnection.setReadTimeout(2000);

			// handle issues
			urlConnection.connect();
			int statusCode = urlConnection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// The body is decoded as Windows-1252, whatever charset the server declares.
				res = streamToString(new InputStreamReader(
						urlConnection.getInputStream(), charsetWindows));
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "failed to get song title : " + e.toString());
			res = null;
		} finally {
			// Also after a failed request, so its connection is not left open.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		// Fetches overlap (the start thread plus one thread per timer tick), so the title write
		// and the notification refresh happen under the service lock. A null res means the request
		// or reading the body failed, and the previous title is kept. A non-200 reply leaves res
		// as "", which does replace the title.
		synchronized (this) {
			if (res != null) {
				// A reply beginning with this HTML warning prefix is shown as the radio name
				// instead.
				if (!res.startsWith("<br /><b>Warning</b>")) {
					songTitle = res;
				} else {
					songTitle = radioName;
				}
			}
			if (isForegroundService) {
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						this);
				// Creates an explicit intent for an Activity in your app
				Intent resultIntent = new Intent(this, PlayActivity.class);
				PendingIntent resultPendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, resultIntent, 0);
				Notification notification = mBuilder
						.setContentIntent(resultPendingIntent)
						.setSmallIcon(R.drawable.notification_icon)
						.setTicker(radioName)
						.setWhen(System.currentTimeMillis())
						.setContentText(songTitle).build();
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(ONGOING_NOTIFICATION, notification);
			}
		}
	}

	private static String streamToString(InputStreamReader is) {
		String res = null;
		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader rd = new BufferedReader(is);
			String line;
			// readLine strips line endings, so lines are joined with no separator: "a\nb" becomes
			// "ab".
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			res = sb.toString();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to transform from Inputstream to string");
		}
		return res;
	}
}
