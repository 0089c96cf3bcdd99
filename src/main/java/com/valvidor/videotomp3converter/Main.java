/*
 * Main screen: on start it gets storage permission if needed, then load queries MediaStore for
 * every audio file, decodes each embedded picture and hands the rows to an AudioAdapter. The
 * search box calls the adapter's filter on every edit. A tapped row starts MusicPlayer with that
 * file's path and duration, and two buttons open the video list and the made-videos screen.
 */
package com.valvidor.videotomp3converter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The launcher: lists the device's audio files, with a search box, and opens the video cutter's
 * list and the made videos.
 */
public class Main extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Stays null until load runs, which may wait for the permission reply; the search listener
     * checks for that.
     */
    AudioAdapter adapter;
    ListView audio_list;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.audio_list = findViewById(R.id.list_audio);
        this.audio_list.setOnItemClickListener(this);
        findViewById(R.id.video_cutter_button).setOnClickListener(this);
        findViewById(R.id.my_videos_button).setOnClickListener(this);
        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Main.this.adapter != null) {
                    Main.this.adapter.filter(s.toString());
                }
            }
        });
        // As in Add_music_created: request code 11 loads on grant and closes on refusal.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // API 22 and below grant permissions at install, so the list loads at once.
            load();
        } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
        } else {
            load();
        }
    }

    private void load() {
        ArrayList<Audi_info> songs = new ArrayList<>();
        // Column order fixes the indexes used below: 0 display name, 1 file path, 2 duration in
        // milliseconds.
        String[] projection = {"_display_name", "_data", "duration"};
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Each picture is extracted and decoded before the list is shown, one file at a
                // time.
                songs.add(new Audi_info(cursor.getString(0), path, cursor.getInt(2), embeddedPicture(path)));
            }
            cursor.close();
        }
        // A new adapter replaces any earlier one, and its filter snapshot is this full list.
        this.adapter = new AudioAdapter(this, R.layout.audio_list_item, songs);
        this.audio_list.setAdapter(this.adapter);
    }

    /** The file's embedded picture, or null when it has none or cannot be read. */
    private Bitmap embeddedPicture(String path) {
        byte[] picture = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);
            picture = mmr.getEmbeddedPicture();
            mmr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A picture that BitmapFactory cannot decode also gives null, and the row then shows the
        // fallback image.
        return picture == null ? null : BitmapFactory.decodeByteArray(picture, 0, picture.length);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The row as shown, after any filtering.
        Audi_info song = this.adapter.getItem(position);
        Intent intent = new Intent(this, MusicPlayer.class);
        // MusicPlayer receives the path, the int duration in milliseconds, and main set to true.
        intent.putExtra("path_to_trim", song.getPath());
        intent.putExtra("duration_to_trim", song.getDuration());
        intent.putExtra("main", true);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_cutter_button:
                startActivity(new Intent(this, MoviePlayerActivity.class));
                break;
            case R.id.my_videos_button:
                startActivity(new Intent(this, Add_music_created.class));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass call above.
        if (requestCode == 11) {
            // An empty result, as when the request is interrupted, counts as a refusal and closes
            // the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                load();
            } else {
                finish();
            }
        }
    }
}
