package com.arthenica.ffmpegkit;

// Stand-in for FFmpegKit: hands the arguments to Debian's ffmpeg program.

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpegKit {

    private FFmpegKit() {
    }

    /**
     * Runs "ffmpeg" with the arguments (no shell, stdin from /dev/null, stderr merged into stdout)
     * on a background thread. Each output line goes to logCallback; completeCallback is called
     * once at the end, also when ffmpeg fails or cannot be started. Nothing is passed to
     * statisticsCallback.
     */
    public static FFmpegSession executeWithArgumentsAsync(final String[] arguments,
            final FFmpegSessionCompleteCallback completeCallback, final LogCallback logCallback,
            final StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession();

        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        final ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        builder.redirectErrorStream(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                int returnCode = -1;
                Process process = null;
                try {
                    process = builder.start();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
                    try {
                        // readLine also ends a line at '\r', which ffmpeg puts after each progress line
                        String line;
                        while ((line = reader.readLine()) != null) {
                            if (logCallback != null) {
                                logCallback.apply(new Log(line));
                            }
                        }
                    } finally {
                        reader.close();
                    }
                    returnCode = process.waitFor();
                } catch (IOException e) {
                    // ffmpeg is missing or its output could not be read
                    returnCode = -1;
                } catch (InterruptedException e) {
                    returnCode = -1;
                    Thread.currentThread().interrupt();
                } finally {
                    if (process != null && process.isAlive()) {
                        process.destroy();
                    }
                    session.setReturnCode(returnCode);
                    if (completeCallback != null) {
                        completeCallback.apply(session);
                    }
                }
            }
        }, "ffmpeg").start();

        return session;
    }
}
