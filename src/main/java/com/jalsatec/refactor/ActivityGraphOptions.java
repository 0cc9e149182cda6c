/*
 * Runs a screen for editing graph options and returns the edited values to the caller. The caller
 * passes an Options object, which sets up the spinners and decides which rows are shown, and an
 * OptionsContainer holding the current values. onCreate looks up the widgets, sets row visibility,
 * lets Options set up each spinner, selects the stored values, pairs the range spinners and
 * attaches listeners. The order matters because selections are looked up in the adapters. When the
 * activity finishes, the widgets are read into a new OptionsContainer, which is returned under
 * OPTIONS_PARAM with RESULT_OK.
 */
package com.jalsatec.refactor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalsatec.R;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.model.Options;
import com.jalsatec.refactor.model.OptionsContainer;
import com.jalsatec.refactor.model.PWROptions;
import com.jalsatec.util.LowHighSpinnerController;

import java.util.Arrays;

/**
 *  View graph options
 *
 */
public class ActivityGraphOptions extends Activity {

    /**
     * Extra key for the incoming Options object, and also for the OptionsContainer that finish
     * returns.
     */
    public static final String OPTIONS_PARAM = "options";
    public static final String OPTIONS_CONTAINER_PARAM = "options_container";

    /**
     * Replaced in onCreate by the caller's container, so the empty instance here is never read;
     * restoreValues and the channel-count listener may reset its powerMode to MODE_DC.
     */
    private OptionsContainer result = new OptionsContainer();

    private Spinner mChannelCount;
    private Spinner mCurrency;
    private Spinner mMeasureTime;
    private Spinner mFreqLimit;
    private Spinner mVaweScale;
    private Spinner mScaleType;
    private Spinner mAmplRangeFrom, mAmplRangeTo;
    private Spinner mFreqRangeFrom, mFreqRangeTo;
    private Spinner mPeriod;
    private Spinner mAmplLimitFrom, mAmplLimitTo;
    private Spinner mInterpolation;
    private Spinner mMeasureValue;
    private Spinner mPowerViewMode, mPowerMode, mPowerHoldMode;
    private CheckBox mNoiseReduction;
    private CheckBox mCheckLimit, mCountdown;
    private Button mResetPwrCalibr;

    /**
     * Sets up the spinners and lists the visible rows; when it is a PWROptions it also carries the
     * calibration-reset flag that getValues copies out.
     */
    private Options options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.graph_options_activity);

        // Both extras must be present, because options is dereferenced in initVisibility and
        // initValues, and result's fields are read in initVisibility and restoreValues.
        options = (Options) getIntent().getExtras().get(OPTIONS_PARAM);
        result = (OptionsContainer) getIntent().getExtras().get(OPTIONS_CONTAINER_PARAM);

        initFields();
        initVisibility();
        // initValues must run before restoreValues, because setSpinnerValue finds each value's
        // position in the adapter that initValues causes options to supply.
        initValues();
        restoreValues();
        setUtils();
        initListeners();
    }

    private void initListeners() {
        mScaleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 0 and 1 hide the measure-value row, matching initVisibility, which
                // hides it for LINEAR and LOG. This relies on those two types being listed first.
                if (i > 1) {
                    findViewById(R.id.measure_value_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.measure_value_layout).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mResetPwrCalibr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset only sets a flag on options; it reaches the caller when getValues
                // copies it into pwrResetCalibr at finish.
                if (options instanceof PWROptions) {
                    ((PWROptions) options).setPwrResetCalib();
                    Toast.makeText(ActivityGraphOptions.this, "Calibration reset...", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void restoreValues() {
        // Each stored int is matched against the spinner's text items; see setSpinnerValue for
        // what happens when there is no match.
        setSpinnerValue(mChannelCount, result.channelCount);
        setSpinnerValue(mCurrency, result.currency);
        setSpinnerValue(mMeasureTime, result.timeMeasuring);
        setSpinnerValue(mVaweScale, result.waveScale);
        setSpinnerValue(mAmplRangeFrom, result.minAmpl);
        setSpinnerValue(mAmplRangeTo, result.maxAmpl);
        setSpinnerValue(mFreqRangeFrom, result.minFreq);
        setSpinnerValue(mFreqRangeTo, result.maxFreq);
        setSpinnerValue(mFreqLimit, result.freqLimit);

        mCheckLimit.setChecked(result.checkFreqLimit);
        mCountdown.setChecked(result.countDown);
        mNoiseReduction.setChecked(result.noiseReduction);

        setSpinnerValue(mPeriod, result.period);
        setSpinnerValue(mAmplLimitFrom, result.amplMinLimit);
        setSpinnerValue(mAmplLimitTo, result.amplMaxLimit);
        setSpinnerValue(mInterpolation, result.interpolation);

        // Enum-backed spinners are selected by the value's position in values(), so their items
        // must be listed in enum order.
        mMeasureValue.setSelection(Arrays.asList(OptionsContainer.MeasureValue.values()).indexOf(result.measureValue));
        mScaleType.setSelection(Arrays.asList(OptionsContainer.ScaleType.values()).indexOf(result.scaleType));
        if (mPowerMode != null && mPowerMode.getAdapter() != null) {
            int count = mPowerMode.getAdapter().getCount();
            // Falls back to MODE_DC when the stored mode has no item in the current list. For
            // example, a mode at position 2 with a two-item adapter gives 2 + 1 > 2.
            if (Arrays.asList(OptionsContainer.PowerModeValue.values()).indexOf(result.powerMode) + 1 > count) {
                result.powerMode = OptionsContainer.PowerModeValue.MODE_DC;
            }
            mPowerMode.setSelection(Arrays.asList(OptionsContainer.PowerModeValue.values()).indexOf(result.powerMode));
        }
        mPowerViewMode.setSelection(Arrays.asList(OptionsContainer.PowerViewModeValue.values()).indexOf(result.powerViewMode));
        mPowerHoldMode.setSelection(Arrays.asList(OptionsContainer.PowerHoldModeValue.values()).indexOf(result.powerHoldMode));

    }

    private void setSpinnerValue(Spinner spinner, int value) {

        try {
            // ArrayAdapter.getPosition returns -1 when no item equals the text, so the adapter
            // must hold Strings written exactly as Integer.toString writes them. For example,
            // value 50 with items "10","50" gives 1.
            int index = ((ArrayAdapter) spinner.getAdapter()).getPosition(Integer.toString(value));
            // A missing value (-1) and a match at position 0 both select the first item.
            if (index > 0) {
                spinner.setSelection(index);
            } else {
                spinner.setSelection(0);
            }
        } catch (NullPointerException ignored) {
        }
    }

    private void setUtils() {
        // Each controller is given the lower and upper spinner of one range: amplitude range,
        // frequency range and amplitude limits.
        new LowHighSpinnerController(mAmplRangeFrom, mAmplRangeTo);
        new LowHighSpinnerController(mFreqRangeFrom, mFreqRangeTo);
        new LowHighSpinnerController(mAmplLimitFrom, mAmplLimitTo);
    }

    private void initValues() {
        options.initChannelCount(this, mChannelCount);
        options.initCurrency(this, mCurrency);
        options.initMeasureTime(this, mMeasureTime);
        options.initFreqLimit(this, mFreqLimit);
        options.initVaweScale(this, mVaweScale);
        options.initScaleType(this, mScaleType);
        options.initAmplRange(this, mAmplRangeFrom, mAmplRangeTo);
        options.initFreqRange(this, mFreqRangeFrom, mFreqRangeTo);
        options.initPeriod(this, mPeriod);
        options.initAmplLimits(this, mAmplLimitFrom, mAmplLimitTo);
        options.initInterpolation(this, mInterpolation);
        options.initMeasureValue(this, mMeasureValue);
        // Passes -1 here, whereas the channel-count listener passes the selected channel position,
        // so the power-mode list can differ per channel count.
        options.initPowerMode(this, mPowerMode, -1);
        options.initPowerViewMode(this, mPowerViewMode);
        options.initPowerHoldMode(this, mPowerHoldMode);
    }

    private void initVisibility() {
        // Only the rows options lists are shown here; the rest keep their visibility from the
        // layout unless changed below.
        for (Integer viewId : options.getAvailableOptionsArray(this)) {
            findViewById(viewId).setVisibility(View.VISIBLE);
        }

        if (result.scaleType == OptionsContainer.ScaleType.LINEAR || result.scaleType == OptionsContainer.ScaleType.LOG) {
            findViewById(R.id.measure_value_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.measure_value_layout).setVisibility(View.VISIBLE);
        }

        // Power and noise-reduction rows depend on the current device. When there is no device, or
        // it does not show WA, all four rows are hidden. PWR mode shows only the power-mode row;
        // other modes show the display and hold rows instead.
        Device device = DeviceManager.getInstance(this).getCurrentDevice();
        if (device != null && device.isShowWA()) {
            if (device.getMode() == Device.ModeType.PWR) {
                findViewById(R.id.power_dysplay_mode_layout).setVisibility(View.GONE);
                findViewById(R.id.power_hold_mode_layout).setVisibility(View.GONE);
                findViewById(R.id.power_mode_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.power_mode_layout).setVisibility(View.GONE);
                findViewById(R.id.power_dysplay_mode_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.power_hold_mode_layout).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.noise_reduction_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.power_dysplay_mode_layout).setVisibility(View.GONE);
            findViewById(R.id.power_hold_mode_layout).setVisibility(View.GONE);
            findViewById(R.id.noise_reduction_layout).setVisibility(View.GONE);
            findViewById(R.id.power_mode_layout).setVisibility(View.GONE);
        }
    }

    private void initFields() {
        mChannelCount = findViewById(R.id.channel_count_spinner);
        mCurrency = findViewById(R.id.currency_spinner);
        mMeasureTime = findViewById(R.id.measure_time_spinner);
        mFreqLimit = findViewById(R.id.freq_limit_spinner);
        mVaweScale = findViewById(R.id.vawe_scale_spinner);
        mScaleType = findViewById(R.id.scale_type_spinner);
        mAmplRangeFrom = findViewById(R.id.ampl_range_from_spinner);
        mAmplRangeTo = findViewById(R.id.ampl_range_to_spinner);
        mFreqRangeFrom = findViewById(R.id.freq_range_from_spinner);
        mFreqRangeTo = findViewById(R.id.freq_range_to_spinner);
        mPeriod = findViewById(R.id.period_spinner);
        mAmplLimitFrom = findViewById(R.id.ampl_limits_from_spinner);
        mAmplLimitTo = findViewById(R.id.ampl_limits_to_spinner);
        mInterpolation = findViewById(R.id.interpolation_spinner);
        mMeasureValue = findViewById(R.id.measure_value_spinner);
        mPowerViewMode = findViewById(R.id.power_dysplay_mode_spinner);
        mPowerMode = findViewById(R.id.power_mode_spinner);
        mPowerHoldMode = findViewById(R.id.power_hold_mode_spinner);

        mCheckLimit = findViewById(R.id.check_freq_limit_checkbox);
        mCountdown = findViewById(R.id.countdown_checkbox);
        mNoiseReduction = findViewById(R.id.noise_reduction_checkbox);

        mResetPwrCalibr = findViewById(R.id.reset_pwr_calibr_btn);

        // Rebuilds the power-mode list on every channel-count change, then applies the same
        // MODE_DC fallback as restoreValues. Unlike there, mPowerMode is not null-checked here.
        mChannelCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                options.initPowerMode(ActivityGraphOptions.this, mPowerMode, i);
                if (mPowerMode.getAdapter() != null) {
                    int count = mPowerMode.getAdapter().getCount();
                    if (Arrays.asList(OptionsContainer.PowerModeValue.values()).indexOf(result.powerMode) + 1 > count) {
                        result.powerMode = OptionsContainer.PowerModeValue.MODE_DC;
                    }
                    mPowerMode.setSelection(Arrays.asList(OptionsContainer.PowerModeValue.values()).indexOf(result.powerMode));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void finish() {
        // Overriding finish means every close that goes through finish, including the default back
        // action, returns RESULT_OK with the current widget values.
        OptionsContainer options = getValues();

        Intent data = new Intent();
        data.putExtra(OPTIONS_PARAM, options);
        setResult(RESULT_OK, data);

        super.finish();
    }

    private OptionsContainer getValues() {
        // Builds a fresh container whose local name hides the field. Fields whose widget yields
        // null keep the new container's defaults.
        OptionsContainer result = new OptionsContainer();
        // Any selection that is not a number, or is null, becomes AUTO_AMPL through toInt.
        result.channelCount = toInt((String) mChannelCount.getSelectedItem());
        result.currency = toInt((String) mCurrency.getSelectedItem());
        result.timeMeasuring = toInt((String) mMeasureTime.getSelectedItem());
        result.freqLimit = toInt((String) mFreqLimit.getSelectedItem());
        result.waveScale = toInt((String) mVaweScale.getSelectedItem());
        result.maxAmpl = toInt((String) mAmplRangeTo.getSelectedItem());
        result.minAmpl = toInt((String) mAmplRangeFrom.getSelectedItem());
        result.maxFreq = toInt((String) mFreqRangeTo.getSelectedItem());
        result.minFreq = toInt((String) mFreqRangeFrom.getSelectedItem());
        result.period = toInt((String) mPeriod.getSelectedItem());
        result.amplMinLimit = toInt((String) mAmplLimitFrom.getSelectedItem());
        result.amplMaxLimit = toInt((String) mAmplLimitTo.getSelectedItem());
        result.interpolation = toInt((String) mInterpolation.getSelectedItem());
        // The selected text's index in scaleNames is used as the ScaleType position, so both must
        // list the types in the same order.
        result.scaleType = OptionsContainer.ScaleType.values()[Arrays.asList(OptionsContainer.scaleNames).indexOf(mScaleType.getSelectedItem())];
        String mv = (String) mMeasureValue.getSelectedItem();
        // valueOf needs the item text to equal an enum constant name exactly; any other text
        // throws IllegalArgumentException.
        if (mv != null) result.measureValue = OptionsContainer.MeasureValue.valueOf(mv);
        result.checkFreqLimit = mCheckLimit.isChecked();
        result.countDown = mCountdown.isChecked();
        result.noiseReduction = mNoiseReduction.isChecked();
        String selected = (String) mPowerViewMode.getSelectedItem();
        if (selected != null) {
            // Case-insensitive: "W" maps to DISPLAY_W, and any other text maps to DISPLAY_VA.
            if (selected.equalsIgnoreCase("W")) {
                result.powerViewMode = OptionsContainer.PowerViewModeValue.DISPLAY_W;
            } else {
                result.powerViewMode = OptionsContainer.PowerViewModeValue.DISPLAY_VA;
            }
        }
        selected = (String) mPowerMode.getSelectedItem();
        if (selected != null) {
            // "DC" and "AC" map to their modes; any other text maps to MODE_DC_AC.
            if (selected.equalsIgnoreCase("DC")) {
                result.powerMode = OptionsContainer.PowerModeValue.MODE_DC;
            } else if (selected.equalsIgnoreCase("AC")) {
                result.powerMode = OptionsContainer.PowerModeValue.MODE_AC;
            } else {
                result.powerMode = OptionsContainer.PowerModeValue.MODE_DC_AC;
            }
        }
        selected = (String) mPowerHoldMode.getSelectedItem();
        if (selected != null) {
            // "Max" maps to POWER_HOLD_MAX; any other text maps to POWER_HOLD_MAX_DB.
            if (selected.equalsIgnoreCase("Max")) {
                result.powerHoldMode = OptionsContainer.PowerHoldModeValue.POWER_HOLD_MAX;
            } else {
                result.powerHoldMode = OptionsContainer.PowerHoldModeValue.POWER_HOLD_MAX_DB;
            }
        }
        // The flag is copied only for PWROptions; otherwise pwrResetCalibr keeps the new
        // container's default.
        if (options instanceof PWROptions) {
            result.pwrResetCalibr = ((PWROptions) options).getPwrResetCalib();
        }
        return result;
    }

    private int toInt(String string) {
        int result;
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so "100" gives 100,
            // while null or "Auto" gives AUTO_AMPL.
            result = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            result = OptionsContainer.AUTO_AMPL;
        }
        return result;
    }

}
