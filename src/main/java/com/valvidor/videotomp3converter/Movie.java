package com.valvidor.videotomp3converter;

/** One video of MoviePlayerActivity's list. */
public class Movie {
    private String title;
    private String moviePath;
    private long duration;
    private String mimeType;

    public Movie(String title, String moviePath, long duration, String mimeType) {
        this.title = title;
        this.moviePath = moviePath;
        this.duration = duration;
        this.mimeType = mimeType;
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

    public String getMimeType() {
        return this.mimeType;
    }
}
