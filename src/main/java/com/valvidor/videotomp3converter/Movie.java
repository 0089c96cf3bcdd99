/*
 * Immutable record of one video, filled by MoviePlayerActivity from MediaStore's title, path and
 * duration columns; unlike Audi_info, its duration is a long.
 */
package com.valvidor.videotomp3converter;

/** One video of MoviePlayerActivity's list. */
public class Movie {
    private String title;
    private String moviePath;
    private long duration;

    public Movie(String title, String moviePath, long duration) {
        this.title = title;
        this.moviePath = moviePath;
        this.duration = duration;
    }

    public String getTitle() {
        return this.title;
    }

    public String getMoviePath() {
        return this.moviePath;
    }

    /** Length in milliseconds. */
    public long getDuration() {
        return this.duration;
    }
}
