/*
 * Builds the real-time analyzer's settings: which option layouts apply, the choices each spinner
 * offers, default values, value bounds, and how a filled OptionsContainer is pushed into a
 * RealTimeAnalyzForm and its FFT view. Layout ids from getAvailableOptionsArray decide which
 * settings apply, the init methods give each listed spinner its choices, getDefaultOptions gives
 * the starting values and applyOptions copies chosen values into the form. Frequency choices grow
 * by decades through fillArrayLogarithmic, while the other numeric lists come from the inherited
 * fillArray.
 */
package com.jalsatec.refactor.model;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalsatec.R;
import com.jalsatec.processing.OctaveParser;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.widget.RealTimeAnalyzForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTAOptions extends Options {
    /**
     * Layouts shown on every device; the channel-count layout is appended at runtime only for
     * two-channel devices.
     */
    public static Integer[] OPTIONS_ARRAY = new Integer[] {
            R.id.currency_layout,
            R.id.measure_time_layout,
            R.id.interpolation_layout,
            R.id.measure_value_layout,
            R.id.wave_scale_layout,
            R.id.scale_type_layout,
            R.id.ampl_range_layout,
            R.id.freq_range_layout
    };

    @Override
    public List<Integer> getAvailableOptionsArray(Context context) {
        Device device = DeviceManager.getInstance(context).getCurrentDevice();
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list whose add would
        // throw UnsupportedOperationException; the copy also leaves the static array untouched.
        List<Integer> list = new ArrayList<Integer>(Arrays.asList(OPTIONS_ARRAY));

        // Only an exact count of 2 adds the channel selector, so other devices get just the eight
        // fixed layouts.
        if (device.getChannelCount() == 2) {
            list.add(R.id.channel_count_layout);
        }

        return list;
    }

    @Override
    public void initChannelCount(Context context, Spinner channelCountSpin) {
        String[] arr = {"1", "2"};
        ArrayAdapter<String> channelCountAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, arr);
        channelCountSpin.setAdapter(channelCountAdapter);
    }

    /**
     * Left empty, so the period spinner gets no adapter here; no period layout is listed in
     * OPTIONS_ARRAY.
     */
    @Override
    public void initPeriod(Context context, Spinner period) {
    }

    @Override
    public void initVaweScale(Context context, Spinner waveScale) {
        String[] arr = fillArray(1, 10, 1, null);
        ArrayAdapter<String> waveScaleAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, arr);
        waveScale.setAdapter(waveScaleAdapter);
    }

    @Override
    public void initScaleType(Context context, Spinner scaleType) {
        // Offers the full OptionsContainer.scaleNames list, so any scale type handled by the
        // switch in applyOptions can be picked.
        ArrayAdapter<String> scaleTypeAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, OptionsContainer.scaleNames);
        scaleType.setAdapter(scaleTypeAdapter);
    }

    @Override
    public void initAmplRange(Context context, Spinner minimal, Spinner maximal) {
        // The outer arguments 40 and 160 match getMinAmpl and getMaxAmpl.
        String[] min = fillArray(40, 100, 10, "Min");
        String[] max = fillArray(50, 160, 10, "Max");
        ArrayAdapter<String> minimalAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, min);
        ArrayAdapter<String> maximalAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, max);
        minimal.setAdapter(minimalAdapter);
        maximal.setAdapter(maximalAdapter);
    }

    @Override
    public void initFreqRange(Context context, Spinner minimal, Spinner maximal) {
        // Traced with from 10 the min list reads Min, 20, 30, ..., 90, 100, 200, ..., 20000,
        // 22000; the max list starts at 30 and ends 20000, 22050, the value getMaxFreq returns.
        String[] min = fillArrayLogarithmic(10, 22000, "Min");
        String[] max = fillArrayLogarithmic(20, 22050, "Max");
        ArrayAdapter<String> minimalAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, min);
        ArrayAdapter<String> maximalAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, max);
        minimal.setAdapter(minimalAdapter);
        maximal.setAdapter(maximalAdapter);
    }

    /**
     * Left empty; the amplitude-limit layout is not listed for this mode, so its spinners get no
     * adapter.
     */
    @Override
    public void initAmplLimits(Context context, Spinner minLimSpin, Spinner maxLimSpin) {
    }

    @Override
    public void initInterpolation(Context context, Spinner interpolation) {
        String[] arr = fillArray(1, 100, 10, null);
        ArrayAdapter<String> interpolAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, arr);
        interpolation.setAdapter(interpolAdapter);
    }

    @Override
    public void initMeasureValue(Context context, Spinner valueType) {
        // Labels come from each constant's toString in declaration order, so spinner position i
        // corresponds to values()[i].
        OptionsContainer.MeasureValue[] values = OptionsContainer.MeasureValue.values();
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = values[i].toString();
        }
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, strings);
        valueType.setAdapter(typeAdapter);
    }

    @Override
    public void initPowerViewMode(Context context, Spinner viewMode) {
        // Filled even though no power layout appears in OPTIONS_ARRAY.
        String[] arr = new String[] {"VA", "W"};
        ArrayAdapter<String> powerAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, arr);
        viewMode.setAdapter(powerAdapter);
    }

    @Override
    public void initPowerMode(Context context, Spinner powerMode, int min) {

    }

    @Override
    public void initFreqLimit(Context context, Spinner freqLimit) {

    }

    @Override
    public void initPowerHoldMode(Context context, Spinner holdMode) {
        String[] arr = new String[] {"Max", "Max dB"};
        ArrayAdapter<String> holdAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, arr);
        holdMode.setAdapter(holdAdapter);
    }

    @Override
    public OptionsContainer getDefaultOptions()
    {
        // Starts at one channel, currency 1, interpolation 1, wave scale 1, linear scale and the
        // MAX measure value; timing and all four range bounds share the OptionsContainer.AUTO_AMPL
        // constant.
        OptionsContainer options = new OptionsContainer();
        options.channelCount = 1;
        options.currency = 1;
        options.timeMeasuring = OptionsContainer.AUTO_AMPL;
        options.interpolation = 1;
        options.measureValue = OptionsContainer.MeasureValue.MAX;
        options.waveScale = 1;
        options.scaleType = OptionsContainer.ScaleType.LINEAR;
        options.minFreq = OptionsContainer.AUTO_AMPL;
        options.maxFreq = OptionsContainer.AUTO_AMPL;
        options.minAmpl = OptionsContainer.AUTO_AMPL;
        options.maxAmpl = OptionsContainer.AUTO_AMPL;
        return options;
    }

    @Override
    public void applyOptions(RealTimeAnalyzForm form, OptionsContainer options) {
        super.applyOptions(form, options);

        // Interpolation, value type and octave data are copied only when the form has an FFT view;
        // otherwise only the base class part applies.
        if (form.getFftView() != null) {
            form.formInterpol = options.interpolation;
            form.valueType = options.measureValue;
            Device device = DeviceManager.getInstance(form.getContext()).getCurrentDevice();
            // Octave scale types load band data for the current device; every other scale clears
            // both references so an earlier octave table is not kept after switching away.
            switch (options.scaleType) {
                case OCT: case OCT1_3: case OCT1_6: case OCT1_9: case OCT1_12: case OCT1_24:
                    form.octaves = OctaveParser.readOctavesEx(options.scaleType, device, this);
                    form.getFftView().octaves = OctaveParser.readOctavesEx(options.scaleType, device, this);
                    break;
                default: form.octaves = null;
                    form.getFftView().octaves = null;
                    break;
            }
        }
    }

    // Steps by the current power of ten and jumps to the next power when the decade is passed,
    // e.g. 10, 20, ... 90, 100, 200, ...; the upper bound is always appended last.
    public String[] fillArrayLogarithmic(int from, int to, String first) {
        List<String> list = new ArrayList<String>();
        if (first != null) {
            list.add(first);
        }
        // Exponent of the decade holding from, e.g. 1 for 10 and 2 for 250; from must be positive
        // for log10 to give a usable exponent.
        int step = (int) Math.floor(Math.log10(from));
        do {
            // The start value itself is never listed: the first candidate is from plus one step,
            // e.g. 20 for 10 or 350 for 250.
            from = (int) (from + Math.pow(10, step));
            int nextStep = (int) Math.floor(Math.log10(from));
            // Crossing into the next decade snaps to its exact power, so 90 + 10 gives 100 and 950
            // + 100 = 1050 becomes 1000.
            if (nextStep > step) {
                step = nextStep;
                from = (int) Math.pow(10, step);
            }
            // Values at or beyond to never enter the list inside the loop; to is handled once
            // after it.
            if (from < to) {
                list.add(Integer.toString(from));
            }
        } while (from < to);
        // Reads the last entry as a number, so at least one step must fit below to: otherwise the
        // only entry is the label and parseInt throws NumberFormatException, or with a null label
        // list.get(-1) throws.
        if (Integer.parseInt(list.get(list.size() - 1)) != to) {
            list.add(Integer.toString(to));
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * These bounds equal the outer ends of the spinner lists: 10 and 22050 for frequency, 40 and
     * 160 for amplitude.
     */
    @Override
    public int getMinFreq() {
        return 10;
    }
    @Override
    public int getMaxFreq() {
        return 22050;
    }
    @Override
    public int getMinAmpl() {
        return 40;
    }
    @Override
    public int getMaxAmpl() {
        return 160;
    }
    @Override
    public int getMinPoint() {
        return -2;
    }
}
