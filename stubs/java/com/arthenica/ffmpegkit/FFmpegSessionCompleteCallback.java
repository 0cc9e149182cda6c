package com.arthenica.ffmpegkit;

// Stand-in for FFmpegKit's completion callback: called once when Debian's ffmpeg program ends.

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
