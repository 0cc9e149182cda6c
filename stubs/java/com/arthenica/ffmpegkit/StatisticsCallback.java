package com.arthenica.ffmpegkit;

// Stand-in for FFmpegKit's statistics callback; the ffmpeg program stand-in never calls it.

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
