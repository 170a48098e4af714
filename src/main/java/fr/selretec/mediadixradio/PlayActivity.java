package fr.selretec.mediadixradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/*
	Heart of the app.
	Start Streaming service when starting.
	Stop Streaming service when exiting.
	Bind/unbind service depending on app states (active, paused)
*/

public class PlayActivity extends Activity implements OnClickListener {

		static final String LOG_TAG = "radioaccordeon";

		// UI elements
		private TextView tvSongTitle;

		/**
		 * True only from onServiceConnected until the next onPause.
		 */
		boolean serviceIsBound = false;

		static String kWebSiteURL = null;

		// streaming service
		private StreamingService streamingService;

		// timer to display song title
		private Timer songTitleTimer;

		@Override
		public void onCreate( Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			// Must come before setContentView, because window features cannot be requested once
			// content is set.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			// onClick reads this static field, so it must be set here before any click can happen.
			kWebSiteURL = getString(R.string.web_site_url);

			setContentView(R.layout.main);
			
		    // custom font
		    Typeface tf = Typeface.createFromAsset(this.getAssets(), "fonts/century_gothic.ttf");

		    TextView punchLine = (TextView) this.findViewById(R.id.punchLine);
		    TextView versionName = (TextView) this.findViewById(R.id.versionName);
		    TextView webSiteUrlTextView = (TextView) this.findViewById(R.id.webSiteUrl);
		    TextView songTitleTextView = (TextView) this.findViewById(R.id.songTitleTextView);

		    punchLine.setTypeface(tf);
		    versionName.setTypeface(tf);
		    webSiteUrlTextView.setTypeface(tf);
		    songTitleTextView.setTypeface(tf);

		    // suppr http://
			String prefix = "http://";
		    String webSiteUrl = getString(R.string.web_site_url);
		    if (webSiteUrl.startsWith(prefix))
		    	webSiteUrlTextView.setText(webSiteUrl.substring(prefix.length()));
		    
		    // web site button
			Button websiteButton = (Button) this.findViewById(R.id.websitebutton);
			websiteButton.setOnClickListener(this);
			
			// search userinfo song title label
			tvSongTitle = (TextView) this.findViewById(R.id.songTitleTextView);
			
			// start streaming service
			Log.d(LOG_TAG, "PlayActivity onCreate : start streaming service");
			Intent streamingServiceIntent = new Intent(this,StreamingService.class);
			// Starting the service as well as binding to it keeps it running after onPause
			// unbinds. Only stopService in onDestroy ends that started state.
			startService(streamingServiceIntent);
		}
		
		@Override
		public void onClick(View view) {
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(kWebSiteURL));
		    startActivity(intent);
		}

		////////////////////////// Activity life cycle methods /////////////////////////////

		@Override
		protected void onStart() {
			
			super.onStart();	
			Log.d(LOG_TAG, "PlayActivity onStart");
					
		}
				
		@Override
		protected void onResume() {

			super.onResume();
			
			// if service not bound, bind it to service 
			if (!serviceIsBound)
			{
				Log.d(LOG_TAG, "PlayActivity onResume : streaming service not bound bind it!");
				Intent streamingServiceIntent = new Intent(this,StreamingService.class);
				// The flag stays false until onServiceConnected runs, so this check cannot stop a
				// second bind request made before the first one connects.
				bindService(streamingServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				Log.d(LOG_TAG, "PlayActivity onResume : streaming service already bound");
		}
		
		
		@Override
		protected void onPause() {
			
			super.onPause();
				
			if (serviceIsBound)
			{
				Log.d(LOG_TAG, "PlayActivity onPause : streaming service is bound, unbind it! and let mark it foreground");
				unbindService(serviceConnection);
				serviceIsBound = false;
				// The field keeps its reference after unbinding, so onDestroy can still cancel
				// this request. A resume within the delay rebinds, and onServiceConnected cancels
				// it.
				streamingService.goToForegroundAfterDelay(1000); // let 1 sec delay to let Activity pop up and cancel the go of service to foreground 
			}
			else
				Log.d(LOG_TAG, "PlayActivity onPause : streaming service is not bound");

			// cancel timer
			if (songTitleTimer != null)
			{
				songTitleTimer.cancel();
				songTitleTimer = null;
			}
		}
				
		@Override
		protected void onStop() {
		
			super.onStop();
			Log.d(LOG_TAG, "PlayActivity onStop");
				
		}
		
		@Override
		protected void onDestroy() {

			super.onDestroy();
	
			Log.d(LOG_TAG, "PlayActivity onDestroy : cancel service to go foreground");
			// cancel any service foreground mode requested in onPause()
			// the service may never have been bound if the activity is destroyed early
			if (streamingService != null)
				streamingService.cancelGoingToForeground();
			
			// stop service
			Log.d(LOG_TAG, "PlayActivity onDestroy : stop streaming service");
			Intent streamingServiceIntent = new Intent(this,StreamingService.class);
			stopService(streamingServiceIntent);
		}

		//////////////////////////// User info management //////////////////////////////////		
		
		private void prepareSongTitleTimer() {
			// prepare timer executed every 5 sec to ask streamingService current song title
			songTitleTimer = new Timer();
		 	TimerTask getSongTitleTask = new TimerTask(){
        		@Override
        		public void run() {

        			// This runs on the timer thread. onPause clears the flag and cancels the
        			// timer, so a tick already queued finds the flag false and does nothing.
        			if (serviceIsBound)			{
        				runOnUiThread( new Runnable() {
        					
        					@Override
        					public void run() {
        						// ask service
	        					String songTitle = streamingService.getSongTitle(); 
	        					// A null title keeps whatever text the label already shows.
	        					if (songTitle != null)
	        						tvSongTitle.setText(songTitle);
        					}
        				});
        			}
        		}	            			
           	};
	
			// Passing the current Date makes the first query run at once, then every 5000 ms.
			songTitleTimer.schedule(getSongTitleTask, new Date(), 5000);
		}

		/////////////////////////// Streaming Service connection /////////////////////////////
	
		private ServiceConnection serviceConnection  = new ServiceConnection () {
		
			@Override
			public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
				Log.d("ServiceConnection", "ServiceConnection onServiceConnected : streaming service just bound, force it go Background");
				StreamingService.StreamingServiceBinder streamingServiceBinder = (StreamingService.StreamingServiceBinder)serviceBinder;
				streamingService = streamingServiceBinder.getService();		
				serviceIsBound = true;
				// Every bind cancels the foreground switch that the last onPause asked for, and
				// takes the service out of a foreground it already went to.
				streamingService.cancelGoingToForeground();
				streamingService.goToBackground();
				
				// update playtitle label with any title that may be displayed by service
				String songTitle = streamingService.getSongTitle();
				if (songTitle != null)
					tvSongTitle.setText(songTitle);

				// start timer to get regularly song title from service
				prepareSongTitleTimer();
			}
			
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Log.d("ServiceConnection", "ServiceConnection onServiceDisconnected : streaming service crashed");
			}
		};
}
