/*
 * Drives the graph screen under Robolectric in SPL, RTA and BASSRIDE modes. Its input is either a
 * microphone whose reads setUp routes to a generated sine, or the demo device. Each test opens the
 * screen through open(), which builds it from an intent carrying the mode. The test then clicks
 * its buttons and polls the form's text fields with waitFor() while recording runs on another
 * thread. The static amplitude, frequency, budget, loudBlock and sample fields are shared between
 * the test thread and that audio source, so a test can change the tone mid-run or cap how many
 * samples are read. tearDown closes whatever open() built.
 */
package com.jalsatec.refactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsatec.R;
import com.jalsatec.TestSupport;
import com.jalsatec.camera.managers.DataTransferManager;
import com.jalsatec.processing.Octave;
import com.jalsatec.processing.OctaveParser;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.DemoDevice;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.devices.Device.ModeType;
import com.jalsatec.refactor.device.listener.DeviceToView;
import com.jalsatec.refactor.model.AVGSPLOptions;
import com.jalsatec.refactor.model.OptionsContainer;
import com.jalsatec.refactor.model.OptionsContainer.ScaleType;
import com.jalsatec.refactor.model.RTAOptions;
import com.jalsatec.refactor.model.SPLOptions;
import com.jalsatec.refactor.widget.GraphView;
import com.jalsatec.refactor.widget.RealTimeAnalyzForm;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The graph screen as the menu opens it, fed by the host's microphone (a generated sine) or the
 * demo device.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityGraphTest {

    /**
     * Read by the audio source on the recording thread and changed by tests while it runs;
     * volatile makes each new value visible to that thread.
     */
    private static volatile double amplitude, frequency;
    /** Samples the microphone gives before falling silent; amplitude x4 on odd blocks of loudBlock. */
    private static volatile long budget, loudBlock;
    /**
     * Count of samples generated since setUp. It is the sine's time index and picks the loud or
     * quiet block, and it stays 0 as long as the microphone has not been read.
     */
    private static long sample;
    private ActivityController<ActivityGraph> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Defaults: a 50 Hz tone at amplitude 1000, no sample limit and no loud/quiet alternation.
        amplitude = 1000;
        frequency = 50;
        budget = Long.MAX_VALUE;
        loudBlock = 0;
        sample = 0;
        // Robolectric hands every AudioRecord read to this source, so the app's microphone code
        // receives the generated tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Caps the read at what is left of the budget, returning 0 samples once sample
                // reaches budget. Example: budget 88200, sample 88000, size 512 gives n = 200.
                int n = (int) Math.min(size, budget - sample);
                for (int i = 0; i < n; i++, sample++) {
                    // Blocks count from 0 and even-numbered ones are loud. With loudBlock 22050,
                    // samples 0 to 22049 get 4 × amplitude and 22050 to 44099 the plain amplitude;
                    // loudBlock 0 turns this off.
                    double a = loudBlock > 0 && (sample / loudBlock) % 2 == 0 ? 4 * amplitude : amplitude;
                    // The phase uses the running sample count at a 44100 Hz rate, so the sine
                    // continues smoothly across reads; the largest value used here, 4 × 1000, fits
                    // in a short.
                    data[offset + i] = (short) (a * Math.sin(2 * Math.PI * frequency * sample / 44100.0));
                }
                return n;
            }
        });
    }

    @After
    public void tearDown() {
        // controller is null when a test never called open(); otherwise the lifecycle is stepped
        // down in order.
        if (controller != null)
            controller.pause().stop().destroy();
        // Runs main-looper tasks due within 400 ms of simulated time, so work posted during
        // shutdown gets to run before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Granting RECORD_AUDIO first lets the screen start without asking; with micGranted false it
     * is built with the permission missing. setup() takes the activity through create, start and
     * resume.
     */
    private ActivityGraph open(ModeType mode, boolean micGranted) {
        if (micGranted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityGraph.class)
                .putExtra(ActivityMain.DEVICE_MODE, mode.ordinal());
        controller = Robolectric.buildActivity(ActivityGraph.class, intent).setup();
        return controller.get();
    }

    private static RealTimeAnalyzForm form(Activity activity) {
        // The analyser form is the first child of the layout_spl container, and the value fields
        // are looked up inside it.
        return (RealTimeAnalyzForm) ((android.view.ViewGroup) activity.findViewById(R.id.layout_spl)).getChildAt(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) form(activity).findViewById(id)).getText().toString();
    }

    private static double number(Activity activity, int id) {
        // Keeps only digits, dots and minus signs before parsing: "104.2 dB" becomes 104.2 and
        // "50.0 Hz" becomes 50.0.
        return Double.parseDouble(text(activity, id).replaceAll("[^0-9.\\-]", ""));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s of real time), idling the main looper
        // each round so results posted from the recording thread reach the views.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void start(Activity activity) {
        activity.findViewById(R.id.button_start_stop).performClick();
    }

    private static boolean playing() {
        // A reply of 1 to the play-mode command is taken as the meter running.
        return DataTransferManager.shared().sendCommand(DataTransferManager.COMMAND_PLAY_MODE) == 1;
    }

    @Test
    public void splShowsTheToneLevelAndFrequencyAfterTheMicrophoneIsGranted() throws Exception {
        // Opened without the permission, then granted with the result delivered by hand, as after
        // the system prompt.
        ActivityGraph graph = open(ModeType.SPL, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        graph.onRequestPermissionsResult(ActivityGraph.RECORD_AUDIO_PERMISSION,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The last dialog shown must no longer be showing once the grant is handled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        start(graph);
        waitFor(() -> text(graph, R.id.textview_max_hz).equals("50.0 Hz"));
        // Hamming-windowed sine of amplitude 1000 over 512 samples: 5-bin energy 20*log10(161400).
        assertEquals(104.2, number(graph, R.id.textview_max_db), 0.15);
        assertEquals(104.2, number(graph, R.id.textview_cur_db), 0.15);
        // The wave trace runs to the right edge of the plot, 2 px short of the view's width.
        GraphView wave = form(graph).getGraphView();
        // A Canvas with no bitmap: Robolectric's shadow records each drawn line with its paint,
        // and green lines are taken as the wave trace.
        Canvas canvas = new Canvas();
        wave.draw(canvas);
        float right = 0;
        for (int i = 0; i < shadowOf(canvas).getLinePaintHistoryCount(); i++)
            if (shadowOf(canvas).getDrawnLine(i).paint.getColor() == Color.GREEN)
                right = Math.max(right, shadowOf(canvas).getDrawnLine(i).stopX);
        assertEquals(wave.getWidth() - 3, right, 0);

        // A form for a meter with larger blocks leaves this form's block size and Hz per bin alone.
        Device rta = new DemoDevice(graph);
        rta.setMode(ModeType.RTA);
        new RealTimeAnalyzForm("", graph, graph, rta, 1);
        // Four times the amplitude adds 20 × log10(4) ≈ 12.0 dB: 104.2 + 12.0 = 116.2, at the same
        // 50 Hz peak.
        amplitude = 4000;
        waitFor(() -> number(graph, R.id.textview_max_db) > 116);
        assertEquals(116.2, number(graph, R.id.textview_max_db), 0.15);
        assertEquals("50.0 Hz", text(graph, R.id.textview_max_hz));
    }

    @Test
    public void rtaShowsTheSpectrumPeakAtTheTone() throws Exception {
        frequency = 1000;
        ActivityGraph graph = open(ModeType.RTA, true);
        form(graph).formInterpol = 0; // the form's own default: the latest block alone
        start(graph);
        waitFor(() -> !text(graph, R.id.textview_max_hz).startsWith("0"));
        // The tolerance is 44100 / 16384 ≈ 2.69 Hz, the bin width of a 16384-sample block at 44.1
        // kHz.
        assertEquals(1000, number(graph, R.id.textview_max_hz), 44100.0 / 16384);
        assertTrue(number(graph, R.id.textview_max_db) > 100);
    }

    @Test
    public void bassRideAveragesTheMaximaPerPeriodAfterTheCountdownAndStopsByItself() throws Exception {
        // Saved before the screen opens so it reads them when created: countdown on, period 2,
        // timeMeasuring 1.
        OptionsContainer options = new AVGSPLOptions().getDefaultOptions();
        options.countDown = true;
        options.period = 2;
        options.timeMeasuring = 1;
        new AVGSPLOptions().saveOptions(RuntimeEnvironment.getApplication(), options);
        // Blocks of 22050 samples are half a second each at 44100 Hz. The budget of 88200 samples
        // is four such blocks, after which reads return nothing.
        loudBlock = 22050;
        budget = 4 * loudBlock;
        ActivityGraph graph = open(ModeType.BASSRIDE, true);

        start(graph);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after start the countdown, not a level, fills the main field.
        assertEquals("6", text(graph, R.id.textview_max_db));
        // Stopped during the countdown. Six seconds of looper time and 200 ms of real time pass
        // with sample still 0, so the microphone was never read.
        start(graph); // stopped during the countdown: the meter stays off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(200);
        assertEquals(0, sample);

        // Started again, the countdown begins anew and nothing is read until six seconds of looper
        // time have passed.
        start(graph);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6", text(graph, R.id.textview_max_db));
        assertEquals(0, sample);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(playing());

        // Both must hold: the meter stopped on its own, and the whole budget was consumed.
        waitFor(() -> !playing() && sample == budget);
        waitFor(() -> text(graph, R.id.textview_max_hz).equals("50.0 Hz"));
        // Blocks loud, quiet, loud, quiet: each period of 2 keeps its loud maximum (x4 = +12 dB),
        // while the current value is the last, quiet block.
        double main = number(graph, R.id.textview_max_db), current = number(graph, R.id.textview_cur_db);
        // A 4 × amplitude ratio is 20 × log10(4) ≈ 12.04 dB.
        assertEquals(12.0, main - current, 0.2);
    }

    @Test
    public void demoDeviceShowsIts35HzSignal() throws Exception {
        // commit() writes at once, so the screen opens on the demo device, which asks for no
        // microphone permission.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("device_select_spinner", "DemoDevice").commit();
        ActivityGraph graph = open(ModeType.SPL, false);
        assertNull(shadowOf(graph).getLastRequestedPermission());

        start(graph);
        waitFor(() -> !text(graph, R.id.textview_max_hz).startsWith("0"));
        assertEquals("35.0 Hz", text(graph, R.id.textview_max_hz));
        assertTrue(number(graph, R.id.textview_max_db) > 100);

        // one sample per 1.95 ms: a block of 512 about every second
        List<Long> blocks = new CopyOnWriteArrayList<>();
        // A dynamic proxy takes the place of the device's listener. It logs the time of each
        // onMessageRead call and returns null for every call.
        DeviceManager.getInstance(graph).getCurrentDevice().setDeviceToViewListener((DeviceToView) Proxy.newProxyInstance(
                DeviceToView.class.getClassLoader(), new Class<?>[]{DeviceToView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onMessageRead"))
                        blocks.add(System.currentTimeMillis());
                    return null;
                }));
        waitFor(() -> blocks.size() >= 4);
        // Four blocks span three intervals of about a second each, so roughly 3000 ms is expected;
        // the 2400 ms bound leaves margin.
        assertTrue(blocks.get(3) - blocks.get(0) > 2400);
    }

    @Test
    public void togglesActOnTheFormsAndStartResumesAfterStop() throws Exception {
        ActivityGraph graph = open(ModeType.SPL, true);
        RealTimeAnalyzForm form = form(graph);
        start(graph);
        waitFor(() -> text(graph, R.id.textview_max_hz).equals("50.0 Hz"));

        // Hold keeps the maximum. After amplitude drops from 1000 to 250 (−12.0 dB), the current
        // level falls to about 92.1 while the maximum stays at 104.2.
        graph.findViewById(R.id.button_hold).performClick();
        amplitude = 250;
        waitFor(() -> number(graph, R.id.textview_cur_db) < 93);
        assertEquals(104.2, number(graph, R.id.textview_max_db), 0.15);

        // Oscillo, spectro and score each hide one part of the form; score clicked again brings
        // its panel back.
        graph.findViewById(R.id.button_oscillo).performClick();
        graph.findViewById(R.id.button_spectro).performClick();
        graph.findViewById(R.id.button_score).performClick();
        assertEquals(View.GONE, form.getGraphView().getVisibility());
        assertEquals(View.GONE, form.getFftView().getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.analyz_values_com_layout_panel).getVisibility());
        graph.findViewById(R.id.button_score).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.analyz_values_com_layout_panel).getVisibility());

        // The start button toggles: clicking it while running stops the meter.
        start(graph);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(playing());
        graph.findViewById(R.id.button_reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.0 dB", text(graph, R.id.textview_max_db));
        assertEquals("0.0 Hz", text(graph, R.id.textview_max_hz));

        start(graph);
        waitFor(() -> text(graph, R.id.textview_max_hz).equals("50.0 Hz"));
        // After the reset the maximum only sees the quieter tone: 104.2 − 12.0 ≈ 92.1 dB.
        assertEquals(92.1, number(graph, R.id.textview_max_db), 0.15);
    }

    @Test
    public void optionsAreSavedForTheModeAndAppliedOnReturn() throws Exception {
        // 1100 Hz sits off the 1000 Hz band centre, so the displayed centre shows the band view is
        // in use.
        frequency = 1100;
        ActivityGraph graph = open(ModeType.RTA, true);
        graph.findViewById(R.id.button_options).performClick();
        // The options screen is built by hand from the intent the graph started for a result, and
        // its result intent is fed back with receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(graph).getNextStartedActivityForResult();
        ActivityGraphOptions screen = Robolectric.buildActivity(ActivityGraphOptions.class, request.intent).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.interpolation_layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.period_layout).getVisibility());
        ((Spinner) screen.findViewById(R.id.scale_type_spinner)).setSelection(ScaleType.OCT1_3.ordinal());
        screen.finish();
        shadowOf(graph).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());

        // The change is stored for RTA only; the SPL options keep LINEAR.
        assertEquals(ScaleType.OCT1_3, new RTAOptions().getOptions(graph).scaleType);
        assertEquals(ScaleType.LINEAR, new SPLOptions().getOptions(graph).scaleType);
        assertNotNull(form(graph).getFftView().octaves);
        start(graph);
        // The 1/3-octave band centred on 1000 Hz holds the 1100 Hz tone.
        waitFor(() -> text(graph, R.id.textview_max_hz).equals("1000.0 Hz"));

        // Closed and opened again, the screen rebuilds its bands and spinner from the saved RTA
        // options.
        controller.pause().stop().destroy();
        ActivityGraph again = open(ModeType.RTA, true);
        assertNotNull(form(again).getFftView().octaves);
        again.findViewById(R.id.button_options).performClick();
        screen = Robolectric.buildActivity(ActivityGraphOptions.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("1/3 Octave", ((Spinner) screen.findViewById(R.id.scale_type_spinner)).getSelectedItem());
    }

    @Test
    public void refusingTheMicrophoneShowsTheErrorAndCloses() {
        ActivityGraph graph = open(ModeType.SPL, false);
        ShadowActivity.PermissionsRequest request = shadowOf(graph).getLastRequestedPermission();
        assertEquals(ActivityGraph.RECORD_AUDIO_PERMISSION, request.requestCode);

        graph.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please grant record audio permission!", shadowOf(alert).getMessage().toString());
        // Denial alone does not close the screen; the alert's positive button does.
        assertFalse(graph.isFinishing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(graph.isFinishing());
    }

    @Test
    public void octaveBandsAdjoinAroundTheirCentres() {
        Device mic = DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getCurrentDevice();
        // RTA mode is set so the device's frequency step applies to the bands.
        mic.setMode(ModeType.RTA);
        ArrayList<Octave> bands = OctaveParser.readOctavesEx(ScaleType.OCT, mic, new RTAOptions());
        assertEquals(15.625, bands.get(0).central, 1e-9);
        for (int i = 0; i < bands.size(); i++) {
            Octave band = bands.get(i);
            // Centres double from 15.625 Hz: band i is 15.625 × 2^i, so ten doublings reach 16000
            // Hz in the last of 11 bands.
            assertEquals(15.625 * Math.pow(2, i), band.central, 1e-9);
            // low is a bin index. Its frequency is the first at or above centre / √2 (about 11.05
            // Hz for band 0), and the bin before it lies below that edge.
            assertTrue(band.low * mic.getFreqStep() >= band.central / Math.sqrt(2));
            assertTrue((band.low - 1) * mic.getFreqStep() < band.central / Math.sqrt(2));
            if (i > 0)
                assertEquals(bands.get(i - 1).high + 1, band.low);
        }
        assertEquals(16000, bands.get(bands.size() - 1).central, 1e-9);
    }
}
