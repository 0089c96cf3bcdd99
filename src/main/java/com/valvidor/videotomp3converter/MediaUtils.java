/*
 * Forwards paths and MIME types to the media scanner with no completion callback, so it returns
 * before scanning finishes.
 */
package com.valvidor.videotomp3converter;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaUtils {
    /** Hands the files to the media scanner, which adds new ones and drops deleted ones. */
    public static void scanMedia(Context context, String[] paths, String[] mimeTypes) {
        MediaScannerConnection.scanFile(context, paths, mimeTypes, null);
    }
}
