/*
 * Builds its list on each creation. One MediaStore query fills the static movieList and a parallel
 * titles list in the same loop, so row position i always names movieList entry i. Only that index
 * travels in the intent.
 */
package com.valvidor.videotomp3converter;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/** Lists the device's videos; tapping one opens Video_cutter on it. Main has asked for storage. */
public class MoviePlayerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /** Read by Video_cutter at the index of its extra "position". */
    public static ArrayList<Movie> movieList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        // Replaced, not cleared, so a list obtained earlier from this field keeps its old
        // contents.
        movieList = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        // The indexes below follow this order: 0 title, 1 path, 2 duration.
        String[] projection = {"title", "_data", "duration"};
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                movieList.add(new Movie(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
                titles.add(cursor.getString(0));
            }
            cursor.close();
        }
        // The built-in one-line layout shows titles only; duration and path stay in movieList.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intent = new Intent(this, Video_cutter.class);
        intent.putExtra("position", position);
        startActivity(intent);
    }
}
