package com.arthenica.ffmpegkit;

// Stand-in for FFmpegKit's session: holds the exit status of one run of Debian's ffmpeg program.

public class FFmpegSession {

    private volatile int returnCode = -1;

    FFmpegSession() {
    }

    void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    /**
     * ffmpeg's exit status: 0 on success, -1 while running or when ffmpeg could not be run.
     */
    public int getReturnCode() {
        return returnCode;
    }
}
