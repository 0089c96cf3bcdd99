/*
 * Robolectric tests of the video path. MoviePlayerActivity lists the MediaStore video rows, a tap
 * on a row yields the intent that builds Video_cutter, and the tests exercise the cutter's range
 * bar, video view, seek bar and save menu. The save test runs the real ffmpeg on a generated clip,
 * measures the outputs with ffprobe, and waits for the cutter's worker threads to end. The tests
 * read the cutter's fields directly: rangeSeekBar, seekbar, video_view, prog_min, prog_max,
 * trimmax, mHandler and progDialog.
 */
package com.valvidor.videotomp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VideoCutterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the video list on the given rows and taps the one at position, as the app does. */
    private static ActivityController<Video_cutter> cut(int position) {
        MoviePlayerActivity movies = Robolectric.buildActivity(MoviePlayerActivity.class).setup().get();
        // The list must be the first child of the content frame, or the cast throws.
        ListView list = (ListView) ((ViewGroup) movies.findViewById(android.R.id.content)).getChildAt(0);
        // Every row in the static movieList must appear in the list.
        assertEquals(MoviePlayerActivity.movieList.size(), list.getCount());
        list.performItemClick(null, position, 0);
        Intent intent = shadowOf(movies).getNextStartedActivity();
        // The cutter is built from exactly the intent the tap started, so it gets the extras the
        // list put on it.
        ActivityController<Video_cutter> cutter = Robolectric.buildActivity(Video_cutter.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return cutter;
    }

    private static String text(Video_cutter cutter, int id) {
        return ((TextView) cutter.findViewById(id)).getText().toString();
    }

    @Test
    public void listsVideosAndOpensTheCutterOnTheTappedOne() {
        Device.MediaStoreProvider store = Device.mediaStore();
        // Tapping row 1 must give Party's title and its 65000 ms. That is 65 s, shown as 00:01:05,
        // and it also becomes the seek bar's maximum.
        Device.addMedia(store, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File("/sdcard/DCIM/a.mp4"), "Beach", 12000, 0);
        Device.addMedia(store, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File("/sdcard/DCIM/b.3gp"), "Party", 65000, 0);
        ActivityController<Video_cutter> controller = cut(1);
        Video_cutter cutter = controller.get();
        assertEquals(2, MoviePlayerActivity.movieList.size());
        assertEquals("Beach", MoviePlayerActivity.movieList.get(0).getTitle());
        assertEquals("Party", text(cutter, R.id.videotittle));
        assertEquals(65000, ((SeekBar) cutter.findViewById(R.id.seekBar1)).getMax());
        assertEquals("00:01:05", text(cutter, R.id.max_dur));
        controller.pause().stop().destroy();
        // After the full teardown nothing may remain posted on mHandler.
        assertFalse(cutter.mHandler.hasMessagesOrCallbacks());
    }

    @Test
    public void leftThumbStopsAtTheRightOneAndTouchPlaysFromTheStart() {
        Device.MediaStoreProvider store = Device.mediaStore();
        Device.addMedia(store, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new File("/sdcard/DCIM/a.mp4"), "Beach", 40000, 0);
        Video_cutter cutter = cut(0).get();
        int width = cutter.rangeSeekBar.getWidth();
        // On the 40000 ms clip, the right thumb moves from the right edge to the middle, about
        // 20000 ms. The left thumb is then dragged across the whole bar and must stop where the
        // right thumb stands, so the two values end up equal and above 15000.
        Device.drag(cutter.rangeSeekBar, width, width / 2f);
        Device.drag(cutter.rangeSeekBar, 0, width);
        assertTrue(cutter.prog_min > 15000);
        assertEquals(cutter.prog_max, cutter.prog_min);
        assertEquals(text(cutter, R.id.max_dur), text(cutter, R.id.min_dur));
        // trimmax still reads all zeros after these drags.
        assertEquals("00:00:00.000", cutter.trimmax);

        // A single touch down on the video must start it playing from prog_min.
        cutter.video_view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(cutter.video_view.isPlaying());
        assertEquals(cutter.prog_min, cutter.video_view.getCurrentPosition());
        Device.drag(cutter.seekbar, 0, cutter.seekbar.getWidth() / 4f);
        // Dragging the progress bar must seek the video to the bar's progress.
        assertEquals(cutter.seekbar.getProgress(), cutter.video_view.getCurrentPosition());
    }

    @Test
    public void saveWritesTheRangeUnderAFreeName() throws Exception {
        // A 4 s, 160x120 test pattern at 10 frames a second with a 4 s tone. -g 1 makes every
        // frame a keyframe, and -shortest ends the file with the shorter stream.
        File clip = Device.makeMedia(tmp.newFile("clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=4:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=4", "-c:v", "mpeg4", "-g", "1", "-c:a", "aac", "-shortest");
        Device.MediaStoreProvider store = Device.mediaStore();
        // 4000 ms matches the generated clip's length.
        Device.addMedia(store, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "clip", 4000, 0);
        Video_cutter cutter = cut(0).get();
        int width = cutter.rangeSeekBar.getWidth();
        // On 4000 ms the thumbs land near 1000 and 3000 ms, so the expected cut is about 2 s,
        // within 0.15 s.
        Device.drag(cutter.rangeSeekBar, 0, width / 4f);
        Device.drag(cutter.rangeSeekBar, width, width * 3 / 4f);
        File folder = new File(Environment.getExternalStorageDirectory(), "Video to Mp3 Extractor");

        // The first save keeps the source's name; the second must get a number prefix, 1_clip.mp4,
        // unlike the player's tone-0.mp3.
        File first = new File(folder, "clip.mp4");
        // Fires the options item as if it were chosen from the menu.
        shadowOf(cutter).clickMenuItem(R.id.save);
        Device.waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(first.getAbsolutePath()));
        assertEquals((cutter.prog_max - cutter.prog_min) / 1000.0, Device.seconds(first), 0.15);
        assertEquals(Main.class.getName(), shadowOf(cutter).getNextStartedActivity().getComponent().getClassName());

        // Any ABI but plain armeabi runs the job; plain armeabi is told so and the dialog closes.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        File second = new File(folder, "1_clip.mp4");
        shadowOf(cutter).clickMenuItem(R.id.save);
        Device.waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().contains(second.getAbsolutePath()));
        assertEquals(Device.seconds(first), Device.seconds(second), 0.01);
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi");
        shadowOf(cutter).clickMenuItem(R.id.save);
        // Checked without waiting: plain armeabi must toast at once and leave the progress dialog
        // closed.
        assertEquals("Device is not compatible", ShadowToast.getTextOfLatestToast());
        assertFalse(cutter.progDialog.isShowing());
        // Lets any worker thread still running Video_cutter's inner classes finish before the test
        // ends.
        Device.waitUntil(() -> !Device.running(Video_cutter.class));
    }
}
