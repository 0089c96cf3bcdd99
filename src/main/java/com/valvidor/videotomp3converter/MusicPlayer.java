/*
 * Plays one audio file with a waveform visualizer, lets the user pick a start and end with a range
 * bar, and cuts that span into a new mp3 through an ffmpeg binary stored in the app's private
 * "users" directory. Once audio permission is settled, initial() builds the UI and initAudio()
 * starts playback, and a 100 ms polling task keeps the seek bar in step and loops playback inside
 * the selection. The trim button picks a free output name and, if needed, copies the binary from
 * assets with CopyFfmpegTask before FfmpegTask starts the job on a worker thread. TrimCallback
 * turns ffmpeg output lines into progress-dialog updates and, on success, scans the file, posts a
 * notification and shows an interstitial. The mfinish_ flag decides whether closing that ad
 * finishes this screen or returns to Main.
 */
package com.valvidor.videotomp3converter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenromex.rangeseekbar.RangeSeekBar;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicPlayer extends AppCompatActivity implements
        MediaPlayer.OnCompletionListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {

    /**
     * Built while the activity is constructed on the main thread, so the runnables posted here
     * touch views on that thread.
     */
    Handler mHandler = new Handler();

    //---------- Ads (Banner and Interstitial)
    AdView adView;
    // Interstitial
    InterstitialAd interstitialAd;
    String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Read from the "main" intent extra in initial(), with false as the default.
     */
    boolean main = false;
    /**
     * Set to true just before or after an interstitial is shown from back, home or cancel;
     * onAdClosed and showInterstitial then finish this screen instead of jumping to Main.
     */
    boolean mfinish_ = false;
    // ----------

    Visualizer mVisualizer;
    Visualizerview mVisualizerView;
    MediaPlayer mMediaPlayer;
    ImageView play_pause_but;
    SeekBar seekbar;

    RangeSeekBar<Integer> rangeSeekBar;
    /**
     * Set by onCompletion so the next play tap always calls start() instead of testing
     * isPlaying().
     */
    boolean finish = false;
    RelativeLayout seekBarLayout;

    TextView max_dur, min_dur, curren_dur;

    String path,name;
    /**
     * Track length in milliseconds from the "duration_to_trim" extra; it is the max of both bars
     * and the default selection end.
     */
    int duration;
    /**
     * Selection end in milliseconds; 0 until initial() sets it to duration, and the polling task
     * skips its exact-match pause while it is 0.
     */
    int prog_max = 0;
    /**
     * prog_min is the selection start in milliseconds and always goes together with prog_max.
     */
    int prog_min, position_of_music;
    File mp3_file;
    Ffmpeg ffmpeg=null;
    Button trim;
    ProgressDialog dialogP;
    /**
     * Non-zero only after an ffmpeg "Duration:" line has been parsed; it gates progress updates
     * but does not set the dialog maximum.
     */
    int totSeconds;
    /**
     * Seconds already written, parsed from the latest ffmpeg "time=" line and used as dialog
     * progress.
     */
    int currentTime;
    File outFile;
    FfmpegTask ffmp;

    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_musicplayer);

        // Instantiate an InterstitialAd object
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(AD_UNIT_ID);

        // Create an ad request for Interstitial Ad
        AdRequest adRequest1 = new AdRequest.Builder().build();

        // Load the Interstitial Ad
        interstitialAd.loadAd(adRequest1);

        // Set the adListener for Interstitial Ad
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // mfinish_ true means the user asked to leave: pause and close this activity.
                // Otherwise, as after a finished trim, go back to Main, clearing the activities
                // above it and passing EXIT=true and video=false.
                if(mfinish_) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    }
                    MusicPlayer.this.finish();
                }else {
                    Intent myIntent = new Intent(getApplicationContext(), Main.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myIntent.putExtra("EXIT", true);
                    myIntent.putExtra("video", false);
                    startActivity(myIntent);
                }
            }
        });

        // Runtime permissions only exist above API 22; RECORD_AUDIO is requested because the
        // Visualizer reads the output audio session.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            int permissionCheck = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            // If permission was not granted, Require Permission From User.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                // Requesting Permission...
                // If User Grants Permission, Calling Method.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                        11);
            } else {
                // When permission is already given.
                initial();
            }
        } else {
            // Lower Version Of Marshmallow, No Run Time Permission Required.
            initial();
        }

    }

    // Initial Function - Contain All Necessary Initialization.
    private void initial() {
        // AdView (Banner)
        adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.audio_cutter));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        trim = findViewById(R.id.trim);

        // The "path_to_trim" extra is needed: new File(path) and MediaPlayer.create both use it
        // right away.
        path = getIntent().getStringExtra("path_to_trim");
        main = getIntent().getBooleanExtra("main", main);
        name = new File(path).getName();
        duration = getIntent().getIntExtra("duration_to_trim", 0);

        seekbar = findViewById(R.id.seekBar1);
        mVisualizerView = findViewById(R.id.myvisualizerview);
        play_pause_but = findViewById(R.id.play_pause_button);
        seekBarLayout = findViewById(R.id.seeklayout_new);

        min_dur = findViewById(R.id.textView1);
        max_dur = findViewById(R.id.textView2);
        curren_dur = findViewById(R.id.textView3);

        play_pause_but.setOnClickListener(this);
        seekbar.setProgress(0);
        // The seek bar works in milliseconds, the same unit as MediaPlayer positions, so progress
        // can be set from getCurrentPosition() with no scaling.
        seekbar.setMax(duration);

        // Displaying Total Duration time
        max_dur.setText(convert(duration));

        // Displaying time completed playing
        min_dur.setText("00:00:00");

        // Updating progress bar
        updateProgressBar();

        seekbar.setOnSeekBarChangeListener(this);

        // The range bar also spans 0..duration ms and is added in code into seeklayout_new rather
        // than inflated.
        rangeSeekBar = new RangeSeekBar<Integer>(0, duration, this);

        seekBarLayout.addView(rangeSeekBar);
        rangeSeekBar.setOnRangeSeekBarChangeListener(this);

        trim.setOnClickListener(this);

        // A selection equal to the whole track (0..duration) is what the trim button treats as
        // "nothing selected".
        prog_max = duration;
        prog_min = 0;

        initAudio();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // mfinish_ is set after show() but read only in onAdClosed, which fires later, so
                // closing the ad still finishes the screen.
                if(interstitialAd.isLoaded()){
                    interstitialAd.show();
                    mfinish_ = true;
                }
                else {
                    finish();
                }
        }
        // After home is handled, the call still falls through to the superclass and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void showInterstitial() {

        // With no loaded ad it does what onAdClosed would have done, so both paths end in the same
        // place.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            if (mfinish_) {
                finish();
            } else {
                Intent myIntent = new Intent(getApplicationContext(), Main.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.putExtra("EXIT", true);
                myIntent.putExtra("video", false);
                startActivity(myIntent);
            }
        }
    }

    /**
     * Update timer on seekbar
     */
    public void updateProgressBar() {
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Periodically refreshes the playback position and keeps playback inside the selected range
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        private int currentDuration;

        public void run() {
            if (mMediaPlayer != null) {
                currentDuration = mMediaPlayer.getCurrentPosition();
                // updating progress bar
                seekbar.setProgress(currentDuration);
                curren_dur.setText(convert(currentDuration));

                // Running this again after 100 milliseconds
                mHandler.postDelayed(this, 100);

                if (mMediaPlayer.isPlaying()) {
                    play_pause_but.setImageDrawable(ContextCompat.getDrawable(MusicPlayer.this,
                            R.drawable.ic_action_pause));
                } else {
                    play_pause_but.setImageDrawable(ContextCompat.getDrawable(MusicPlayer.this,
                            R.drawable.ic_action_play));
                }

                // An exact hit on the end pauses here. The next check also handles overshoot,
                // because a 100 ms poll seldom lands on the exact millisecond.
                if (prog_max != 0 && prog_max == mMediaPlayer.getCurrentPosition()) {
                    mMediaPlayer.pause();
                }
                int v = mMediaPlayer.getCurrentPosition();

                if (prog_max == v || prog_max < mMediaPlayer.getCurrentPosition()) {
                    mMediaPlayer.seekTo(prog_min);
                    seekbar.setProgress(prog_min);
                    seekbar.setSecondaryProgress(prog_min);
                    mMediaPlayer.pause();
                    mVisualizer.setEnabled(true);
                }
            }
        }
    };

    /**
     * Function to convert milliseconds time to Timer Format    Hours:Minutes:Seconds
     */

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String convert(long miliSeconds) {
        long hrs = TimeUnit.MILLISECONDS.toHours(miliSeconds) % 24;
        long min = TimeUnit.MILLISECONDS.toMinutes(miliSeconds) % 60;
        long sec = TimeUnit.MILLISECONDS.toSeconds(miliSeconds) % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hrs, min, sec);
    }

    /**
     * Converts milliseconds to Hours:Minutes:Seconds.Milliseconds
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String convert2(long miliSeconds) {
        long hrs = TimeUnit.MILLISECONDS.toHours(miliSeconds) % 24;
        long min = TimeUnit.MILLISECONDS.toMinutes(miliSeconds) % 60;
        long sec = TimeUnit.MILLISECONDS.toSeconds(miliSeconds) % 60;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d", hrs, min, sec, miliSeconds % 1000);
    }

    private void initAudio() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // MediaPlayer.create prepares synchronously and returns null for a file it cannot open;
        // then no visualizer is made and the play button does nothing.
        mMediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(path)));
        if (mMediaPlayer != null) {
            setupVisualizerFxAndUI();
            mVisualizer.setEnabled(true);
            // Flag track completion
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.start();
            play_pause_but.setImageDrawable(ContextCompat.getDrawable(MusicPlayer.this,
                    R.drawable.ic_action_pause));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Release the MediaPlayer when the activity is finishing
        if ((isFinishing()) && (mMediaPlayer != null)) {
            mVisualizer.release();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // Method to associate the Visualizer renderer with the Visualizer.
    private void setupVisualizerFxAndUI() {
        // The visualizer is bound to this player's audio session, so the player must exist first.
        mVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
        // Element [1] of the range is the largest capture size the device allows.
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        // Asks for waveform data only (waveform true, FFT false) at half the maximum capture rate;
        // each waveform buffer is passed straight to the custom view.
        mVisualizer
                .setDataCaptureListener(
                        new Visualizer.OnDataCaptureListener() {
                            public void onWaveFormDataCapture(
                                    Visualizer visualizer, byte[] bytes,
                                    int samplingRate) {
                                mVisualizerView.updateVisualizer(bytes);
                            }

                            public void onFftDataCapture(
                                    Visualizer visualizer, byte[] bytes,
                                    int samplingRate) {
                            }
                        }, Visualizer.getMaxCaptureRate() / 2, true, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_pause_button:
                // With no player (the file could not be prepared) the tap does nothing.
                if (mMediaPlayer == null) {
                    break;
                }
                // The selection check comes first because onCompletion sets it.
                if (finish) {
                    mMediaPlayer.start();
                    mVisualizer.setEnabled(true);
                    finish = false;
                } else {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                        mVisualizer.setEnabled(false);
                    } else {
                        mMediaPlayer.start();
                        mVisualizer.setEnabled(true);
                    }
                }
                break;
            case R.id.trim:
                final String cpuAbi = android.os.Build.CPU_ABI;

                // Plain armeabi can't run the binary and gets a message. Any other ABI continues.
                if (cpuAbi.equals("armeabi")) {
                    Toast.makeText(this, getResources().getString(R.string.not_support), Toast.LENGTH_SHORT).show();
                } else {

                    // The untouched full-track selection is refused, so the user must move at
                    // least one thumb before a trim.
                    if (prog_max == duration && prog_min == 0) {
                        Toast.makeText(this, "Please Select Duration", Toast.LENGTH_SHORT).show();
                    } else {
                        // The output folder comes from the "changed_loc" preference and defaults
                        // to a folder under external storage; it is created if missing.
                        SharedPreferences shprf = getSharedPreferences("location", MODE_PRIVATE);
                        String aud_path = shprf.getString("changed_loc", 
                                Environment.getExternalStorageDirectory() + "/Video to Mp3 Extractor");
                        File file = new File(aud_path);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // Only the text before the first dot is kept, so "my.song.mp3" becomes
                        // "my" and the output is "my.mp3".
                        String[] name_ar = name.split("\\.");
                        String name_only = name_ar[0];
                        mp3_file = new File(aud_path + File.separator + name_only + ".mp3");
                        int r = 0;
                        // Tries name-0.mp3, name-1.mp3 and so on until a name is free and the
                        // break is hit; if "song.mp3" and "song-0.mp3" both exist, the result is
                        // "song-1.mp3".
                        while (r < r + 1) {
                            if (mp3_file.exists()) {
                                mp3_file = new File(aud_path + File.separator + name_only + "-" + String.valueOf(r) + ".mp3");
                                r++;
                            } else {
                                 break;
                            }
                        }
                        // Playback is paused so the player is not running while the trim works.
                        if (mMediaPlayer != null) {
                            mMediaPlayer.pause();
                        }
                        // The binary path is fixed: getDir("users") plus "ffmpeg", the same path
                        // copyAssets writes.
                        File exec = new File(this.getDir("users", MODE_PRIVATE) + File.separator
                                + "/ffmpeg");
                        // When the binary is not yet in the private "users" dir, it is copied
                        // first, and the confirm dialog in CopyFfmpegTask starts the job. Otherwise
                        // the job starts at once without that dialog.
                        if (!exec.exists()) {
                            new CopyFfmpegTask().execute();
                        } else {
                            ffmp = new FfmpegTask();
                            ffmp.execute();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Handles ffmpeg job
     */
    private void ffmpegJob(File fileToConvert) {
        new Thread(new Runnable() {
            public void run() {
                // Looper.prepare lets this worker thread own a message queue. It is quit once the
                // trim returns, so Looper.loop at the end returns at once and the thread ends.
                Looper.prepare();

                TrimCallback shell = new TrimCallback();

                try {
                    if (ffmpeg != null) {
                        // ffmpeg is given a start time and a length, not an end time: a selection
                        // of 65250..125000 gives start "00:01:05.250" and length "00:00:59.750".
                        String convert_min = convert2(prog_min);
                        String convert_max = convert2(prog_max - prog_min);
                        // Runs on this worker thread and reports through the TrimCallback; the
                        // progress and completion code reach views only through runOnUiThread.
                        ffmpeg.Trim_audio(fileToConvert, mp3_file, convert_min, convert_max, shell);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Parses ffmpeg output for converted time and total file duration then
     * calculates progress
     */
    private void getAudioJobProgress(String shellLine) {
        // Each group matches exactly two characters, so the hour, minute, second and hundredth
        // fields must each be two digits for a match.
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

        if (totSeconds != 0 && MusicPlayer.this != null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    dialogP.setMax((int) ((prog_max / 1000.0) - (prog_min / 1000.0)));
                    dialogP.setProgress(currentTime);

                }
            });

        }
    }

    /**
     * Rounds to whole seconds using the hundredths group: "00:01:30.75" gives 60 + 30 = 90, and 75
     * > 50 makes it 91; ".50" stays at 90.
     */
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
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mMediaPlayer != null) {
            // Seeks to the position where the thumb was let go, then restarts the 100 ms poll.
            mMediaPlayer.seekTo(seekBar.getProgress());
        }
        updateProgressBar();
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                                            Integer minValue, Integer maxValue) {
        // Both checks compare against the old prog_min and prog_max, which is why the fields are
        // updated only after the seeks.
        if (mMediaPlayer != null && prog_min != minValue) {
            mMediaPlayer.seekTo(minValue);
        }

        if (mMediaPlayer != null && prog_max != maxValue) {
            // Moving the end thumb plays from one second before the new end so the cut point can
            // be heard. With max 125000 it seeks to 124000, and the poll then rewinds to the start
            // when 125000 is reached.
            mMediaPlayer.seekTo(maxValue - 1000);
        }
        max_dur.setText(convert(maxValue));
        min_dur.setText(convert(minValue));
        prog_min = minValue;
        prog_max = maxValue;
        // Both bar positions jump to the new start after any thumb move, and the time labels now
        // show the selection bounds, not the track bounds.
        seekbar.setSecondaryProgress(minValue);
        seekbar.setProgress(minValue);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish = true;
    }

    // Async Task For Copying ffmpeg
    public class CopyFfmpegTask extends AsyncTask<Void, Void, Void> {
        Dialog dialog1;
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(MusicPlayer.this);
            pd.setMessage(getResources().getString(R.string.processing));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            copyAssets();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            pd.dismiss();
            dialog1 = new Dialog(MusicPlayer.this);
            dialog1.setContentView(R.layout.confirm_convert);
            dialog1.setCancelable(false);
            dialog1.setTitle(getResources().getString(R.string.conversion));
            TextView destination = dialog1.findViewById(R.id.destination);
            Button ok_button = dialog1.findViewById(R.id.button_ok1);
            Button cancel_button = dialog1.findViewById(R.id.button_folder_cancel1);
            destination.setText(getResources().getString(R.string.destiny)
                    + mp3_file.toString());
            dialog1.show();
            cancel_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog1.dismiss();
                }
            });
            ok_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ffmp = new FfmpegTask();
                    ffmp.execute();
                    dialog1.dismiss();
                }
            });
        }
    }
    /**
     * Receives ffmpeg output and exit status, most likely off the main thread, so every dialog or
     * view change is wrapped in runOnUiThread except the dismiss on success.
     */
    private class TrimCallback implements Shell.ShellCallback {
        @Override
        public void shellOut(String shellLine) {
            getAudioJobProgress(shellLine);
        }

        @Override
        public void processComplete(int exitValue) {

            // Only exit code 0 counts as success.
            if (exitValue == 0) {
                dialogP.dismiss();

                // The media scan makes the new file visible to other apps, and setResult(100)
                // tells the caller that a file was produced.
                MediaUtils.scanMedia(MusicPlayer.this, new String[]{mp3_file.getAbsolutePath()}, new String[]{"audio/*"});
                setResult(100);
                if (MusicPlayer.this != null) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mfinish_ is normally false here, so closing the ad or the no-ad path
                            // returns to Main. The notification uses fixed id 1, so a later trim
                            // replaces it, and tapping it opens the mp3 in any audio viewer.
                            showInterstitial();
                            NotificationCompat.Builder aBuilder;
                            aBuilder = new NotificationCompat.Builder(MusicPlayer.this);
                            NotificationManager aNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            Intent inten = new Intent(Intent.ACTION_VIEW);
                            inten.setDataAndType(Uri.fromFile(mp3_file), "audio/*");
                            inten.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent contentIntent = PendingIntent.getActivity(MusicPlayer.this, 0, inten,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            aBuilder.setContentIntent(contentIntent);
                            aBuilder.setAutoCancel(true);
                            aBuilder.setSmallIcon(R.drawable.ic_launcher);
                            aBuilder.setContentTitle(getResources().getString(R.string.app_name));
                            aBuilder.setContentText(getResources().getString(R.string.suc_trim_audio));
                            aNotificationManager.notify(1, aBuilder.build());
                        }
                    });
                }

            }
        }


        @Override
        public void processNotStartedCheck(final boolean started) {
            // Only the not-started case does anything: the progress dialog is closed and a retry
            // message is shown.
            if (!started && MusicPlayer.this != null) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogP.dismiss();
                        Toast.makeText(MusicPlayer.this, getResources().getString(R.string.please_try),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Lists the asset root and, for each entry, copies the asset "file1" to the fixed ffmpeg path
     * in the "users" directory. An IOException on one pass is ignored and the loop goes on.
     */
    private void copyAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try {
            files = assetManager.list("");
        } catch (IOException e) {
        }
        for (String s : files) {
            InputStream in;
            OutputStream out;
            try {
                in = assetManager.open("file1");
                // getDir creates the directory when it is missing.
                File destDir = this.getDir("users", MODE_PRIVATE);
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }
                outFile = new File(this.getDir("users", MODE_PRIVATE) + File.separator
                        + "/ffmpeg");
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (IOException e) {

            }
        }
    }

    /**
     * Matches request code 11 from onCreate. An empty result array means the request was
     * cancelled, which, like a denial, closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The requested Permission Granted.
                    initial();

                } else
                    // The User Refused To Granted The Needed Permission
                    finish();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Only the bytes read are written, so a short
     * last chunk is not padded, and closing both streams is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public void onBackPressed() {
        // Back with a loaded ad shows it and marks the screen to finish when it closes; with no
        // ad, normal back handling runs.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            mfinish_ = true;
        }else {
            super.onBackPressed();
        }
    }

    /**
     * onPreExecute builds the progress dialog before any background work, so dialogP exists before
     * the callbacks use it. doInBackground creates the ffmpeg wrapper and starts the worker
     * thread, and it returns at once while the trim goes on there.
     */
    private class FfmpegTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                ffmpeg = new Ffmpeg(MusicPlayer.this);
                ffmpegJob(new File(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A failure to create the wrapper or start the job goes through the same
                // not-started path, which dismisses the dialog on the UI thread and shows a retry
                // message.
                new TrimCallback().processNotStartedCheck(false);
            } catch (IOException e) {
                e.printStackTrace();
                new TrimCallback().processNotStartedCheck(false);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialogP = new ProgressDialog(MusicPlayer.this);
            dialogP.setMessage(getResources().getString(R.string.destiny) + ":"
                    + mp3_file);
            dialogP.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialogP.setCancelable(false);
            dialogP.setButton(ProgressDialog.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel works only once the process exists: it kills the process,
                            // closes the dialog and deletes the partial output. If an ad is ready,
                            // the screen closes after it.
                            if (ffmpeg != null) {
                                if (ffmpeg.process != null) {
                                    ffmpeg.process.destroy();
                                    dialogP.dismiss();
                                    if (mp3_file.exists())
                                        mp3_file.delete();
                                    if (interstitialAd.isLoaded()) {
                                        mfinish_ = true;
                                        interstitialAd.show();
                                    }

                                }

                            }
                        }
                    });
            dialogP.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
