/*
 * Lists the device's media-store videos whose file path contains a folder saved in preferences,
 * and lets the user play or delete each one. onCreate reads the folder and checks
 * READ_EXTERNAL_STORAGE. Once access is available there or granted in onRequestPermissionsResult,
 * it starts Load, which queries the media store off the main thread and fills six parallel lists
 * so that one index is one video in each. Load then attaches CustomAdapter, which reads every list
 * by row position. A tap stores its row in pos for the play and delete dialogs, and a delete
 * removes that index from all six lists so they stay aligned.
 */
package com.valvidor.videotomp3converter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Add_music_created extends AppCompatActivity implements AdapterView.OnItemClickListener {
    AdView adView;
    CustomAdapter adp;
    /**
     * Formatted "HH:MM:SS" strings built by convert, one per video at the same index as vid_paths.
     */
    ArrayList<String> duration;
    String location;
    /**
     * Row index of the most recent tap; the dialog callbacks read it later, so a newer tap
     * replaces it before they run.
     */
    int pos;
    /**
     * Human-readable sizes such as "5MB" produced by Load.getsize.
     */
    ArrayList<String> size;
    ArrayList<String> vid_names;
    ArrayList<String> vid_paths;
    /**
     * Scratch slot reused for each row inside Load; only its value at append time matters.
     */
    Bitmap thumbNail;
    ArrayList<String> dates;
    /**
     * May hold null entries where no thumbnail could be made; the null is still appended so
     * indexes match the other lists.
     */
    ArrayList<Bitmap> thumb;
    ListView trim_list;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim_created);
        this.vid_paths = new ArrayList<>();
        this.size = new ArrayList<>();
        this.thumb = new ArrayList<>();
        this.duration = new ArrayList<>();
        this.vid_names = new ArrayList<>();
        this.dates = new ArrayList<>();
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.trim_list = findViewById(R.id.list_trim);
        // The adapter is built now but only attached in Load.onPostExecute, after every list has
        // been filled.
        this.adp = new CustomAdapter(this);
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.videos));
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.adView.loadAd(adRequest);
        // When "changed_loc" was never saved, the default folder under
        // external storage is used.
        SharedPreferences shprf = getSharedPreferences("location", MODE_PRIVATE);
        this.location = shprf.getString("changed_loc", Environment.getExternalStorageDirectory() + "/Video to Mp3 Extractor");
        // Runtime permission check is only needed above API 22
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            new Load().execute();
        } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);
            // Request code 11 is the one onRequestPermissionsResult matches before loading or
            // finishing.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
        } else {
            new Load().execute();
        }
        // Taps can only reach rows after the adapter is attached, since the list shows nothing
        // before that.
        this.trim_list.setOnItemClickListener(this);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String convert(long miliSeconds) {
        // Each unit is reduced modulo the next larger one (hours modulo 24) so it fits two digits;
        // for example 3,725,000 ms is 3725 s, giving 01:02:05.
        int hrs = ((int) TimeUnit.MILLISECONDS.toHours(miliSeconds)) % 24;
        int min = ((int) TimeUnit.MILLISECONDS.toMinutes(miliSeconds)) % 60;
        int sec = ((int) TimeUnit.MILLISECONDS.toSeconds(miliSeconds)) % 60;
        return String.format("%02d:%02d:%02d", hrs, min, sec);
    }

    public class Load extends AsyncTask<Void, Void, Void> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, covering the whole background
         * query.
         */
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.pd = new ProgressDialog(Add_music_created.this);
            this.pd.setMessage(Add_music_created.this.getResources().getString(R.string.loading));
            this.pd.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            String condition = "_data like?";
            // The folder is wrapped in % wildcards, so any path containing it matches, including
            // files in subfolders.
            String[] selectionArguments = {"%" + Add_music_created.this.location + "%"};
            // Newest capture time first; the row order here sets the list order on screen.
            String sortOrder = "datetaken DESC";
            String[] projection = {"_id", "_data", "datetaken", "_display_name", "duration"};
            Cursor cursor = Add_music_created.this.getContentResolver().query(uri, projection, condition, selectionArguments, sortOrder);
            // A null cursor leaves all lists empty, and onPostExecute then attaches an adapter
            // with zero rows.
            if (cursor != null) {
                int nameColumn = cursor.getColumnIndexOrThrow("_display_name");
                int idColumn = cursor.getColumnIndexOrThrow("_id");
                int pathColumn = cursor.getColumnIndexOrThrow("_data");
                int durationColumn = cursor.getColumnIndexOrThrow("duration");
                ContentResolver resolver = Add_music_created.this.getApplicationContext().getContentResolver();
                while (cursor.moveToNext()) {
                    String name_of_vid = cursor.getString(nameColumn);
                    String filePath = cursor.getString(pathColumn);
                    // The column is read as int milliseconds and widened to long by convert.
                    int durationValue = cursor.getInt(durationColumn);
                    // The shown date comes from the file's last-modified time, not from datetaken
                    // used for sorting; a missing file gives 0, the epoch date.
                    String date_time = new SimpleDateFormat("MMM d, yyyy HH:mm").format(new Date(new File(filePath).lastModified()));
                    Add_music_created.this.dates.add(date_time);
                    Add_music_created.this.duration.add(Add_music_created.this.convert(durationValue));
                    Add_music_created.this.size.add(getsize(new File(filePath)));
                    Add_music_created.this.vid_paths.add(filePath);
                    Add_music_created.this.vid_names.add(name_of_vid);
                    int id = cursor.getInt(idColumn);
                    // First asks the media store for a cached micro thumbnail by row id, and falls
                    // back to decoding the file itself if none is returned.
                    Add_music_created.this.thumbNail = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                    if (Add_music_created.this.thumbNail == null) {
                        Add_music_created.this.thumbNail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND);
                    }
                    if (Add_music_created.this.thumbNail != null) {
                        Add_music_created.this.thumb.add(Add_music_created.this.thumbNail);
                    } else {
                        Add_music_created.this.thumb.add(null);
                    }
                }
                // The cursor is closed once all rows have been copied into the lists.
                cursor.close();
                return null;
            }
            return null;
        }

        private String getsize(File file) {
            String size = "";
            // The division happens in long before conversion to double, so the kilobyte count is
            // already whole; 5,300,000 bytes gives 5175.
            double length = file.length() / 1024L;
            // Thresholds are strict, so exactly 1024 KB still shows as "1024KB".
            if (length > 1024.0d) {
                // Continuing the example, 5175 / 1024 is about 5.05, so the result is "5MB".
                double mbs = length / 1024.0d;
                if (mbs > 1024.0d) {
                    double gbs = mbs / 1024.0d;
                    // Splitting on the decimal point keeps only the integer part, which truncates
                    // instead of rounding.
                    String[] s = String.valueOf(gbs).split("\\.");
                    size = size + s[0] + "GB";
                } else {
                    String[] s2 = String.valueOf(mbs).split("\\.");
                    size = size + s2[0] + "MB";
                }
            } else {
                String[] s3 = String.valueOf(length).split("\\.");
                size = size + s3[0] + "KB";
            }
            return size;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            this.pd.dismiss();
            // Attaching the adapter here, on the main thread after loading, is what makes getView
            // read the filled lists.
            Add_music_created.this.trim_list.setAdapter(Add_music_created.this.adp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes this screen; both branches report the item as not handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Saved in a field because the nested dialog listeners run after this method returns and
        // need the row.
        this.pos = position;
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle(getResources().getString(R.string.choose_tab));
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.select_dialog_item);
        arrayAdapter.add(getResources().getString(R.string.play));
        arrayAdapter.add(getResources().getString(R.string.delete_tab));
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indexes follow the order of the adds above: 0 is play, 1 is delete.
                if (which == 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(Add_music_created.this.vid_paths.get(Add_music_created.this.pos))), "video/*");
                    Add_music_created.this.startActivity(Intent.createChooser(intent, null));
                } else if (which == 1) {
                    final AlertDialog ad1 = new AlertDialog.Builder(Add_music_created.this).create();
                    ad1.setTitle(Add_music_created.this.getResources().getString(R.string.confirm));
                    ad1.setMessage(Add_music_created.this.getResources().getString(R.string.delete_message));
                    ad1.setButton(Add_music_created.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog2, int which2) {
                            // The file to delete is the row's own path from vid_paths. A file that
                            // can't be deleted keeps its row.
                            File delete_file = new File(Add_music_created.this.vid_paths.get(Add_music_created.this.pos));
                            if (!delete_file.delete()) {
                                return;
                            }
                            // pos is an int, so each remove drops the element at that index; all
                            // six lists shrink together and stay aligned.
                            Add_music_created.this.vid_paths.remove(Add_music_created.this.pos);
                            Add_music_created.this.thumb.remove(Add_music_created.this.pos);
                            Add_music_created.this.dates.remove(Add_music_created.this.pos);
                            Add_music_created.this.vid_names.remove(Add_music_created.this.pos);
                            Add_music_created.this.size.remove(Add_music_created.this.pos);
                            Add_music_created.this.duration.remove(Add_music_created.this.pos);
                            // Redraws the list from the shortened lists, so getCount drops by one.
                            Add_music_created.this.adp.notifyDataSetChanged();
                            MediaUtils.scanMedia(Add_music_created.this, new String[]{delete_file.getAbsolutePath()}, new String[]{"video/*"});
                        }
                    });
                    ad1.setButton2(Add_music_created.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog2, int which2) {
                            // Cancelling only closes the confirm dialog; the file and its row
                            // stay.
                            ad1.dismiss();
                        }
                    });
                    ad1.show();
                }
            }
        });
        builderSingle.show();
    }

    public class CustomAdapter extends BaseAdapter {
        Context context;
        private LayoutInflater mInflater;

        public CustomAdapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count comes from vid_paths alone, which relies on the other five lists having
            // the same length.
            return Add_music_created.this.vid_paths.size();
        }

        @Override
        public Object getItem(int position) {
            return Add_music_created.this.vid_paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            try {
                // A recycled row reuses its cached ViewHolder from the tag, so the findViewById
                // lookups run only when a new row is inflated.
                if (convertView == null) {
                    convertView = this.mInflater.inflate(R.layout.trimmed_list_item, null);
                    holder = new ViewHolder();
                    holder.imageView = convertView.findViewById(R.id.vi);
                    holder.textView = convertView.findViewById(R.id.name);
                    holder.p_count = convertView.findViewById(R.id.size);
                    holder.date = convertView.findViewById(R.id.date);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // With a null thumbnail the image view is left as it is, so a recycled row keeps
                // whatever image it showed before.
                if (Add_music_created.this.thumb.get(position) != null) {
                    holder.imageView.setImageBitmap(Add_music_created.this.thumb.get(position));
                }
                holder.textView.setText(Add_music_created.this.vid_names.get(position));
                holder.date.setText(Add_music_created.this.getResources().getString(R.string.date) + " : " + Add_music_created.this.dates.get(position));
                // The size view shows both values, e.g. label text followed by "5MB | 00:03:25".
                holder.p_count.setText(Add_music_created.this.getResources().getString(R.string.size) + " | " + Add_music_created.this.getResources().getString(R.string.duration) + " : " + Add_music_created.this.size.get(position) + " | " + Add_music_created.this.duration.get(position));
                return convertView;
            } catch (Exception e) {
                e.printStackTrace();
                return convertView;
            }
        }
    }

    /**
     * Holds the four child views of one inflated row; p_count carries the size and duration text.
     */
    static class ViewHolder {
        TextView date;
        ImageView imageView;
        TextView p_count;
        TextView textView;
    }

    @Override
    @SuppressLint("NewApi")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 11 matches the request made in onCreate; a grant loads the list the same way
        // onCreate does when access is already held.
        switch (requestCode) {
            case 11:
                // An empty result, as when the request is cancelled, also
                // closes the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Load().execute();
                    return;
                } else {
                    finish();
                    return;
                }
            default:
                return;
        }
    }
}
