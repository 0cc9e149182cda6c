package com.jalsatec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.util.SettingsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the LAN meter stand-in (stubs/lanmeter/LanMeter.java) as a child process on a free UDP port
 * of this machine, and points the app's LAN settings at it.
 */
public final class LanMeterStandIn implements AutoCloseable {

    private final Process process;
    public final int port;

    public LanMeterStandIn(String... options) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/lanmeter/LanMeter.java",
                "--port", "0", "--parent", Long.toString(ProcessHandle.current().pid())));
        cmd.addAll(Arrays.asList(options));
        process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null)
            throw new IOException("the LAN meter stand-in did not start");
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    /** Use LAN on, lan_edit = this machine, lanip_edit = the stand-in's port. */
    public void pointAppAtIt(Context context) {
        SettingsManager.setLanUsing(context, true);
        SettingsManager.setLan(context, "127.0.0.1");
        SettingsManager.setLanPort(context, Integer.toString(port));
    }

    /** Sends one command to the stand-in and returns its reply. */
    public String command(String command) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] out = command.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), port));
            DatagramPacket reply = new DatagramPacket(new byte[512], 512);
            socket.receive(reply);
            return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }

    /** The app's device scan, answered on the main looper. */
    public static ArrayList<Device> scan(Context context) {
        final List<ArrayList<Device>> found = new ArrayList<>();
        DeviceManager.getInstance(context).scanDevices((type, devices) -> found.add(devices));
        waitFor(() -> !found.isEmpty());
        return found.get(0);
    }

    /** Runs the main looper (its clock too) until done, for at most 20 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the LAN meter");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
