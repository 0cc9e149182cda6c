package com.arthenica.ffmpegkit;

// Stand-in for FFmpegKit's log levels, as passed to FFmpegKitConfig.setLogLevel.

public enum Level {
    AV_LOG_INFO
}
