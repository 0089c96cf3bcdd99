/*
 * Test helpers that supply what the tests need from a device. MediaStoreProvider keeps an
 * in-memory SQLite database and is registered under the "media" authority by mediaStore();
 * addMedia inserts rows through it, and the app's queries on MediaStore URIs read those rows back.
 * VisualizerLimits is a Robolectric shadow that a test switches on with @Config. makeMedia and
 * seconds run the ffmpeg and ffprobe found on this machine's PATH. waitUntil, running and drag
 * drive the main looper, inspect other threads and send touches to views.
 */
package com.valvidor.videotomp3converter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** What a device holds that Robolectric lacks: a MediaStore, the Visualizer's limits, real media files. */
public class Device {

    /** The MediaStore: answers the screens' queries, selection and sort included, from SQLite tables "audio" and "video". */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Null until onCreate runs; the provider built by mediaStore() has already had onCreate
         * called.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path makes SQLite keep the database in memory, so each provider from
            // mediaStore() starts with both tables empty.
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"audio", "video"}) {
                // Both tables get the same six columns. An INTEGER PRIMARY KEY _id lets SQLite
                // assign row ids itself. A projection, selection or sort that names any other
                // column makes SQLite throw.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                        + " title TEXT, duration INTEGER, datetaken INTEGER)");
            }
            return true;
        }

        /** content://media/external/audio/media gives "audio". */
        private static String table(Uri uri) {
            // Another example: a video media URI gives "video". A URI with fewer than two path
            // segments throws IndexOutOfBoundsException, and any other second segment names a
            // table that does not exist.
            return uri.getPathSegments().get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sort order go straight to SQLite, and no grouping is
            // applied. A null projection selects all six columns.
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 if the insert fails, and that number becomes
            // the last segment of the returned URI.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes no rows and reports zero.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Changes no rows and reports zero.
            return 0;
        }
    }

    /** The capture limits that a device's Visualizer reports. */
    @Implements(Visualizer.class)
    public static class VisualizerLimits extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The smallest and largest capture sizes, in bytes, that Visualizer.setCaptureSize may
            // be given.
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Visualizer rates are in milliHertz, so this allows at most 20 captures a second.
            return 20000;
        }
    }

    public static MediaStoreProvider mediaStore() {
        // Robolectric instantiates the provider, runs its onCreate and registers it under "media",
        // the authority of MediaStore content URIs. The app's resolver calls on those URIs then
        // reach this database.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Adds a row for file to the MediaStore table of uri. */
    public static void addMedia(MediaStoreProvider store, Uri uri, File file, String title, long duration, long dateTaken) {
        ContentValues values = new ContentValues();
        // The absolute path goes into _data. MainTest expects exactly this string as the player's
        // path extra.
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", file.getName());
        values.put("title", title);
        // In milliseconds as the tests pass it, e.g. 65000 for a clip the cutter shows as
        // 00:01:05.
        values.put("duration", duration);
        values.put("datetaken", dateTaken);
        store.insert(uri, values);
    }

    /** Runs this machine's ffmpeg with the given arguments, e.g. lavfi sources, to make a media file. */
    public static File makeMedia(File file, String... ffmpegArgs) throws Exception {
        // Creates the parent folders, which ffmpeg does not make itself.
        file.getParentFile().mkdirs();
        // For example, makeMedia(f, "-f", "lavfi", "-i", "sine=duration=8") runs ffmpeg -v error
        // -y -f lavfi -i sine=duration=8 followed by f's absolute path. -y overwrites the empty
        // file that TemporaryFolder.newFile creates, and -v error prints only errors.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        command.addAll(Arrays.asList(ffmpegArgs));
        command.add(file.getAbsolutePath());
        // inheritIO sends ffmpeg's output to the test console; a non-zero exit status fails the
        // test.
        assertTrue(new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
        return file;
    }

    /** The media file's length in seconds, as ffprobe reads it. */
    public static double seconds(File file) throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getAbsolutePath()).start();
        // Only the first line is read. If ffprobe prints nothing, line is null and trim throws
        // NullPointerException.
        String line = new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine();
        probe.waitFor();
        return Double.parseDouble(line.trim());
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 30 s of wall time. Each pass first runs what has been posted to the main
        // looper, including work that background threads posted since the last pass, then checks
        // the condition, then sleeps 20 ms. An exception thrown by the condition ends the wait at
        // once.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Whether a thread other than this one is still inside code of the given class's inner classes. */
    public static boolean running(Class<?> type) {
        // Takes a snapshot of every live thread's stack at this moment.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // The "$" prefix matches only nested and anonymous classes, such as
                // Video_cutter$1; frames of the outer class itself do not count. The calling
                // thread is skipped.
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith(type.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drags a finger across the view, at its middle height, from fromX to toX. */
    public static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        // Zero when the view has not been laid out.
        float y = view.getHeight() / 2f;
        // All three events share the same down time, and their event times are 0, 10 and 20 ms
        // later. The move lands halfway, e.g. drag(v, 0, 100) touches down at 0, moves to 50 and
        // lifts at 100.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
