/*
 * Robolectric tests of MusicPlayer, the screen that MainTest sees Main open. They cover preview
 * play on Robolectric's shadow media player, the range bar and its labels, refusal of audio
 * recording, a file that cannot be prepared, and trims that run the real ffmpeg on a generated
 * tone and measure the MP3 it writes. The Visualizer limits from Device apply to every test
 * through @Config. The tests read the activity's fields mMediaPlayer, rangeSeekBar, seekbar,
 * prog_min and prog_max directly and use its convert method to format expected labels.
 */
package com.valvidor.videotomp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.VisualizerLimits.class)
public class MusicPlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the player as Main does, on an 8 s track, with RECORD_AUDIO granted. */
    private MusicPlayer open(File track) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every data source reports an 8000 ms duration and no preparation delay, so preparing
        // completes without advancing the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayer.class)
                .putExtra("path_to_trim", track.getAbsolutePath()).putExtra("duration_to_trim", 8000).putExtra("main", true);
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** Drags the left thumb to a quarter and the right one to three quarters of the bar. */
    private static void chooseMiddleHalf(MusicPlayer player) {
        int width = player.rangeSeekBar.getWidth();
        // The bar must be laid out, or both drags would start and end at x = 0.
        assertTrue(width > 0);
        // For example, with width 400 the left thumb moves from 0 to 100 and the right one from
        // 400 to 300. On the 8000 ms track that gives about 2000 and 6000 ms, hence the windows
        // checked in the first test.
        Device.drag(player.rangeSeekBar, 0, width / 4f);
        Device.drag(player.rangeSeekBar, width, width * 3 / 4f);
    }

    private static String text(MusicPlayer player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void previewPlaysPausesAndStaysInTheChosenRange() {
        MusicPlayer player = open(new File("/sdcard/Music/tone.wav"));
        assertTrue(player.mMediaPlayer.isPlaying());
        // Before a range is chosen, the end label shows the whole 8000 ms.
        assertEquals("00:00:08", text(player, R.id.textView2));
        player.findViewById(R.id.play_pause_button).performClick();
        assertFalse(player.mMediaPlayer.isPlaying());
        player.findViewById(R.id.play_pause_button).performClick();
        assertTrue(player.mMediaPlayer.isPlaying());
        Device.drag(player.seekbar, 0, player.seekbar.getWidth() / 2f);
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging the progress bar must seek the player to the bar's new progress.
        assertEquals(player.seekbar.getProgress(), player.mMediaPlayer.getCurrentPosition());

        chooseMiddleHalf(player);
        assertTrue(player.prog_min > 1500 && player.prog_min < 2500);
        assertTrue(player.prog_max > 5500 && player.prog_max < 6500);
        // The labels must follow the thumbs, in convert's format.
        assertEquals(player.convert(player.prog_min), text(player, R.id.textView1));
        assertEquals(player.convert(player.prog_max), text(player, R.id.textView2));

        // Moving the right thumb plays from a second before the end; past the end it rewinds and pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(player.mMediaPlayer.isPlaying());
        assertEquals(player.prog_min, player.mMediaPlayer.getCurrentPosition());
    }

    @Test
    public void refusedRecordAudioClosesTheScreen() {
        // No RECORD_AUDIO grant and no duration extra in this test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayer.class).putExtra("path_to_trim", "/sdcard/a.mp3");
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        player.onRequestPermissionsResult(11, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // Checked without idling: the refusal must finish the screen at once.
        assertTrue(player.isFinishing());
    }

    @Test
    public void fileThatCannotBePreparedLeavesPlayAndRangeInert() {
        // Unlike open, no media info provider is set; the test expects the player to be left null.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicPlayer.class)
                .putExtra("path_to_trim", "/sdcard/Music/broken.mp3").putExtra("duration_to_trim", 8000);
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        assertNull(player.mMediaPlayer);
        // Neither the click nor the drags may throw while there is no player, and the end label
        // must still follow the right thumb.
        player.findViewById(R.id.play_pause_button).performClick();
        chooseMiddleHalf(player);
        assertEquals(player.convert(player.prog_max), text(player, R.id.textView2));
    }

    @Test
    public void wholeTrackChosenAsksForARange() {
        MusicPlayer player = open(new File("/sdcard/Music/tone.wav"));
        // No thumb was moved, so the range is the whole track; the trim must only toast and open
        // no dialog.
        player.findViewById(R.id.trim).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please Select Duration", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void ffmpegThatCannotStartAsksToTryAgain() throws Exception {
        MusicPlayer player = open(new File("/sdcard/Music/tone.wav"));
        // A range is chosen first so the trim gets past the whole-track check.
        chooseMiddleHalf(player);
        // A folder where the binary belongs: the process cannot start.
        assertTrue(new File(player.getDir("users", Context.MODE_PRIVATE), "ffmpeg").mkdir());
        player.findViewById(R.id.trim).performClick();
        // Waits up to 30 s, idling the looper, for the failure toast.
        Device.waitUntil(() -> "Could not start, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trimWritesTheRangeAsMp3UnderAFreeName() throws Exception {
        // An 8 s, 440 Hz sine written over the empty tone.wav that newFile creates.
        File track = Device.makeMedia(tmp.newFile("tone.wav"), "-f", "lavfi", "-i", "sine=frequency=440:duration=8");
        MusicPlayer player = open(track);
        chooseMiddleHalf(player);
        File folder = new File(Environment.getExternalStorageDirectory(), "Video to Mp3 Extractor");
        // The output keeps the source's base name with an .mp3 extension.
        File first = new File(folder, "tone.mp3");

        // The first trim copies the ffmpeg binary and asks to confirm the destination.
        player.findViewById(R.id.trim).performClick();
        Device.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.button_ok1) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.destination)).getText().toString().endsWith(first.getPath()));
        confirm.findViewById(R.id.button_ok1).performClick();
        // A finished trim is seen when its path reaches the media scanner.
        Device.waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(first.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();

        // For example, prog_min 2000 and prog_max 6000 expect a 4.0 s MP3, within 0.1 s.
        assertEquals((player.prog_max - player.prog_min) / 1000.0, Device.seconds(first), 0.1);
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Audio trimmed successfully", shadowOf(notification).getContentText());
        // After a successful trim the player is expected to start Main.
        assertEquals(Main.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // Any ABI but plain armeabi runs the job.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        // tone.mp3 now exists, so the expected free name is tone-0.mp3.
        File second = new File(folder, "tone-0.mp3");
        // No confirm click this time: the test expects the second trim to write without the
        // dialog.
        player.findViewById(R.id.trim).performClick();
        Device.waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(second.getAbsolutePath()));
        // The range is unchanged, so both outputs must have the same length within 0.01 s.
        assertEquals(Device.seconds(first), Device.seconds(second), 0.01);
    }
}
