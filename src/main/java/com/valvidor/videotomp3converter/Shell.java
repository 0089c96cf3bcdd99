/*
 * Only a holder for the callback Ffmpeg uses to report whether ffmpeg started, each output line,
 * and its exit code.
 */
package com.valvidor.videotomp3converter;

public class Shell {

    /**
     * Implementations receive text through shellOut and an int result through processComplete.
     */
    public interface ShellCallback {
        void processComplete(int exitValue);

        void processNotStartedCheck(boolean started);

        void shellOut(String shellLine);
    }
}
