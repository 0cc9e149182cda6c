package com.arthenica.ffmpegkit;

// Stand-in for FFmpegKit's log entry: one output line of Debian's ffmpeg program.

public class Log {

    private final String message;

    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
