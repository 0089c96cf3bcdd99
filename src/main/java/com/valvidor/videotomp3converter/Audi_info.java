/*
 * Immutable record of one audio row, filled once by its constructor from Main's MediaStore query
 * and read by AudioAdapter for the row text and picture.
 */
package com.valvidor.videotomp3converter;

import android.graphics.Bitmap;

/** One audio file of the list in Main. */
public class Audi_info {
    private String file_name;
    private String path;
    /**
     * Stored as an int, as read by Cursor.getInt from the duration column.
     */
    private int duration;
    private Bitmap thumb;

    public Audi_info(String file_name, String path, int duration, Bitmap thumb) {
        this.file_name = file_name;
        this.path = path;
        this.duration = duration;
        this.thumb = thumb;
    }

    public String getFile_name() {
        return this.file_name;
    }

    public String getPath() {
        return this.path;
    }

    /** Length in milliseconds. */
    public int getDuration() {
        return this.duration;
    }

    /** The file's embedded picture, or null. */
    public Bitmap getThumb() {
        return this.thumb;
    }
}
