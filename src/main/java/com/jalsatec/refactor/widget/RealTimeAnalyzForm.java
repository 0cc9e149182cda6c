/*
 * Displays live measurements from an audio capture device: sample blocks are Hamming-windowed,
 * transformed by FFT, converted to decibels with the device's coefficient and per-hertz
 * corrections, and reduced to a current level, a main level, a peak frequency, octave bands and a
 * distortion figure. incomeDataFFTView drives most of that pipeline for each full block and reuses
 * currentUnphaseAmps and currentUnphaseHoldAmps across calls, so its later steps depend on whether
 * those arrays still hold linear magnitudes or dB values. Public fields set by the caller
 * (frequency range, amplitude limits, period, octaves, currency, value type) steer the branches,
 * with OptionsContainer.AUTO_AMPL meaning a bound is not set. Text and colour changes are posted
 * as Messages to Handlers on the main looper, since the elapsed-time Timer runs on its own thread.
 * startPlay clears state and starts the clock, optionally after a six-second countdown; stopPlay
 * cancels the clock and the latched peak and limit state.
 */
package com.jalsatec.refactor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsatec.R;
import com.jalsatec.camera.managers.DataTransferManager;
import com.jalsatec.main.utils.MagnumCoefficients;
import com.jalsatec.processing.FFTCalc;
import com.jalsatec.processing.Octave;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.device.listener.DeviceToForm;
import com.jalsatec.refactor.model.Options;
import com.jalsatec.refactor.model.OptionsContainer;
import com.jalsatec.refactor.model.OptionsFactory;
import com.jalsatec.refactor.util.PowerDataClass;
import com.jalsatec.refactor.util.SettingsManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class RealTimeAnalyzForm extends LinearLayout {

    private TimeLineView tlView;
    private static final String TAG = "RTAForm";

    private FFTView fftView;
    private GraphView graphView;

    private DeviceToForm deviceToForm;
    /**
     * These settings count as not set while they equal OptionsContainer.AUTO_AMPL. freqFrom is
     * inclusive and freqTo exclusive for octave centres; freqLimit splits bins for peak capture;
     * timeMeasuring, in seconds, makes the clock count down; period is the number of blocks per
     * BASSRIDE period; a currency of 1 selects one decimal place instead of two.
     */
    public int freqFrom = OptionsContainer.AUTO_AMPL,
            freqTo = OptionsContainer.AUTO_AMPL,
            amplLimitFrom = OptionsContainer.AUTO_AMPL,
            amplLimitTo = OptionsContainer.AUTO_AMPL,
            timeMeasuring = OptionsContainer.AUTO_AMPL,
            freqLimit = OptionsContainer.AUTO_AMPL,
            period = 1,
            currency;

    /**
     * When true, a bin at or above freqLimit that GetMaxFrequency remembers is latched into
     * peakInd.
     */
    public boolean checkFreqLimit = false;
    /**
     * Chooses in startPlay between starting at once and starting after a countdown.
     */
    public boolean isCountdown;
    /**
     * Non-null switches the levels and the frequency readout to octave-band mode; each Octave's
     * low and high must be bin indices inside the block.
     */
    public ArrayList<Octave> octaves;
    public OptionsContainer.ScaleType scaleType;
    /**
     * MAX shows the loudest octave; any other value shows the mean of the octave levels.
     */
    public OptionsContainer.MeasureValue valueType = OptionsContainer.MeasureValue.MAX;

    private Activity baseActivity;
    private String deviceName;
    private int randVal;

    private Options options;
    private Device device;
    /**
     * Level at peakInd, taken once per latched peak and kept until stopPlay or reset.
     */
    private double peakMainValue;
    private Timer timer = new Timer();
    private long playStartTime;
    /**
     * Sticky: once a main value breaks an amplitude bound, this stays true until stopPlay or
     * reset.
     */
    private boolean isLimit = false;
    /**
     * First main value seen while any amplitude bound is set; 0 means nothing has been captured
     * yet.
     */
    private double amplLimit = 0f;

    /**
     * In the code here, only setHold takes this lock.
     */
    private final Object mainLock = new Object();
    /**
     * Raw samples waiting for a full block.
     */
    private LinkedList<Integer> accumulator = new LinkedList<Integer>();
    /**
     * BASSRIDE levels of the current period, cleared once it holds period entries.
     */
    private ArrayList<Double> periodArray = new ArrayList<Double>();

    /**
     * Loudest frequency seen since the last reset; it is replaced only by a louder block.
     */
    private MaxDbFrequency maxCurFreq = new MaxDbFrequency();

    /**
     * Index among the octaves inside freqFrom..freqTo, not into octaves itself; set by
     * calculateOctave and read by maxCentral, getCurrentValue and getMainValue.
     */
    private int maxOctave = 0;

    /**
     * maxSPL is the running maximum of curDb; accumedSPL sums per-period maxima for BASSRIDE;
     * accumedSQL sums per-block octave means in average mode. Each sum divided by its count gives
     * a mean.
     */
    private double maxSPL = 0f, accumedSPL = 0f, accumedSQL = 0f;
    private int accumedSPLcount = 0, accumedSQLcount = 0;

    /**
     * Copies of the latest RTA blocks for averaging, oldest first.
     */
    private LinkedList<double[]> interpolArr = new LinkedList<double[]>();

    /**
     * Static, so every form shares them, and each new form's constructor overwrites them.
     */
    public static int WORK_RATE, FOURIE_CHUNK;
    /**
     * Both arrays have the block length. currentUnphaseAmps holds linear magnitudes after the FFT
     * and dB values after the conversion step; the hold array holds dB values or negative
     * infinity.
     */
    private double[]
            currentUnphaseAmps = null,
            currentUnphaseHoldAmps = null;

    private CountDownTimer countDownTimer;
    public static float WORK_RATE_DIV_CHUNK;

    private Device.ModeType curModeType = Device.ModeType.SPL;

    /**
     * Number of RTA blocks to average; values below 1 act as 1.
     */
    public int formInterpol = 0;
    /**
     * Bin index of a latched peak above freqLimit, or -1 when there is none.
     */
    private int peakInd = -1;
    private int channelNumber;

    /**
     * Extra per-hertz corrections that getSPL adds only when useMagnum is set.
     */
    float[] magnumCoefficients = null;
    Boolean useMagnum = false;

    FFTCalc fftCalc = null;


    /**
     * Every message goes to DataTransferManager first, even when no view matches its ids. The text
     * is set on the view named by id and, if the key is present, on the view named by id2, so one
     * message can update both the portrait and landscape copies.
     */
    private Handler setTextViewVal = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            DataTransferManager.shared().putData(msg);

            TextView view = findViewById(msg.getData().getInt("id"));
            if (view != null) {
                view.setText(msg.getData().getString("txt"));
            }

            if (msg.getData().containsKey("id2")) {
                view = findViewById(msg.getData().getInt("id2"));
                if (view != null) {
                    view.setText(msg.getData().getString("txt"));
                }
            }
        }
    };
    /**
     * Reads two flags and colours the portrait and landscape copies of three readouts: the main dB
     * turns red on either limit, the frequency only on a frequency peak, and the current dB only
     * on an amplitude limit. All six views must exist in the inflated layout.
     */
    private Handler setColorToLimit = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TextView maxDb = findViewById(R.id.textview_max_db);
            TextView maxDbLand = findViewById(R.id.textview_max_db_land);

            TextView maxHz = findViewById(R.id.textview_max_hz);
            TextView maxHzLand = findViewById(R.id.textview_max_hz_land);

            TextView curDb = findViewById(R.id.textview_cur_db);
            TextView curDbLand = findViewById(R.id.textview_cur_db_land);

            boolean ampLim = msg.getData().getBoolean("isAmplLimit");
            boolean freqLim = msg.getData().getBoolean("isFreqLimit");

            if (ampLim || freqLim) {
                maxDb.setBackgroundColor(Color.RED);
                maxDbLand.setBackgroundColor(Color.RED);
            } else {
                maxDb.setBackgroundColor(Color.TRANSPARENT);
                maxDbLand.setBackgroundColor(Color.TRANSPARENT);
            }

            if (freqLim) {
                maxHz.setBackgroundColor(Color.RED);
                maxHzLand.setBackgroundColor(Color.RED);
            } else {
                maxHz.setBackgroundColor(Color.TRANSPARENT);
                maxHzLand.setBackgroundColor(Color.TRANSPARENT);
            }

            if (ampLim) {
                curDb.setBackgroundColor(Color.RED);
                curDbLand.setBackgroundColor(Color.RED);
            } else {
                curDb.setBackgroundColor(Color.TRANSPARENT);
                curDbLand.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    };
    /**
     * Expects id to name a view that exists, because the lookup result is used without a null
     * check.
     */
    private Handler setTextViewVisible = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TextView view = findViewById(msg.getData().getInt("id"));
            if (msg.getData().getBoolean("vis")) {
                view.setVisibility(VISIBLE);
            } else {
                view.setVisibility(GONE);
            }
        }
    };

    /**
     * Result of a peak search: the bin index, its frequency as index times the device frequency
     * step, and its level. Fields start at zero, so a fresh instance reads 0 Hz at 0 dB.
     */
    public class MaxDbFrequency {
        public int maxFrequencyInd;
        public double maxFrequency, maxDb;
    }

    /**
     * The block size, work rate and frequency step are copied into static fields. The newest
     * form's device therefore sets them for every instance; the FFT itself keeps this form's
     * block size and its device's frequency step.
     */
    public RealTimeAnalyzForm(String deviceName,
                              Activity context,
                              DeviceToForm deviceToForm,
                              Device device,
                              int channelNumber) {
        super(context);
        this.deviceToForm = deviceToForm;
        // The options, and with them the frequency range that GetMaxFrequency and getTHD search,
        // follow the device's mode at construction.
        curModeType = device.getMode();
        options = OptionsFactory.getOptions(curModeType);

        this.device = device;
        this.channelNumber = channelNumber;
        FOURIE_CHUNK = device.getBlockSize();
        WORK_RATE = device.getWorkRate();
        WORK_RATE_DIV_CHUNK = device.getFreqStep();

        // Both arrays must exist before ClearHoldAmp runs below.
        currentUnphaseAmps = new double[FOURIE_CHUNK];
        currentUnphaseHoldAmps = new double[FOURIE_CHUNK];
        fftCalc = new FFTCalc(FOURIE_CHUNK);

        randVal = new Random().nextInt();
        baseActivity = context;
        this.deviceName = deviceName;

        magnumCoefficients = MagnumCoefficients.coefficients();
        // The calibration setting is compared case-insensitively to a fixed name; a match makes
        // getSPL add the second correction table.
        String curCal = SettingsManager.getCalibraionType(baseActivity);
        if (curCal.equalsIgnoreCase("magnum")) {
            useMagnum = true;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_analyze_form, this);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        graphView = findViewById(R.id.graph_view);
        fftView = findViewById(R.id.numbers_view);
        tlView = findViewById(R.id.timeline_view);

        fftView.setModeType(curModeType);

        TextView deviceNameTv = findViewById(R.id.textview_analyz_device_name);
        deviceNameTv.setText(deviceName);
        ClearHoldAmp();

        // Shows the portrait or landscape readout block to match the current configuration.
        setViewOrientation(getResources().getConfiguration().orientation);

        // PWR mode starts the graph with a THD of -1.0 and other modes with 0.0; incomeDataFFTView
        // replaces it on every block.
        if (device.getMode() == Device.ModeType.PWR) {
            graphView.setTHD(-1.0);
        } else {
            graphView.setTHD(0.0);
        }
    }

    /**
     * AC mode shows volt-amperes as the main text and other modes show watts, both rounded to
     * whole units. Volts and amps go out under ids -2 and -3 and the labels under id -1;
     * setTextViewVal hands them to DataTransferManager and sets text only where a view carries
     * that id. The handler reads only the id, id2 and txt keys.
     */
    public void incomePwrData(OptionsContainer.PowerModeValue pwrVal, PowerDataClass data) {
        if (pwrVal == OptionsContainer.PowerModeValue.MODE_AC) {
            setMainText(String.format("%d VA", Math.round(data.VoltAmp)), 1);
        } else {
            setMainText(String.format("%d W", Math.round(data.Watt)), 1);
        }

        Message msg;

        msg = new Message();
        msg.getData().putInt("id", -2);
        msg.getData().putInt("id2", -2);
        msg.getData().putString("txt", String.format("%d V", Math.round(data.Volt)));
        msg.getData().putInt("channel", 1);
        setTextViewVal.sendMessage(msg);

        msg = new Message();
        msg.getData().putInt("id", -3);
        msg.getData().putInt("id2", -3);
        msg.getData().putString("txt", String.format("%d A", Math.round(data.Amp)));
        msg.getData().putInt("channel", 1);
        setTextViewVal.sendMessage(msg);

        msg = new Message();
        msg.getData().putInt("id", -1);
        msg.getData().putString("txt", "Ampere");
        msg.getData().putString("txt1", "Volt");
        msg.getData().putInt("channel", 1);
        setTextViewVal.sendMessage(msg);
    }

    /**
     * Any orientation other than portrait, including undefined, selects the landscape block.
     */
    public void setViewOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.analyz_values_com_layout_port).setVisibility(VISIBLE);
            findViewById(R.id.analyz_values_com_layout_land).setVisibility(GONE);
        } else {
            findViewById(R.id.analyz_values_com_layout_port).setVisibility(GONE);
            findViewById(R.id.analyz_values_com_layout_land).setVisibility(VISIBLE);
        }
    }

    /**
     * Clears buffers, views and accumulated levels so a new run starts from nothing. The latched
     * peak, limit state and loudest-frequency record are not cleared here; stopPlay and reset
     * handle those.
     */
    public void startPlay(FormToActivity listener) {
        accumulator.clear();

        graphView.clear();
        fftView.clear();
        tlView.clear();

        periodArray.clear();
        interpolArr.clear();
        fftView.octaveValues = null;

        maxSPL = 0f;
        accumedSPL = 0f;
        accumedSPLcount = 0;
        accumedSQL = 0f;
        accumedSQLcount = 0;

        // Only BASSRIDE zeroes the readouts here.
        if (curModeType == Device.ModeType.BASSRIDE) {
            resetScore();
        }

        ClearHoldAmp();
        if (!isCountdown) {
            listener.startPlay();
            startTimer();
        } else {
            if (isCountdown) {
                int startVal = 6;
                // Counts down six seconds in one-second ticks and shows the whole seconds left,
                // truncated, as the main text. It then starts the listener and the clock, as the
                // immediate path does.
                countDownTimer = new CountDownTimer(startVal * 1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        int curVal = (int) (millisUntilFinished / 1000);
                        setMainText(Integer.toString(curVal), 0);
                    }

                    public void onFinish() {
                        listener.startPlay();
                        startTimer();
                    }
                }.start();
            }
        }
    }

    /**
     * Ticks every 95 ms on the Timer's own thread and posts mm:ss through setTime. Without
     * timeMeasuring the clock shows elapsed time; with it, the clock shows remaining time. For
     * example, timeMeasuring 30 with 12,345 ms elapsed leaves 17,655 ms, shown as 00:17. Minutes
     * do not wrap, so 3,725 s reads 62:05.
     */
    public void startTimer() {
        playStartTime = System.currentTimeMillis();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long elapsedTime = System.currentTimeMillis() - playStartTime;

                if (timeMeasuring != OptionsContainer.AUTO_AMPL) {
                    elapsedTime = timeMeasuring * 1000 - elapsedTime;
                    // Once time runs out, the clock stays at 00:00 and setPlaying(false) is called
                    // on every tick until stopPlay cancels the Timer.
                    if (elapsedTime < 0) {
                        deviceToForm.setPlaying(false);
                        elapsedTime = 0;
                    }
                }

                long millis = elapsedTime / 10;
                millis = millis % 100;
                long seconds = elapsedTime / 1000;
                int sec = (int) (seconds % 60);
                int min = (int) (seconds / 60);

                String result = ((min < 10) ? "0" : "") + min + ":" + ((sec < 10) ? "0" : "") + sec;

                setTime(result);
            }
        }, 95, 95);
    }

    /**
     * A cancelled Timer cannot schedule again, so a fresh one is made for the next startTimer. A
     * running startup countdown is cancelled too; startPlay makes a new one.
     */
    public void stopPlay() {
        // Clears the latched peak and limit so the next run can capture them afresh.
        peakInd = -1;
        peakMainValue = 0;
        isLimit = false;
        amplLimit = 0;

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
    }

    /**
     * Posts through the main-looper handler, because startTimer calls this from the Timer thread.
     */
    private void setTime(String time) {
        Message msg = setTextViewVal.obtainMessage(0x01);
        Bundle b = new Bundle();
        b.putInt("id", R.id.textview_work_time);
        b.putInt("id2", R.id.textview_work_time_land);
        b.putString("txt", time);
        msg.setData(b);
        setTextViewVal.sendMessage(msg);
    }

    /**
     * Turning hold on clears the hold array to negative infinity, so the hold restarts from the
     * next block. Turning it off leaves the array as it is, and incomeDataFFTView then replaces it
     * with a copy of each block. Both arrays are passed to the FFT view with the new mode.
     */
    public void setHold(boolean holdOn) {
        synchronized (mainLock) {
            if (holdOn == true) {
                ClearHoldAmp();
            }
        }
        fftView.setAccumType(holdOn ? FFTView.AccumType.ACCUM : FFTView.AccumType.RESET,
                currentUnphaseAmps,
                currentUnphaseHoldAmps);

    }

    /**
     * Clears everything startPlay clears, plus the loudest-frequency record, the latched peak and
     * limit, and the limit colours. It zeroes the readouts in every mode but does not touch the
     * clock.
     */
    public void reset() {
        accumulator.clear();
        graphView.clear();
        fftView.clear();
        tlView.clear();
        periodArray.clear();
        interpolArr.clear();

        maxSPL = 0f;
        accumedSPL = 0f;
        accumedSPLcount = 0;
        accumedSQL = 0f;
        accumedSQLcount = 0;

        maxCurFreq = new MaxDbFrequency();
        peakInd = -1;
        peakMainValue = 0;
        isLimit = false;
        amplLimit = 0;

        Message limitMsg = new Message();
        limitMsg.getData().putBoolean("isAmplLimit", false);
        limitMsg.getData().putBoolean("isFreqLimit", false);
        setColorToLimit.sendMessage(limitMsg);

        ClearHoldAmp();

        resetScore();
    }

    /**
     * Zeroes the main, frequency, current-level and clock readouts using the decimal format chosen
     * by currency, for example 0.00 dB, or 0.0 dB with currency 1.
     */
    private void resetScore() {
        DecimalFormat df = new DecimalFormat("#0.00");
        if (currency == 1) {
            df = new DecimalFormat("#0.0");
        }

        setMainText(df.format(0f) + " dB", 0);

        Message msg = new Message();
        msg.getData().putInt("id", R.id.textview_max_hz);
        msg.getData().putInt("id2", R.id.textview_max_hz_land);
        msg.getData().putString("txt", df.format(0f) + " Hz");
        msg.getData().putInt("channel", 0);
        setTextViewVal.sendMessage(msg);

        msg = new Message();
        msg.getData().putInt("id", R.id.textview_cur_db);
        msg.getData().putInt("id2", R.id.textview_cur_db_land);
        msg.getData().putString("txt", df.format(0f) + " dB");
        msg.getData().putInt("channel", 0);
        setTextViewVal.sendMessage(msg);

        msg = new Message();
        msg.getData().putInt("id", R.id.textview_work_time);
        msg.getData().putInt("id2", R.id.textview_work_time_land);
        msg.getData().putString("txt", "00:00");
        msg.getData().putInt("channel", 0);
        setTextViewVal.sendMessage(msg);
    }

    public void setOscilloscope(boolean state) {
        graphView.setVisibility(state ? VISIBLE : GONE);
        analyzValuesDraw();
    }

    public void setSpectrograph(boolean state) {
        fftView.setVisibility(state ? VISIBLE : GONE);
        analyzValuesDraw();
    }

    public void setTimeLine(boolean state) {
        tlView.setVisibility(state ? VISIBLE : GONE);
    }

    public void setScore(boolean state) {
        findViewById(R.id.analyz_values_com_layout_panel).setVisibility(state ? VISIBLE : GONE);
    }

    private void analyzValuesDraw() {
    }


    /**
     * Hamming coefficient 0.54 − 0.46·cos(2πi/(N−1)): it is 0.08 at both ends and 1.0 at the
     * centre, so idx 0 gives 0.08 for any length. A length of 1 divides zero by zero and yields
     * NaN.
     */
    public static double HammingOnce(int idx, int length) {
        return 0.54 - Math.cos(2.f * Math.PI * idx / (length - 1)) * 0.46;
    }

    /**
     * Applies the same window to at most length samples and rounds each product to an int; the
     * multiply and divide by 1000 cancel out. For example, a first sample of 100 becomes 8. Input
     * shorter than length yields fewer outputs.
     */
    public static LinkedList<Integer> HammingWindow(LinkedList<Integer> data, int length) {
        LinkedList<Integer> output = new LinkedList<Integer>();
        double exp = 2.f * Math.PI / (length - 1);
        int i = 0;
        for (int val : data) {
            double coeff = (0.54 - Math.cos(exp * i) * 0.46);
            double windowed = 1.0 * val * 1000 * coeff / 1000;
            windowed = Math.round(windowed);
            output.add((int) windowed);
            i++;
            if (i >= length) {
                break;
            }
        }
        return output;
    }

    /**
     * The arguments reach the timeline in reverse order, d3 first. Each is rounded, and
     * Math.toIntExact throws ArithmeticException if the result falls outside the int range.
     */
    public void incomePwrTimelineData(double d1, double d2, double d3) {
        tlView.incomeData(Math.toIntExact(Math.round(d3)), Math.toIntExact(Math.round(d2)),
                Math.toIntExact(Math.round(d1)));
    }

    public void incomeDataGraphView(LinkedList<Integer> in, LinkedList<Integer> skips) {
        graphView.incomeVals(in, skips);
    }

    /**
     * A realPwr of true labels the value VA and false labels it W; the text goes only to
     * timeTextView, with no landscape copy.
     */
    public void incomePowerDataForHybridMode(boolean realPwr, double data) {
        Message msg = new Message();
        DecimalFormat df = new DecimalFormat("#0.00");
        if (currency == 1) {
            df = new DecimalFormat("#0.0");
        }

        msg.getData().putInt("id", R.id.timeTextView);
        msg.getData().putString("txt", df.format(data) + (realPwr ? " VA" : " W"));
        msg.getData().putInt("channel", 1);
        setTextViewVal.sendMessage(msg);
    }

    /**
     * Builds the current-level text. Without octaves, a latched peak's level wins in every mode;
     * otherwise BASSRIDE shows curDb plus 6.3, or the captured amplLimit plus 6.3 once a limit has
     * been hit, and other modes show curDb. With octaves, MAX shows the loudest band. Average mode
     * shows the mean band level and also adds it to accumedSQL, which getMainValue divides later
     * in the same block, so this method must run first. For example, bands of 80, 90 and 100 give
     * 90 dB.
     */
    private String getCurrentValue(DecimalFormat df, double curDb) {
        String retData = "";
        if (octaves == null) {
            if (curModeType == Device.ModeType.BASSRIDE) {
                if (peakInd == -1) {
                    if (isLimit) {
                        retData = df.format(amplLimit + 6.3) + " dB";
                    } else {
                        retData = df.format(curDb + 6.3) + " dB";
                    }
                } else {
                    retData = df.format(peakMainValue) + " dB";
                }
            } else if (curModeType == Device.ModeType.RTA) {

                if (peakInd == -1) {
                    retData = df.format(curDb) + " dB";
                } else {
                    retData = df.format(peakMainValue) + " dB";
                }
            } else {
                if (peakInd == -1) {
                    retData = df.format(curDb) + " dB";
                } else {
                    retData = df.format(peakMainValue) + " dB";
                }
            }
        } else {
            // maxOctave keeps its last value when no band is in range, so it is checked against
            // the list size before use.
            if (maxOctave < fftView.octaveValues.size()) {
                if (valueType == OptionsContainer.MeasureValue.MAX) {
                    retData = df.format(fftView.octaveValues.get(maxOctave)) + " dB";
                } else {
                    double accum = 0f;
                    for (double octVal : fftView.octaveValues) {
                        accum += octVal;
                    }
                    accum = accum / fftView.octaveValues.size();
                    accumedSQL += accum;
                    accumedSQLcount++;
                    retData = df.format(accum) + " dB";
                }
            } else {
                retData = "0 db";
            }
        }
        return retData;
    }

    /**
     * Collects samples until a full block of this form's size is buffered. Any samples past the
     * block are dropped when the accumulator is cleared. Nothing happens on empty input or a
     * partial block.
     */
    public void incomeDataFFTView(LinkedList<Integer> in, Device device, int channelNumber) {
        // These stay zeroed instances unless the block is processed; maxDbFrequency also needs
        // hold in ACCUM mode.
        MaxDbFrequency curMaxDbFrequency = new MaxDbFrequency();
        MaxDbFrequency maxDbFrequency = new MaxDbFrequency();

        int chunkSize = currentUnphaseAmps.length;
        double[] x = new double[chunkSize];
        double[] y = new double[chunkSize];

        long startTime = System.currentTimeMillis();
        if (in.size() > 0) {
            for (int val : in) {
                accumulator.add(val);
            }
            if (accumulator.size() >= chunkSize) {

                // The device is told a block is ready before any processing of that block.
                Message msg = device.mReadyHandler.obtainMessage(0x00, 0, 0);
                device.mReadyHandler.sendMessage(msg);

                int i = -1;
                for (int val : accumulator) {
                    i++;
                    if (i >= chunkSize) {
                        break;
                    }
                    // Each sample is weighted by the Hamming coefficient for its position, and the
                    // imaginary input starts at zero.
                    x[i] = val * HammingOnce(i, chunkSize);
                    y[i] = 0.0;
                }
                accumulator.clear();

                fftCalc.fft(x, y);

                // Magnitudes are taken over the whole block, both halves. Later loops and arrays
                // rely on the length being chunkSize.
                for (int j = 0; j < chunkSize; j++) {
                    currentUnphaseAmps[j] = Math.sqrt(x[j] * x[j] + y[j] * y[j]);
                }

                if (curModeType == Device.ModeType.RTA) {
                    // The block is copied, because currentUnphaseAmps is overwritten in place on
                    // each block. In RTA mode the result is averaged over the last formInterpol
                    // blocks; a formInterpol of 0 keeps the latest block alone, and a lowered
                    // formInterpol drops the surplus blocks at once.
                    interpolArr.add(currentUnphaseAmps.clone());
                    while (interpolArr.size() > Math.max(formInterpol, 1)) {
                        interpolArr.removeFirst();
                    }

                    for (int j = 0; j < currentUnphaseAmps.length; j++) {
                        int k = 0;
                        double sum = 0;
                        for (double[] arr : interpolArr) {
                            sum += arr[j];
                            k++;
                        }
                        if (k > 0) {
                            currentUnphaseAmps[j] = sum / k;
                        } else {
                            currentUnphaseAmps[j] = sum;
                        }
                    }
                }

                // The level offset comes from DeviceManager's current device rather than from the
                // device parameter.
                float coeff = DeviceManager.getInstance(getContext()).getCurrentDevice().getCoeff();

                // Peak search on linear magnitudes; maxCurFreq keeps the loudest of these peaks
                // across blocks until reset.
                MaxDbFrequency res = GetMaxFrequency(currentUnphaseAmps);
                if (res.maxDb > maxCurFreq.maxDb) {
                    maxCurFreq.maxFrequency = res.maxFrequency;
                    maxCurFreq.maxDb = res.maxDb;
                }

                // getSPL, getPeakMainValue, calculateOctave and getTHD all read currentUnphaseAmps
                // as linear magnitudes, so they must run before the loop below turns it into dB.
                double curDb = getSPL(res.maxFrequencyInd); // uses Log10

                // Taken only on the first block after a peak is latched.
                if (peakInd != -1
                        && peakMainValue == 0) {
                    peakMainValue = getPeakMainValue();
                }
                if (octaves != null) {
                    ArrayList<Double> octaveValues = calculateOctave(coeff);
                    fftView.setOctaveValues(octaveValues);
                }

                graphView.setTHD(getTHD(res));

                // Converts each bin in place to coeff + 20·log10(magnitude); a zero magnitude
                // becomes negative infinity. In RTA mode the hold array keeps each bin's highest
                // dB value.
                int idx = -1;
                for (double val : currentUnphaseAmps) {
                    idx++;
                    currentUnphaseAmps[idx] = coeff + 20f * Math.log10(currentUnphaseAmps[idx]);
                    if (curModeType == Device.ModeType.RTA) {
                        if (currentUnphaseAmps[idx] > currentUnphaseHoldAmps[idx]) {
                            currentUnphaseHoldAmps[idx] = currentUnphaseAmps[idx];
                        }
                    }
                }

                // A second peak search, now on dB values, which drives the frequency readout and
                // the FFT view.
                curMaxDbFrequency = GetMaxFrequency(currentUnphaseAmps);
                int maxFreqInd = curMaxDbFrequency.maxFrequencyInd;
                // RESET makes the hold array a copy of the current spectrum. Outside RTA, ACCUM
                // raises only the peak bin to curDb when curDb is louder; in RTA the loop above
                // has already updated every bin. maxDbFrequency is the peak of the hold spectrum.
                if (fftView.curAccumType == FFTView.AccumType.RESET) {
                    currentUnphaseHoldAmps = currentUnphaseAmps.clone();
                } else if (fftView.curAccumType == FFTView.AccumType.ACCUM) {
                    if (maxFreqInd > 0
                            && maxFreqInd < currentUnphaseAmps.length
                            && curDb > currentUnphaseHoldAmps[maxFreqInd]
                            && curModeType != Device.ModeType.RTA) {
                        currentUnphaseHoldAmps[maxFreqInd] = curDb;
                    }
                    maxDbFrequency = GetMaxFrequency(currentUnphaseHoldAmps);
                }

                fftView.incomeVals(currentUnphaseAmps, currentUnphaseHoldAmps, device, curMaxDbFrequency);

                DecimalFormat df = new DecimalFormat("#0.00");
                if (currency == 1) {
                    df = new DecimalFormat("#0.0");
                }

                msg = new Message();
                msg.getData().putInt("id", R.id.textview_cur_db);
                msg.getData().putInt("id2", R.id.textview_cur_db_land);
                msg.getData().putString("txt", getCurrentValue(df, curDb));
                msg.getData().putInt("channel", channelNumber);
                setTextViewVal.sendMessage(msg);

                // mainVal is the main readout and is also stored on the device.
                double mainVal = getMainValue(curDb, curMaxDbFrequency, maxDbFrequency);

                setMainText(df.format(mainVal) + " dB", channelNumber);
                device.setDB(mainVal);

                // If either bound is broken, isLimit stays true for the rest of the run. amplLimit
                // takes the first main value after a bound is set, whether or not that value
                // breaks it: with amplLimitTo 100 and blocks of 95 then 105, amplLimit is 95 and
                // isLimit turns true on the second block.
                if (amplLimitFrom != OptionsContainer.AUTO_AMPL) {
                    isLimit = isLimit || (mainVal < amplLimitFrom);
                    if (amplLimit == 0) {
                        amplLimit = mainVal;
                    }
                }
                if (amplLimitTo != OptionsContainer.AUTO_AMPL) {
                    isLimit = isLimit || (mainVal > amplLimitTo);
                    if (amplLimit == 0) {
                        amplLimit = mainVal;
                    }
                }

                msg = new Message();
                msg.getData().putInt("id", R.id.textview_max_hz);
                msg.getData().putInt("id2", R.id.textview_max_hz_land);
                msg.getData().putString("txt", getFreqValue(df, curMaxDbFrequency));
                msg.getData().putInt("channel", channelNumber);
                setTextViewVal.sendMessage(msg);

                Message limitMsg = new Message();
                limitMsg.getData().putBoolean("isAmplLimit", isLimit);
                // A latched peak above freqLimit counts as a frequency limit.
                if (peakInd != -1) {
                    limitMsg.getData().putBoolean("isFreqLimit", true);
                } else {
                    limitMsg.getData().putBoolean("isFreqLimit", false);
                }
                setColorToLimit.sendMessage(limitMsg);
            }
        }
    }

    /**
     * Builds the frequency text. Without octaves, a latched peak shows its bin frequency;
     * otherwise SPL and RTA show the loudest frequency since reset while holding and the current
     * peak when not, and other modes always show the current peak. With octaves, the same hold
     * rule applies to SPL and RTA, using the loudest band's centre in place of the current peak.
     * For example, peakInd 120 with a 10 Hz step shows 1200.00 Hz.
     */
    private String getFreqValue(DecimalFormat df, MaxDbFrequency maxDbFrequency) {
        String retData = "";
        if (octaves == null) {
            if (peakInd == -1) {
                if (curModeType.equals(Device.ModeType.SPL)
                        || curModeType.equals(Device.ModeType.RTA)) {
                    if (fftView.curAccumType.equals(FFTView.AccumType.ACCUM)) {
                        retData = df.format(maxCurFreq.maxFrequency) + " Hz";
                    } else {
                        retData = df.format(maxDbFrequency.maxFrequency) + " Hz";
                    }
                } else {
                    retData = df.format(maxDbFrequency.maxFrequency) + " Hz";
                }
            } else {
                retData = df.format(peakInd * device.getFreqStep()) + " Hz";
            }

        } else {
            if (curModeType.equals(Device.ModeType.SPL)
                    || curModeType.equals(Device.ModeType.RTA)) {
                if (fftView.curAccumType.equals(FFTView.AccumType.ACCUM)) {
                    retData = df.format(maxCurFreq.maxFrequency) + " Hz";
                } else {
                    retData = df.format(maxCentral()) + " Hz";
                }
            } else {
                retData = df.format(maxCentral()) + " Hz";
            }
        }
        return retData;
    }

    /**
     * Computes the main level; maxSPL always tracks the highest curDb. Without octaves and without
     * hold, SPL shows curDb, RTA the current peak, and BASSRIDE the mean of the per-period maxima
     * plus 6.3. With hold, SPL shows maxSPL and RTA the peak of the hold spectrum. Other modes get
     * 0. With octaves, hold shows the highest held band; otherwise the result is the loudest band
     * or the mean of the per-block averages collected by getCurrentValue.
     */
    private double getMainValue(double curDb, MaxDbFrequency res, MaxDbFrequency curMaxDbFreq) {
        double mainVal = 0;
        if (maxSPL < curDb) {
            maxSPL = curDb;
        }

        if (octaves == null) {
            if (fftView.curAccumType == FFTView.AccumType.RESET) {
                if (curModeType == Device.ModeType.SPL) {
                    mainVal = curDb;
                } else if (curModeType == Device.ModeType.BASSRIDE) {
                    // Each block adds curDb; once period values are collected, their maximum is
                    // added to the running sum. For example, period 3 with blocks of 90, 95, 92
                    // and then 94, 96, 91 gives maxima of 95 and 96, so the result is 95.5 + 6.3 =
                    // 101.8. Before the first period completes, the count is 0 and the division
                    // gives NaN. Values at or below 0 count as 0 in the maximum.
                    double maxPeriodVal = 0;
                    periodArray.add(curDb);

                    if (periodArray.size() == period) {
                        for (double val : periodArray) {
                            if (val > maxPeriodVal) {
                                maxPeriodVal = val;
                            }
                        }
                        periodArray.clear();
                        accumedSPLcount++;
                        accumedSPL += maxPeriodVal;
                    } else {
                        // If period shrinks below the number of values already collected, the
                        // partial period is dropped.
                        if (periodArray.size() > period) {
                            periodArray.clear();
                        }
                    }
                    mainVal = (accumedSPL / accumedSPLcount) + 6.3;
                } else if (curModeType == Device.ModeType.RTA) {
                    mainVal = res.maxDb;
                }
            } else if (fftView.curAccumType == FFTView.AccumType.ACCUM) {
                if (curModeType == Device.ModeType.SPL) {
                    mainVal = maxSPL;
                } else if (curModeType == Device.ModeType.RTA) {
                    mainVal = curMaxDbFreq.maxDb;
                }
            }
        } else {
            if (fftView.curAccumType == FFTView.AccumType.ACCUM) {
                // An empty hold list leaves negative infinity.
                double maxVal = Double.NEGATIVE_INFINITY;
                for (int i = 0; i < fftView.octaveHoldValues.size(); i++) {
                    if (fftView.octaveHoldValues.get(i) > maxVal) {
                        maxVal = fftView.octaveHoldValues.get(i);
                    }
                }
                mainVal = maxVal;
            } else {
                if (valueType == OptionsContainer.MeasureValue.MAX) {
                    if (maxOctave < fftView.octaveValues.size()) {
                        mainVal = fftView.octaveValues.get(maxOctave);
                    } else {
                        mainVal = 0f;
                    }
                } else {
                    // Mean of every per-block octave average since the last reset or start.
                    mainVal = accumedSQL / accumedSQLcount;
                }
            }
        }
        return mainVal;
    }

    /**
     * Walks only the octaves inside freqFrom..freqTo and counts them the way calculateOctave does,
     * so maxOctave maps to the same band. Returns 0 when no band matches.
     */
    private double maxCentral() {
        double maxCentral = 0;
        int i = 0;
        for (Octave octave : octaves) {
            if ((octave.central >= freqFrom || freqFrom == OptionsContainer.AUTO_AMPL)
                    && (octave.central < freqTo || freqTo == OptionsContainer.AUTO_AMPL)) {
                if (i == maxOctave) {
                    maxCentral = octave.central;
                    Log.i("TTTT", String.format("central: %g", octave.central));
                    break;
                }
                i++;
            }
        }
        return maxCentral;
    }

    /**
     * Negative infinity lets the first finite dB value of each bin become its hold. The return
     * value is always 0.
     */
    private int ClearHoldAmp() {
        int i = -1;
        for (double val : currentUnphaseHoldAmps) {
            i++;
            currentUnphaseHoldAmps[i] = Double.NEGATIVE_INFINITY;
        }
        return 0;
    }

    /**
     * Searches bins from 1 upward, skipping the DC bin and any bin whose frequency, index times
     * the frequency step, lies outside the mode's range. Bins below freqLimit, or all bins when it
     * is unset, compete for the peak. While no peak is latched, a bin at or above freqLimit that
     * is louder than the running maximum, any earlier such bin and 0 is remembered; with
     * checkFreqLimit it is latched into peakInd. With a 10 Hz step and freqLimit 1000, bin 99 can
     * be the peak, while bin 100 can only be a peakInd candidate. With nothing in range, the
     * result is bin 0, 0 Hz, negative infinity.
     */
    private MaxDbFrequency GetMaxFrequency(double[] data) { // compute max
        MaxDbFrequency mdb = new MaxDbFrequency();
        float minF = options.getMinFreq();
        float maxF = options.getMaxFreq();

        double maxDb = Double.NEGATIVE_INFINITY,
                checkMax = 0;

        int i = -1, j = 0, k = -1;
        for (double val : data) {
            i++;
            if (i == 0)
                continue;
            double db = val;

            double freq = i * device.getFreqStep();
            if (freq < minF || freq > maxF) {
                continue;
            }

            if (db > maxDb) {
                if (freqLimit == OptionsContainer.AUTO_AMPL
                        || freq < freqLimit) {
                    maxDb = db;
                    j = i;
                } else if (freqLimit != OptionsContainer.AUTO_AMPL
                        && freq >= freqLimit
                        && peakInd == -1
                        && db > checkMax) {
                    checkMax = db;
                    k = i;
                }
            }
        }

        if (k != -1 && peakInd == -1 && checkFreqLimit) {
            peakInd = k;
        }

        mdb.maxFrequency = j * device.getFreqStep();
        mdb.maxFrequencyInd = j;
        mdb.maxDb = maxDb;

        return mdb;
    }

    /**
     * Sets the main readout in both orientations; channelNumber is only recorded in the message.
     */
    private void setMainText(String text, int channelNumber) {
        Message msg = new Message();
        msg.getData().putInt("id", R.id.textview_max_db);
        msg.getData().putInt("id2", R.id.textview_max_db_land);
        msg.getData().putString("txt", text);
        msg.getData().putInt("channel", channelNumber);
        setTextViewVal.sendMessage(msg);
    }

    /**
     * Returns the level at the latched bin: the five-bin sum via getSPL when not holding, or the
     * single bin in dB when holding. It is called while the amplitudes are still linear, and
     * returns 0 with no latched peak.
     */
    private double getPeakMainValue() {
        if (peakInd != -1) {
            if (fftView.curAccumType == FFTView.AccumType.RESET) {
                return getSPL(peakInd);
            } else if (fftView.curAccumType == FFTView.AccumType.ACCUM) {
                return device.getCoeff() + 20f * Math.log10(currentUnphaseAmps[peakInd]);
            }
        }
        return 0.0;
    }

    /**
     * Works on the lower half of the block. Each harmonic's level is compared with the fundamental
     * in dB and turned into a power ratio; 100 times the square root of the sum is the result. For
     * example, a 60 dB fundamental with a 40 dB second harmonic and negligible others gives 10^-2
     * = 0.01, whose square root 0.1 means 10%.
     */
    private double getTHD(MaxDbFrequency mdb) { // total harmonic distortion, in percent
        double THD = 0;

        int M = device.getBlockSize() / 2;

        double freqStep = device.getFreqStep();
        List<Double> sqdData = new LinkedList<Double>();

        // spectrum in dB
        for (int i = 0; i < M; i++) {
            double db = currentUnphaseAmps[i];
            if (db != 0) {
                db = 20 * Math.log10(db); // dB
            } else {
                // A zero magnitude is given Integer.MIN_VALUE dB, which keeps the later squares
                // and sums finite.
                db = Integer.MIN_VALUE;
            }
            sqdData.add(db);

        }

        // fundamental: strongest bin in the playing range, averaged over its neighbours
        double fundamental = 0;
        int fundamentalInd = 0;
        for (int j = 0; j < M; j++) {
            double sample = j * freqStep;

            if (sample >= options.getMinFreq() && sample <= options.getMaxFreq()) { // in range of playing
                // Each candidate is the root mean square of the dB values of the bin and its
                // neighbours, three bins at most; edge bins use fewer.
                int count = 0;
                double accum = 0;
                for (int m = j - 1; m <= j + 1; m++) {
                    if (m >= 0 && m < sqdData.size()) {
                        double tmp = sqdData.get(m);  // log level
                        accum += Math.pow(tmp, 2);    // dB**2
                        count++;
                    }
                }
                if (count > 0) {
                    accum = Math.sqrt(accum / count);
                }
                if (accum > fundamental) {
                    fundamental = accum;
                    fundamentalInd = j;
                }
            }
        }

        // harmonics 2..11 relative to the fundamental
        for (int i = 2; i <= 11; i++) {
            // Harmonic i sits at bin i times the fundamental bin, and the loop stops at the first
            // one beyond the half block.
            int point = i * fundamentalInd; // bin index of the harmonic
            if (point >= sqdData.size()) {
                break;
            }

            int count = 0;
            double accum = 0;
            for (int m = point - 1; m <= point + 1; m++) {
                if (m >= 0 && m < sqdData.size()) {
                    double tmp = sqdData.get(m);
                    accum += Math.pow(tmp, 2);
                    count++;
                }
            }
            if (count > 0) {
                accum = Math.sqrt(accum / count);
            }
            double ratio = (accum - fundamental) / 10;
            // Harmonics more than 1000 dB above the fundamental are skipped, which keeps pow from
            // overflowing.
            if (ratio < 100) {
                THD += Math.pow(10, ratio); // dB to power ratio
            }
        }

        THD = 100 * Math.sqrt(THD);

        return THD;
    }

    /**
     * A band's level is the summed power of its bins in dB plus coeff. Only octaves whose centre
     * lies in [freqFrom, freqTo) are included, and maxOctave is set to the loudest band's position
     * in the returned list. With no band in range, the list is empty and maxOctave keeps its old
     * value.
     */
    private ArrayList<Double> calculateOctave(float coeff) {
        ArrayList<Double> data = new ArrayList<Double>();
        double maxDb = Double.NEGATIVE_INFINITY;
        int i = 0;
        for (Octave octave : octaves) {
            if ((octave.central >= freqFrom || freqFrom == OptionsContainer.AUTO_AMPL)
                    && (octave.central < freqTo || freqTo == OptionsContainer.AUTO_AMPL)) {
                double curDb = getOctaveSPL(octave) + coeff;
                if (curDb > maxDb) {
                    maxDb = curDb;
                    maxOctave = i;
                }
                data.add(curDb);
                i++;
            }
        }
        return data;
    }

    /**
     * Sums the squared linear magnitudes from low to high inclusive and returns 10·log10 of the
     * sum, so a sum of 100 gives 20 dB. An all-zero band returns 0 instead of negative infinity.
     */
    private double getOctaveSPL(Octave octave) { // for octave calc
        double result = 0;
        for (int i = octave.low; i <= octave.high; i++) {
            result += Math.pow(currentUnphaseAmps[i], 2);
        }
        return result != 0 ? (Math.log10(result) * 10.0) : 0;
    }

    /**
     * Combines five bins centred on the index: 20·log10 of the root of their summed squares, plus
     * coeff and the device's per-hertz correction, plus the second table when useMagnum is set.
     * Indices closer than two bins to either end return coeff alone. Expects linear magnitudes.
     */
    private double getSPL(int maxDbFrequencyIndex) { //  formula for SLP Sound measure
        float coeff = device.getCoeff();

        double result = coeff;

        if (maxDbFrequencyIndex >= 2
                && maxDbFrequencyIndex <= currentUnphaseAmps.length - 3) {

            double sq1 = currentUnphaseAmps[maxDbFrequencyIndex - 2] * currentUnphaseAmps[maxDbFrequencyIndex - 2];
            double sq2 = currentUnphaseAmps[maxDbFrequencyIndex - 1] * currentUnphaseAmps[maxDbFrequencyIndex - 1];
            double sq3 = currentUnphaseAmps[maxDbFrequencyIndex] * currentUnphaseAmps[maxDbFrequencyIndex];
            double sq4 = currentUnphaseAmps[maxDbFrequencyIndex + 1] * currentUnphaseAmps[maxDbFrequencyIndex + 1];
            double sq5 = currentUnphaseAmps[maxDbFrequencyIndex + 2] * currentUnphaseAmps[maxDbFrequencyIndex + 2];

            result = 20 * Math.log10(Math.sqrt(sq1 + sq2 + sq3 + sq4 + sq5)) + coeff;

            // frequency correction of the current device
            result += getCorrectionForHz(maxDbFrequencyIndex * device.getFreqStep(),
                    DeviceManager.getInstance(getContext()).getCurrentDevice().getCorrections());

            if (useMagnum) {
                result += getCorrectionForHz(maxDbFrequencyIndex * device.getFreqStep(), magnumCoefficients);
            }
        }

        return result;
    }

    /**
     * Tables hold one entry per whole hertz, with entry 0 for 1 Hz, so both 1000.0 Hz and 1000.9
     * Hz read entry 999. Frequencies below 2 Hz use entry 0 and those past the table use its last
     * entry; an empty table throws.
     */
    private float getCorrectionForHz(double frequency, float[] coefficients) {

        int position = (int) Math.floor(frequency) - 1;

        if (position < 0) {
            position = 0;
        }
        if (position > coefficients.length - 1) {
            position = coefficients.length - 1;
        }

        return coefficients[position];
    }


    /**
     * Updates only the one name view; this message carries no id2.
     */
    public void setDeviceName(String newDeviceName) {
        deviceName = newDeviceName;
        Message msg = new Message();
        msg.getData().putInt("id", R.id.textview_analyz_device_name);
        msg.getData().putString("txt", newDeviceName);
        setTextViewVal.sendMessage(msg);
    }


    public FFTView getFftView() {
        return this.fftView;
    }

    public GraphView getGraphView() {
        return this.graphView;
    }

    public TimeLineView getTimelineView() {
        return this.tlView;
    }

    /**
     * Scales the input by 1000/20, expresses it in dB relative to 2·10^-5, then adds the current
     * device's coefficient and its correction at freq. For example, 0.02 scales to 1, which is
     * about 93.98 dB before the additions.
     */
    private double voltsToDb(double data, double freq) {
        double db = data;
        db = db * 1000 / 20;
        double ref = 2 * Math.pow(10, -5); // opornoe znachenie zvukovogo davleniya

        db = 20 * Math.log10(db / ref);

        float coeff = DeviceManager.getInstance(getContext()).getCurrentDevice().getCoeff();

        db += coeff;

        db += getCorrectionForHz(freq, DeviceManager.getInstance(getContext()).getCurrentDevice().getCorrections());

        return db;
    }

    /**
     * Callback the form uses to start capture: startPlay calls it at once, or when its countdown
     * ends, just before the clock starts.
     */
    public interface FormToActivity {
        void startPlay();
    }
}
