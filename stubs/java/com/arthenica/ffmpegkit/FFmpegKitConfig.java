package com.arthenica.ffmpegkit;

// Stand-in for FFmpegKit's configuration: Debian's ffmpeg program keeps its own log level.

public class FFmpegKitConfig {

    private FFmpegKitConfig() {
    }

    /**
     * Does nothing: the ffmpeg program logs at its default level, which is info.
     */
    public static void setLogLevel(Level level) {
    }
}
