/*
 * Wraps an ffmpeg executable: the constructor places it in app-private storage, and each trim
 * method builds an argument list that execute runs as a child process. execute blocks the calling
 * thread, passes every merged output line and then the exit code to the callback, and keeps the
 * live Process in the public field while it runs.
 */
package com.valvidor.videotomp3converter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the ffmpeg binary kept in the private "users" dir. Its output goes line by line to the
 * callback, which parses the "Duration:" and "time=" lines for progress.
 */
public class Ffmpeg {
    /** The running ffmpeg; the screens destroy it on cancel. */
    public Process process;
    private File ffmpegFile;

    public Ffmpeg(Context context) throws IOException {
        this.ffmpegFile = new File(context.getDir("users", Context.MODE_PRIVATE), "ffmpeg");
        // The binary ships as the asset "file1"; it is copied out once.
        if (!this.ffmpegFile.exists()) {
            InputStream in = context.getAssets().open("file1");
            OutputStream out = new FileOutputStream(this.ffmpegFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        }
        // Runs on every construction, not only after copying, so an existing file also gets its
        // execute bit.
        this.ffmpegFile.setExecutable(true);
    }

    /** Writes the audio of in, from start and length long (hh:mm:ss.mmm), to out as MP3. */
    public void Trim_audio(File in, File out, String start, String length, Shell.ShellCallback sc) throws IOException, InterruptedException {
        // -ss before -i seeks the input before decoding, -vn drops the video stream, and -y
        // overwrites out without asking.
        execute(sc, "-y", "-ss", start, "-t", length, "-i", in.getAbsolutePath(), "-vn", "-acodec", "libmp3lame", out.getAbsolutePath());
    }

    /** Copies the video and audio of in, from start and length long, to out in the same container. */
    public void trimvideo_withaudio(File in, File out, Shell.ShellCallback sc, String start, String length) {
        // Unlike Trim_audio, the callback comes before start and length here, and errors are only
        // printed. A failed start still reaches the callback as processNotStartedCheck(false).
        try {
            execute(sc, "-y", "-ss", start, "-t", length, "-i", in.getAbsolutePath(), "-c", "copy", out.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void execute(Shell.ShellCallback sc, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(this.ffmpegFile.getAbsolutePath());
        command.addAll(Arrays.asList(args));
        try {
            // redirectErrorStream merges stderr into the one stream read below, and ffmpeg writes
            // its progress and Duration lines to stderr.
            this.process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            sc.processNotStartedCheck(false);
            throw e;
        }
        sc.processNotStartedCheck(true);
        // ffmpeg is given no input, so its stdin is closed at once.
        this.process.getOutputStream().close();
        BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            sc.shellOut(line);
        }
        // Reached only after the output stream ends; waitFor then returns the exit code, 0 on
        // success.
        sc.processComplete(this.process.waitFor());
    }
}
