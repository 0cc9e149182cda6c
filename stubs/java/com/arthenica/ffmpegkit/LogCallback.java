package com.arthenica.ffmpegkit;

// Stand-in for FFmpegKit's log callback: receives each output line of Debian's ffmpeg program.

public interface LogCallback {
    void apply(Log log);
}
