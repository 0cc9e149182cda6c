/*
 * Reads the microphone through an AudioRecord that connect() creates and disconnect() releases; a
 * non-null recorder is what counts as connected. start() launches a thread that runs record()
 * until stop() clears isRecording, and that thread hands each gathered block to the view listener.
 * stop() waits for the thread before stopping the recorder.
 */
package com.jalsatec.refactor.device.devices;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.jalsatec.refactor.device.process.Resampler;
import com.jalsatec.refactor.util.SettingsManager;

import java.util.LinkedList;

/**
 * The phone's microphone: records 44100 Hz mono 16-bit audio, gathers getSampleSize() samples and
 * hands them on resampled to getBlockSize().
 */
public class BuiltInMic extends Device {

    private static final int RATE = 44100;

    private AudioRecord recorder;
    private Thread recordThread;
    private volatile boolean isRecording = false;

    public BuiltInMic(Context context) {
        super(context);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.BUILTIN;
    }

    @Override
    public void connect() {
        try {
            int minSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 2 * 8192));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
                throw new IllegalStateException("AudioRecord not initialized");
        } catch (Exception e) {
            // Releases a recorder that was built but not initialized, so isDeviceConnected stays
            // false.
            disconnect();
            getDeviceToViewListener().onCannotConnect(this);
            return;
        }
        getDeviceToViewListener().onStateChanged(this, DeviceState.CONNECTED.ordinal());
    }

    @Override
    public void disconnect() {
        // Stops the reading thread first so it never reads from a released recorder.
        stop();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public boolean isDeviceConnected() {
        return recorder != null;
    }

    @Override
    public void start() {
        // Ignored before connect and while already recording, so a second start does not launch a
        // second thread.
        if (recorder == null || isRecording)
            return;
        isRecording = true;
        recorder.startRecording();
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        });
        recordThread.start();
    }

    private void record() {
        short[] buffer = new short[getBufferLength()];
        LinkedList<Integer> samples = new LinkedList<>();
        while (isRecording) {
            int read = recorder.read(buffer, 0, buffer.length);
            // Zero or a negative error code means nothing to add; the loop tries again until stop
            // clears the flag.
            if (read <= 0) {
                Thread.yield();
                continue;
            }
            for (int i = 0; i < read; i++)
                samples.add((int) buffer[i]);
            int size = getSampleSize();
            // At most one block leaves per read; samples beyond getSampleSize stay queued for the
            // next pass.
            if (samples.size() >= size) {
                LinkedList<Integer> block = new LinkedList<>(samples.subList(0, size));
                samples.subList(0, size).clear();
                // When the sizes differ, the block is resampled from its length to getBlockSize,
                // for example 2048 samples down to 1024.
                if (getBlockSize() != block.size())
                    block = Resampler.simpleResample(block, block.size(), getBlockSize());
                getDeviceToViewListener().onMessageRead(this, 0, block);
                try {
                    Thread.sleep(getSleepTime());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Override
    public void stop() {
        isRecording = false;
        if (recordThread != null) {
            try {
                // Waits at most one second, since the thread may be blocked in read or sleeping
                // between blocks.
                recordThread.join(1000);
            } catch (InterruptedException e) {
            }
            recordThread = null;
        }
        // Checked so that a recorder which never started, as after connect alone, is not stopped.
        if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
            recorder.stop();
    }

    @Override
    public String getDeviceName() {
        return "Built-In Mic";
    }

    @Override
    public boolean isEqual(Object val) {
        return false;
    }

    @Override
    public int getChannelCount() {
        return 1;
    }

    @Override
    public float getCoeff() {
        return SettingsManager.getCoeff(context);
    }

    @Override
    public boolean isSPL() {
        return true;
    }

    @Override
    public boolean isRTA() {
        return true;
    }

    @Override
    public boolean isCoeff() {
        return true;
    }

    @Override
    public void setDB(double val) {
    }

    @Override
    public void setReady(boolean ready) {
    }

    @Override
    public void hold() {
    }
}
