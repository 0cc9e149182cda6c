/*
 * Builds the sound-level settings in the same shape as the analyzer options: a fixed list of
 * layout ids plus the channel selector for two-channel devices, spinner choices from the inherited
 * fillArray, defaults, bounds, and applyOptions copying frequency-limit settings into the form and
 * its FFT view. Period, amplitude limits, interpolation, measure value and power mode get no
 * adapter here, and none of those five has a layout in OPTIONS_ARRAY.
 */
package com.jalsatec.refactor.model;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalsatec.R;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.widget.RealTimeAnalyzForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SPLOptions extends Options {
    /**
     * Differs from the analyzer list by the frequency-limit pair taking the place of interpolation
     * and measure value.
     */
    public static Integer[] OPTIONS_ARRAY = new Integer[] {
            R.id.currency_layout,
            R.id.measure_time_layout,
            R.id.freq_limit_layout,
            R.id.check_freq_limit_layout,
            R.id.wave_scale_layout,
            R.id.scale_type_layout,
            R.id.ampl_range_layout,
            R.id.freq_range_layout
    };

    @Override
    public List<Integer> getAvailableOptionsArray(Context context) {
        Device device = DeviceManager.getInstance(context).getCurrentDevice();
        // Copied into an ArrayList since the fixed-size Arrays.asList view would reject add, and
        // the static array stays unchanged.
        List<Integer> list = new ArrayList<Integer>(Arrays.asList(OPTIONS_ARRAY));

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

    @Override
    public void initPeriod(Context context, Spinner period) {
    }

    @Override
    public void initFreqLimit(Context context, Spinner freqLimit) {
        final int minLimit = 10;
        final int maxLimit = 120;
        final int step = 10;
        // "None" is passed as the leading label alongside the 10 to 120 range with step 10.
        String[] arr = fillArray(minLimit, maxLimit, step, "None");
        ArrayAdapter<String> freqLimitAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, arr);
        freqLimit.setAdapter(freqLimitAdapter);
    }

    @Override
    public OptionsContainer getDefaultOptions()
    {
        OptionsContainer options = new OptionsContainer();
        options.currency = 1;
        options.channelCount = 1;
        options.timeMeasuring = OptionsContainer.AUTO_AMPL;
        // The limit starts at the shared AUTO_AMPL constant with its check flag off.
        options.freqLimit = OptionsContainer.AUTO_AMPL;
        options.checkFreqLimit = false;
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
        // The base class applies shared fields first; the limit value and its on/off flag then go
        // to both the form and its FFT view so the two hold the same setting.
        super.applyOptions(form, options);
        form.freqLimit = options.freqLimit;
        form.checkFreqLimit = options.checkFreqLimit;
        form.getFftView().freqLimit = options.freqLimit;
        form.getFftView().checkFreqLimit = options.checkFreqLimit;
    }

    @Override
    public void initScaleType(Context context, Spinner scaleType) {
        // copyOfRange treats its end as exclusive, so only the scale names at index 0 and 1 are
        // offered.
        String[] values = Arrays.copyOfRange(OptionsContainer.scaleNames, 0, 2);
        ArrayAdapter<String> scaleTypeAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, values);
        scaleType.setAdapter(scaleTypeAdapter);
    }

    @Override
    public void initAmplRange(Context context, Spinner minimal, Spinner maximal) {
        // The max list's outer argument 200 is the value getMaxAmpl returns.
        String[] min = fillArray(80, 140, 10, "Min");
        String[] max = fillArray(100, 200, 10, "Max");
        ArrayAdapter<String> minimalAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, min);
        ArrayAdapter<String> maximalAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, max);
        minimal.setAdapter(minimalAdapter);
        maximal.setAdapter(maximalAdapter);
    }

    @Override
    public void initFreqRange(Context context, Spinner minimal, Spinner maximal) {
        // Linear steps of 10 rather than the analyzer's decade stepping; the outer arguments 10
        // and 120 match getMinFreq and getMaxFreq.
        String[] min = fillArray(10, 110, 10, "Min");
        String[] max = fillArray(20, 120, 10, "Max");

        ArrayAdapter<String> minimalAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, min);
        ArrayAdapter<String> maximalAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, max);
        minimal.setAdapter(minimalAdapter);
        maximal.setAdapter(maximalAdapter);
    }

    @Override
    public void initAmplLimits(Context context, Spinner minLimSpin, Spinner maxLimSpin) {
    }

    /**
     * Left empty; interpolation and measure value have no layout in this mode's list.
     */
    @Override
    public void initInterpolation(Context context, Spinner interpolation) {
    }

    @Override
    public void initMeasureValue(Context context, Spinner valueType) {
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
    public void initPowerHoldMode(Context context, Spinner holdMode) {
        String[] arr = new String[] {"Max", "Max dB"};
        ArrayAdapter<String> holdAdapter = new ArrayAdapter<String>(context, R.layout.graph_options_spinner_item, arr);
        holdMode.setAdapter(holdAdapter);
    }

    @Override
    public int getMaxAmpl() {
        return 200;
    }

    @Override
    public int getMaxFreq() {
        return 120;
    }

    @Override
    public int getMinAmpl() {
        return 100;
    }

    @Override
    public int getMinFreq() {
        return 10;
    }

    @Override
    public int getMinPoint() {
        return -1;
    }
}
