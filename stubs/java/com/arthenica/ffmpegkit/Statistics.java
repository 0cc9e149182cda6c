package com.arthenica.ffmpegkit;

// Stand-in for FFmpegKit's encoding statistics; the ffmpeg program stand-in reports none.

public class Statistics {

    private Statistics() {
    }
}
