/*
 * Robolectric tests of the made-videos screen. The first plants three videos, two under the Video
 * to Mp3 Extractor folder and one elsewhere. It then checks that only those two are listed, newest
 * first, with their formatted size, duration and date, and that deleting and playing through the
 * row dialog work. The second checks that a refused storage permission closes the screen.
 */
package com.valvidor.videotomp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AddMusicCreatedTest {

    private static File video(Device.MediaStoreProvider store, File file, long bytes, long duration, long dateTaken) throws Exception {
        file.getParentFile().mkdirs();
        RandomAccessFile data = new RandomAccessFile(file, "rw");
        // Setting the length gives the empty file the byte size that the size column is checked
        // against.
        data.setLength(bytes);
        data.close();
        Device.addMedia(store, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, file.getName(), duration, dateTaken);
        return file;
    }

    private static String row(ListView list, int position, int id) {
        // Asks the adapter for a fresh row view and reads one text field from it.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsMadeVideosNewestFirstPlaysAndDeletes() throws Exception {
        Device.MediaStoreProvider store = Device.mediaStore();
        File folder = new File(Environment.getExternalStorageDirectory(), "Video to Mp3 Extractor");
        File old = video(store, new File(folder, "old.mp4"), 5000, 65000, 1000);
        File newest = video(store, new File(folder, "Clips/new.mp4"), 3000000, 3723000, 2000);
        video(store, new File(Environment.getExternalStorageDirectory(), "DCIM/other.mp4"), 10, 1000, 3000);
        // Granted before the activity is built, so the screen finds the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Add_music_created screen = Robolectric.buildActivity(Add_music_created.class).setup().get();
        ListView list = screen.findViewById(R.id.list_trim);
        // The adapter may be set after setup returns, so the test waits for it.
        Device.waitUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("new.mp4", row(list, 0, R.id.name));
        // 3000000 bytes over 1048576 is 2.86, shown as 2MB; 3723000 ms is 1 h 2 min 3 s.
        assertEquals("Size | Duration : 2MB | 01:02:03", row(list, 0, R.id.size));
        assertEquals("Date : " + new SimpleDateFormat("MMM d, yyyy HH:mm").format(new Date(newest.lastModified())), row(list, 0, R.id.date));
        // 5000 bytes over 1024 is 4.88, shown as 4KB; 65000 ms is 1 min 5 s.
        assertEquals("Size | Duration : 4KB | 00:01:05", row(list, 1, R.id.size));

        list.performItemClick(null, 0, 0);
        // Item 1 of the row dialog, confirmed with the positive button, deletes the file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread, so the delete and the list refresh finish
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newest.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("old.mp4", row(list, 0, R.id.name));
        // The deleted path is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(newest.getAbsolutePath()));

        list.performItemClick(null, 0, 0);
        // Item 0 plays the video: the screen starts a chooser wrapping a view intent for the file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(old), view.getData());
    }

    @Test
    public void refusedStorageClosesTheScreen() {
        Add_music_created screen = Robolectric.buildActivity(Add_music_created.class).setup().get();
        // Called directly with request code 11 and a denial, without going through a real request.
        screen.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
    }
}
