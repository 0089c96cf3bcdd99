/*
 * Robolectric tests of the Main screen. The first seeds three audio rows and checks the list, the
 * case-ignoring search filter, the row tap that starts MusicPlayer with its extras, and the two
 * buttons that start other screens. The second checks that denying storage reading finishes the
 * screen.
 */
package com.valvidor.videotomp3converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Builds a fresh row with a null convertView and reads its name field. It therefore reflects
     * the adapter's data at that position, not the views on screen.
     */
    private static String rowName(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tvname21d)).getText().toString();
    }

    @Test
    public void listsAudioFiltersAndOpensThePlayerOnTheShownRow() {
        Device.MediaStoreProvider store = Device.mediaStore();
        File music = new File("/sdcard/Music");
        Device.addMedia(store, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, "Morning.mp3"), "Morning", 61000, 0);
        Device.addMedia(store, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, "evening.ogg"), "evening", 5000, 0);
        Device.addMedia(store, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new File(music, "Nightfall.wav"), "Nightfall", 7000, 0);
        // Granted before Main is built, so it can read the MediaStore rows during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView list = main.findViewById(R.id.list_audio);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Morning.mp3", rowName(list, 0));

        EditText search = main.findViewById(R.id.search);
        // "ING" matches Morning and evening but not Nightfall. evening holds "ing" only in lower
        // case, so the count of 2 requires the filter to ignore case.
        search.setText("ING");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("evening.ogg", rowName(list, 1));

        // Position 1 counts in the filtered list, so the extras must carry evening.ogg's path and
        // the 5000 ms given to addMedia.
        list.performItemClick(null, 1, 0);
        // getNextStartedActivity removes the intent it returns, so each later call sees the next
        // started screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals("/sdcard/Music/evening.ogg", started.getStringExtra("path_to_trim"));
        assertEquals(5000, started.getIntExtra("duration_to_trim", 0));
        assertTrue(started.getBooleanExtra("main", false));

        // Clearing the search restores every row.
        search.setText("");
        assertEquals(3, list.getAdapter().getCount());

        main.findViewById(R.id.video_cutter_button).performClick();
        assertEquals(MoviePlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.my_videos_button).performClick();
        assertEquals(Add_music_created.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedStorageClosesTheScreen() {
        Activity main = Robolectric.buildActivity(Main.class).setup().get();
        // Storage was not granted in this test, so setup is expected to ask for it.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Runs any posted work before the finishing state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
