/*
 * Backs Main's audio list: getView fills recycled rows from audio_detail, and filter rewrites
 * audio_detail in place from the all_audio snapshot, then tells the ListView to redraw. Because
 * audio_detail is the very list ArrayAdapter holds, getCount and getItem follow each filter, so
 * the positions the ListView reports refer to the filtered rows.
 */
package com.valvidor.videotomp3converter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter over audio entries with a text filter. audio_detail is the same list handed to
 * ArrayAdapter, so clearing and refilling it changes what the adapter shows. all_audio is a
 * snapshot taken at construction and is the source every filter rebuilds from.
 */
public class AudioAdapter extends ArrayAdapter<Audi_info> {
    ArrayList<Audi_info> audio_detail;
    Context context;
    private ImageLoaderConfiguration config;
    private ImageLoader imageLoader;
    private int layoutId;
    ArrayList<Audi_info> all_audio;
    MediaMetadataRetriever mmr;

    public AudioAdapter(Context con, int layoutId, ArrayList<Audi_info> song) {
        super(con, layoutId, song);
        this.context = con;
        this.layoutId = layoutId;
        this.audio_detail = song;
        // A separate list is needed because filter clears audio_detail; without this copy the
        // first filter would erase the source it searches.
        this.all_audio = new ArrayList<>();
        this.all_audio.addAll(this.audio_detail);
        if (this.imageLoader == null) {
            this.imageLoader = ImageLoader.getInstance();
        }
        // No memory cache and power-of-two downsampling; the launcher icon is shown for an empty
        // URI or a failed load.
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(false).displayer(new FadeInBitmapDisplayer(0)).resetViewBeforeLoading().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).showImageForEmptyUri(R.drawable.ic_launcher).showImageOnFail(R.drawable.ic_launcher).build();
        this.config = new ImageLoaderConfiguration.Builder(con).defaultDisplayImageOptions(displayOptions).build();
        // Initializes the process-wide ImageLoader singleton with this adapter's options each time
        // an adapter is built.
        this.imageLoader.init(this.config);
    }

    /**
     * Caches the two child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        ImageView imv;
        TextView mName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder attached; otherwise the holder stored earlier by setTag is reused.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            // The layout passed to the constructor must contain tvname21d and imageView1.
            rowView = inflater.inflate(this.layoutId, null);
            holder.mName = rowView.findViewById(R.id.tvname21d);
            holder.imv = rowView.findViewById(R.id.imageView1);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Both branches set an image, so a recycled row never keeps the previous entry's
        // thumbnail.
        if (this.audio_detail.get(position).getThumb() != null) {
            holder.imv.setImageBitmap(this.audio_detail.get(position).getThumb());
        } else {
            holder.imv.setImageResource(R.drawable.glossy);
        }
        holder.mName.setText(this.audio_detail.get(position).getFile_name());
        return rowView;
    }

    /**
     * Case-insensitive substring match on the file name, using the default locale. Empty text
     * restores the full snapshot. Entries added after construction are not in the snapshot and are
     * lost on the first filter.
     */
    public void filter(String charText) {
        // charText must be non-null. Example: with snapshot names Song.MP3 and Demo.wav, the text
        // mp3 stays mp3, Song.MP3 lowers to song.mp3 and matches, Demo.wav does not, so one row
        // remains.
        String lowerText = charText.toLowerCase(Locale.getDefault());
        this.audio_detail.clear();
        if (lowerText.length() == 0) {
            this.audio_detail.addAll(this.all_audio);
        } else {
            for (int i = 0; i < this.all_audio.size(); i++) {
                String wp = this.all_audio.get(i).getFile_name();
                if (wp.toLowerCase(Locale.getDefault()).contains(lowerText)) {
                    this.audio_detail.add(this.all_audio.get(i));
                }
            }
        }
        // Without this call the ListView keeps drawing the old rows and counts.
        notifyDataSetChanged();
    }
}
