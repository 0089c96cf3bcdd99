/*
 * Stores one album's name, a cover File and per-video lists behind paired getters and setters,
 * with no logic of its own. Callers fill it through the setters and read the same lists back.
 * Nothing here checks that the lists have equal length, so index i lines up across them only if
 * every caller adds to all of them together.
 */
package com.valvidor.videotomp3converter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds one album's data as parallel lists of video paths, names, sizes, durations, ids and
 * thumbnail files. It implements Serializable, and every field type is itself serializable, so an
 * instance can be written whole. Setters store the given list reference without copying it, and
 * getters return that same list, so changes made by a caller show up here. Lists stay null until
 * set.
 */
public class Album implements Serializable {
    /**
     * No serialVersionUID is declared, so Java computes the stream id from the class's shape.
     * Adding, removing or retyping a field here makes Album streams written earlier unreadable.
     */
    private String album_name;
    /**
     * Holds a File reference, as does every entry of video_bitmap_list.
     */
    private File bit_map;
    private ArrayList<File> video_bitmap_list;
    private ArrayList<String> video_dur_list;
    /**
     * Integer values kept beside the String values of video_dur_list; the two are set separately
     * and nothing converts one to the other.
     */
    private ArrayList<Integer> video_duration1_list;
    private ArrayList<Integer> video_id_list;
    private ArrayList<String> video_name_list;
    private ArrayList<String> video_name_only_list;
    private ArrayList<String> video_path_list;
    private ArrayList<String> video_size_list;

    public File getBitMap() {
        return this.bit_map;
    }

    public void setBitMap(File video_thumbnails) {
        this.bit_map = video_thumbnails;
    }

    public ArrayList<String> getVideopathList() {
        return this.video_path_list;
    }

    public void setVideopathList(ArrayList<String> list) {
        this.video_path_list = list;
    }

    public String getAlbumName() {
        return this.album_name;
    }

    public void setAlbumName(String name) {
        this.album_name = name;
    }

    public ArrayList<File> getVideo_bitmap_list() {
        return this.video_bitmap_list;
    }

    public void setVideo_bitmap_list(ArrayList<File> video_bitmap_list) {
        this.video_bitmap_list = video_bitmap_list;
    }

    public ArrayList<String> getVideo_name_list() {
        return this.video_name_list;
    }

    public void setVideo_name_list(ArrayList<String> video_name_list) {
        this.video_name_list = video_name_list;
    }

    public ArrayList<String> getVideo_size_list() {
        return this.video_size_list;
    }

    public void setVideo_size_list(ArrayList<String> video_size_list) {
        this.video_size_list = video_size_list;
    }

    public ArrayList<String> getVideo_dur_list() {
        return this.video_dur_list;
    }

    public void setVideo_dur_list(ArrayList<String> video_dur_list) {
        this.video_dur_list = video_dur_list;
    }

    public ArrayList<String> getVideo_name_only_list() {
        return this.video_name_only_list;
    }

    public void setVideo_name_only_list(ArrayList<String> video_name_only_list) {
        this.video_name_only_list = video_name_only_list;
    }

    public ArrayList<Integer> getVideo_duration1_list() {
        return this.video_duration1_list;
    }

    public void setVideo_duration1_list(ArrayList<Integer> video_duration1_list) {
        this.video_duration1_list = video_duration1_list;
    }

    public ArrayList<Integer> getVideo_id_list() {
        return this.video_id_list;
    }

    public void setVideo_id_list(ArrayList<Integer> video_id_list) {
        this.video_id_list = video_id_list;
    }
}
