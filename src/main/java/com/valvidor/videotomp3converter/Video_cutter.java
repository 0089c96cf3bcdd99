/*
 * Plays one entry of MoviePlayerActivity.movieList in a VideoView and lets the user mark a start
 * and an end on a RangeSeekBar, then copies that span into a new file through Ffmpeg when the save
 * menu item is chosen. A 100 ms handler loop keeps the time label and seek bar in step with
 * playback and pauses once playback reaches prog_max. Range changes are turned into trim_min
 * (start) and trimmax (length) strings, which a worker thread hands to Ffmpeg after
 * FfmpegTask.onPreExecute has built the Ffmpeg instance. Shell output lines drive the progress
 * dialog, and a zero exit code posts a notification, runs a media scan and shows an interstitial
 * before leaving the screen.
 */
package com.valvidor.videotomp3converter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.zenromex.rangeseekbar.RangeSeekBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Screen that plays a video from MoviePlayerActivity.movieList, lets the user choose a start and
 * an end, and saves that range as a new file through Ffmpeg.
 */
public class Video_cutter extends AppCompatActivity implements MediaPlayer.OnCompletionListener, View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {

	boolean finish = false;
	Handler mHandler = new Handler();
	Handler mHandler1 = new Handler();
	RelativeLayout ide, seekBarLayout, seekBarLayout_audio;
	SeekBar seekbar, seekbar_of_audio;
	RangeSeekBar<Integer> rangeSeekBar, rangeSeekBar_audio;
	/**
	 * Video length in milliseconds from the movie list; it is the max of both the plain seek bar
	 * and the range bar.
	 */
	int vid_dur;

	VideoView video_view;
	/**
	 * Length of the chosen range in milliseconds, set when save is pressed; the progress dialog
	 * uses it divided by 1000 as its maximum.
	 */
	int prog_total;

  ProgressDialog progDialog;
	/**
	 * totSeconds and currentTime hold whole seconds parsed from Ffmpeg output lines by
	 * getTotSeconds.
	 */
	int third, second, totSeconds, currentTime, first;
	/**
	 * Chosen range in milliseconds; prog_max starts as the full video length, so saving without
	 * touching the range keeps the whole clip.
	 */
	int prog_min, prog_max;
	int position;
	String video_name, extension;
	File f1, file1, out_dir, store_location;
	Ffmpeg ffmpeg = null;
	FfmpegTask ffmp;
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			int currentDuration = video_view.getCurrentPosition();
			min_dur1.setText(convert1(currentDuration));
			if (video_view.isPlaying()) {
				ico_play.setVisibility(View.GONE);
			} else {
				ico_play.setVisibility(View.VISIBLE);
			}
			seekbar.setProgress(currentDuration);
			// Reposts itself every 100 ms until it is removed in onStartTrackingTouch or onDestroy.
			mHandler.postDelayed(this, 100);
			// While prog_max is still 0 (no video loaded) the end check is skipped; otherwise
			// playback pauses as soon as it reaches or passes the range end.
			if (prog_max != 0) {
				if ((prog_max == video_view.getCurrentPosition())
						|| (prog_max < video_view.getCurrentPosition())) {
					video_view.pause();
				}
			}
		}
	};
	String video_path;
	int audio_prog_min = 0, audio_prog_max;

	boolean is_trim_vid;
	boolean is_trim_audio;
	String name_of_audio;
	boolean has_audio;
	ImageView back = null, ico_play;
	int duration_of_audio;
	 boolean trim_with_audio = false;
	  TextView name_of_video, min_dur, max_dur, min_dur1;
	TextView audio_name, audio_min_dur, audio_max_dur;
	MenuItem trim_item, merge_item;
	String path_of_audio;
	 /**
	  * Start offset handed to Ffmpeg; trimmax is the range length, not its end point.
	  */
	 String trim_min;
	String trimmax;
	int merge_int_var = 0;

	/**
	 * Chooses what follows the interstitial or its fallback: true finishes this screen, false
	 * returns to Main with clear-top and the EXIT and video extras.
	 */
	boolean mfinish_ = false;

	InterstitialAd mInterstitialAd;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();
		// -1 when the extra is absent, which skips all video setup below.
		position = i.getIntExtra("position", -1);

		setContentView(R.layout.activity_video_cutter);
		AdView mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {

			toolbar.setTitle(getResources().getString(R.string.video_cutter));
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		mInterstitialAd.loadAd(adRequest);

		// Runs the same branch as showInterstitial's fallback, so both exit paths end alike
		// whether or not an ad was shown.
		mInterstitialAd.setAdListener(new AdListener() {

			public void onAdClosed() {

				if (mfinish_) {
					finish();
				} else {
					Intent intent = new Intent(getApplicationContext(),
							Main.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXIT", true);
					intent.putExtra("video", true);
					startActivity(intent);
				}

			}
		});
		name_of_video = findViewById(R.id.videotittle);
		video_view = findViewById(R.id.videoView1);

		ide = findViewById(R.id.ide);

		ico_play = findViewById(R.id.pl_icon);
		seekbar = findViewById(R.id.seekBar1);
		seekBarLayout = findViewById(R.id.seeklayout_new);
		min_dur = findViewById(R.id.min_dur);
		max_dur = findViewById(R.id.max_dur);
		min_dur1 = findViewById(R.id.min_dur1);
		min_dur1.setText("00:00:00");

		// Without a valid position or list, the views stay empty and vid_dur and prog_max stay 0.
		if ((position != -1) && (MoviePlayerActivity.movieList != null)) {
			vid_dur = (int) MoviePlayerActivity.movieList.get(position)
					.getDuration();

			video_path = MoviePlayerActivity.movieList.get(position)
					.getMoviePath();
			video_name = MoviePlayerActivity.movieList.get(position).getTitle();
			name_of_video.setText(video_name);
			String ext_ar[] = new File(video_path).getName().split("\\.");
			// The output suffix is the source file's own extension, so "clip.mkv" gives "mkv".
			extension = ext_ar[ext_ar.length - 1];

			video_view.setVideoPath(video_path);
			video_view.setOnCompletionListener(this);
			video_view.setOnTouchListener(this);
			seekbar.setProgress(0);
			seekbar.setMax(vid_dur);
			updateProgressBar();
			seekbar.setOnSeekBarChangeListener(this);
			// The range bar spans 0 to vid_dur milliseconds, matching the units the VideoView
			// seeks in.
			rangeSeekBar = new RangeSeekBar<Integer>(0,
					vid_dur, this);
			seekBarLayout.addView(rangeSeekBar);
			rangeSeekBar.setOnRangeSeekBarChangeListener(this);
			prog_max = vid_dur;
			min_dur.setText("00:00:00");
			max_dur.setText(convert1(vid_dur));
			trim_min = "00:00.000";
			trimmax = convert2(vid_dur);
		}
	}

	/**
	 * Shows the ad if it has loaded, leaving onAdClosed to pick the exit path; otherwise takes
	 * that path at once.
	 */
	private void showInterstitial() {

		if ((mInterstitialAd != null) && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		} else {
			if (mfinish_) {
				finish();
			} else {
				Intent intent = new Intent(getApplicationContext(), Main.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				intent.putExtra("video", true);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the update loop so it no longer touches views once the activity is gone.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void updateProgressBar() {
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Formats milliseconds as HH:MM:SS.mmm; 3723456 ms gives 1 h, 62 % 60 = 2 min, 3723 % 60 = 3 s
	 * and 456 ms, so "01:02:03.456". Hours wrap at 24.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String convert2(long miliSeconds) {
		int hrs = (int) TimeUnit.MILLISECONDS.toHours(miliSeconds) % 24;
		int min = (int) TimeUnit.MILLISECONDS.toMinutes(miliSeconds) % 60;
		int sec = (int) TimeUnit.MILLISECONDS.toSeconds(miliSeconds) % 60;
		return String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d", hrs, min, sec, miliSeconds % 1000);
	}

	/**
	 * Same as convert2 without the milliseconds, truncating: 59999 ms gives "00:00:59".
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String convert1(long miliSeconds) {
		int hrs = (int) TimeUnit.MILLISECONDS.toHours(miliSeconds) % 24;
		int min = (int) TimeUnit.MILLISECONDS.toMinutes(miliSeconds) % 60;
		int sec = (int) TimeUnit.MILLISECONDS.toSeconds(miliSeconds) % 60;
		return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hrs, min, sec);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		finish = true;

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (video_view.isPlaying()) {
			video_view.pause();
		} else {
			video_view.seekTo(prog_min);

			video_view.start();

		}

		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Stops the update loop while the thumb is dragged so it doesn't pull the thumb back to
		// the playing position.
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks to where the thumb was dropped and restarts the loop.
		video_view.seekTo(seekBar.getProgress());
		updateProgressBar();
	}

	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue,
			Integer maxValue) {
		if (prog_min != minValue) {
			min_dur.setText(convert1(minValue));
			min_dur1.setText(convert1(minValue));
			video_view.seekTo(minValue);
		}
		if (prog_max != maxValue) {
			max_dur.setText(convert1(maxValue));
			video_view.seekTo(maxValue - 1000);
		}
		prog_min = minValue;
		prog_max = maxValue;
		seekbar.setSecondaryProgress(minValue);
		trim_min = convert2(minValue);
		trimmax = convert2(maxValue - minValue);
		seekbar.setProgress(minValue);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	/**
	 * Expects progDialog to exist already, as the save item creates it just before calling this.
	 */
	private void trim() {

		// Plain armeabi can't run the binary: it gets a toast and the progress dialog closes. Any
		// other ABI starts a job.
		String s = Build.CPU_ABI;

		if (s.equals("armeabi")) {
			progDialog.dismiss();
			Toast.makeText(getApplicationContext(),
					"Device is not compatible", Toast.LENGTH_SHORT).show();
		} else {

			if (video_view.isPlaying()) {
				video_view.pause();

			}
			// Output folder is the saved "changed_loc" preference, falling back to a folder in
			// external storage; it is created if missing.
			SharedPreferences shprf = getSharedPreferences("location", MODE_PRIVATE);
			String out_dir_string =
					shprf.getString("changed_loc", Environment.
							getExternalStorageDirectory()
							+ "/Video to Mp3 Extractor");
			out_dir = new File(out_dir_string);
			if (!out_dir.exists()) {
				out_dir.mkdirs();
			}

			store_location = new File(out_dir.getAbsolutePath() + File.separator
					+ video_name + "." + extension);

			// Pick a free file name by prefixing a counter
			int i = 0;
			// For example, if "clip.mp4" exists it tries "1_clip.mp4", then "2_clip.mp4", until a
			// name is free.
			while (store_location.exists()) {
				store_location =
						new File(out_dir.getAbsolutePath() + File.separator + (++i)
								+ "_"
								+ video_name + "." + extension);

			}

			ffmp = new FfmpegTask();
			ffmp.execute();
		}

	}

	/**
	 * onPreExecute runs on the UI thread and builds Ffmpeg; doInBackground only starts another
	 * thread, so the task itself finishes right away while the job keeps running. If the Ffmpeg
	 * constructor throws, only the stack trace is printed.
	 */
	private class FfmpegTask extends
			AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {

			ffmpegJob(new File(video_path));

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				ffmpeg = new Ffmpeg(Video_cutter.this);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Hands the source file, store_location and the two time strings to Ffmpeg on a new thread.
	 */
	private void ffmpegJob(final File fileToConvert) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// Gives the worker thread a message loop. It is quit once the trim call returns, so
				// loop() returns at once and the thread ends.
				Looper.prepare();
				TrimCallback shell = new TrimCallback();
				ffmpeg.trimvideo_withaudio(fileToConvert,store_location
						, shell, trim_min, trimmax
				);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Receives Ffmpeg's output lines, its exit value and whether the process started; UI work is
	 * posted with runOnUiThread.
	 */
	private class TrimCallback implements Shell.ShellCallback {

		@Override
		public void shellOut(String shellLine) {
			getVideoJobProgress(shellLine);
		}

		@Override
		public void processComplete(int exitValue) {

			// Only a zero exit value is handled here.
			if (exitValue == 0) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showInterstitial();
						NotificationCompat.Builder aBuilder = new NotificationCompat.Builder(
								Video_cutter.this);
						NotificationManager aNotificationManager = (NotificationManager) getSystemService(
								Context.NOTIFICATION_SERVICE);

						Intent inten = new Intent(
								Intent.ACTION_VIEW);
						inten.setDataAndType(Uri.fromFile(store_location),
								"video/*");
						inten.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent contentIntent = PendingIntent
								.getActivity(Video_cutter.this, 0,
										inten,
										PendingIntent.FLAG_UPDATE_CURRENT);

						aBuilder.setContentIntent(contentIntent);
						aBuilder.setAutoCancel(true);

						aBuilder.setSmallIcon(R.drawable.ic_launcher);
						aBuilder.setContentTitle(getResources().getString(R.string.app_name));
						aBuilder.setContentText(getResources().getString(
								R.string.suc_trim_video));
						// Id 1 means each later success replaces the previous notification;
						// tapping it opens the saved file in a video viewer and clears it.
						aNotificationManager.notify(1, aBuilder.build());
					}
				});

				if ((Video_cutter.this) != null) {
					progDialog.dismiss();
					// Registers the new file with the media store so gallery apps list it.
					MediaUtils.scanMedia( Video_cutter.this, new String[]{store_location.getAbsolutePath()}, new String[]{"video/*"});
				}

			}
		}

		@Override
		public void processNotStartedCheck(boolean started) {
			// A process that never started closes the dialog.
			if (!started && (Video_cutter.this != null)) {
				progDialog.dismiss();
			}
		}
	}

	/**
	 * The Duration line sets totSeconds and time= lines set currentTime; once any Duration line
	 * has been seen, every line posts a dialog update. Its max is the range length in seconds, so
	 * a 15000 ms range gives 15, and "time=00:00:07.80" then sets progress 8.
	 */
	private void getVideoJobProgress(final String shellLine) {
		Pattern totalTimePattern = Pattern
				.compile("Duration: (..):(..):(..)\\.(..)");
		Matcher totalTimeMatcher = totalTimePattern.matcher(shellLine);

		if (totalTimeMatcher.find()) {
			totSeconds = getTotSeconds(totalTimeMatcher);
		}

		Pattern currentTimePattern = Pattern
				.compile("time=(..):(..):(..)\\.(..)");
		Matcher currentTimeMatcher = currentTimePattern.matcher(shellLine);

		if (currentTimeMatcher.find()) {
			currentTime = getTotSeconds(currentTimeMatcher);
		}

		if (totSeconds != 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					progDialog.setMax(prog_total / 1000);
					progDialog.setProgress(currentTime);

				}
			});
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private int getTotSeconds(Matcher timeMatcher) {
		int h = Integer.parseInt(timeMatcher.group(1));
		int m = Integer.parseInt(timeMatcher.group(2));
		int s = Integer.parseInt(timeMatcher.group(3));
		int f = Integer.parseInt(timeMatcher.group(4));

		long hToSec = TimeUnit.HOURS.toSeconds(h);
		long mToSec = TimeUnit.MINUTES.toSeconds(m);
		int tot = (int) (hToSec + mToSec + s);
		if (f > 50) {
			tot++;
		}
		return tot;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:

				// Set before showing the ad so onAdClosed finishes this screen instead of opening
				// Main.
				mfinish_ = true;
				if (mInterstitialAd.isLoaded()) {
					mInterstitialAd.show();
					mfinish_ = true;
				} else {
					finish();

				}

				break;

			case R.id.save:
				// The dialog must exist before trim(), which dismisses it on armeabi, as do the
				// callbacks. Its cancel button destroys the running process, deletes the partial
				// output and shows an ad if one is loaded.
				progDialog = new ProgressDialog(this);
				progDialog.setMessage("Please wait while progressing...");
				progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progDialog.setCancelable(false);
				progDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								progDialog.dismiss();
								if (ffmpeg != null && ffmpeg.process != null) {
									ffmpeg.process.destroy();
								}
								if (store_location != null && store_location.exists()) {
									store_location.delete();
								}
								if (mInterstitialAd.isLoaded()) {
									mInterstitialAd.show();
									mfinish_ = true;
								}
							}
						});
				progDialog.show();

				// Range length in milliseconds; 5000 to 20000 gives 15000.
				prog_total = prog_max - prog_min;
				trim();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.video_cutter, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {

		// With a loaded ad, mfinish_ makes its close finish this screen; otherwise back works as
		// usual.
		if (mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
			mfinish_ = true;
		} else {
			super.onBackPressed();
		}
	}

}
