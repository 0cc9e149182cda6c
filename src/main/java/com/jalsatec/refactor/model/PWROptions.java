/*
 * Option set for the power mode. It shows the channel-count option only for a two-channel device.
 * Otherwise getAvailableOptionsArray sets m_isOneChannel, which later makes initPowerMode offer
 * only DC and AC, so that call must come first. applyOptions adds interpolation, measure value
 * and, for octave scales, band tables from OctaveParser to the base copy. fillArrayLogarithmic
 * builds the frequency lists, which step through 1 to 9 times each power of ten.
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

public class PWROptions extends Options {

	public static Integer[] OPTIONS_ARRAY = new Integer[] {
			R.id.measure_time_layout, R.id.measure_value_layout,
			R.id.wave_scale_layout, R.id.reset_pwr_calibr_layout };

	@Override
	public List<Integer> getAvailableOptionsArray(Context ctx) {
		Device d = DeviceManager.getInstance(ctx).getCurrentDevice();
		// Wrapped in an ArrayList because Arrays.asList is fixed-size and the channel id may be
		// appended; the static array itself stays unchanged.
		List<Integer> opts = new ArrayList<Integer>(Arrays.asList(OPTIONS_ARRAY));
		if (d.getChannelCount() == 2) {
			opts.add(R.id.channel_count_layout);
		} else {
			// Set but never cleared, so once a one-channel device is seen, this instance keeps
			// forcing one channel.
			m_isOneChannel = true;
		}
		return opts;
	}

	private boolean m_isResetCalibration = false;
	private boolean m_isOneChannel = false;

	@Override
	public void initChannelCount(Context ctx, Spinner s) {
		final String channelCounts[] = new String[] { "1", "2" };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, channelCounts);
		s.setAdapter(arrayAdapter);
	}

	@Override
	public void initVaweScale(Context ctx, Spinner s) {
		// Powers of two from 1 to 128, replacing the base class's 1 to 4.
		final String scale[] = new String[] { "1", "2", "4", "8", "16", "32",
				"64", "128" };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, scale);
		s.setAdapter(arrayAdapter);
	}

	@Override
	public void initScaleType(Context ctx, Spinner s) {
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, OptionsContainer.scaleNames);
		s.setAdapter(arrayAdapter);

	}

	@Override
	public int getMinPoint() {
		return -2;
	}

	@Override
	public int getMinFreq() {
		return 10;
	}

	@Override
	public int getMinAmpl() {
		return 40;
	}

	@Override
	public int getMaxFreq() {
		return 22050;
	}

	@Override
	public int getMaxAmpl() {
		return 160;
	}

	@Override
	public void initAmplRange(Context ctx, Spinner min, Spinner max) {
		final String minAmpl = "Min";
		final String maxAmpl = "Max";
		final int minV = 40;
		final int maxV = 100;
		final int maxV1 = 160;
		final int step = 10;
		// The minimum list is "Min" then 40..100 in steps of 10 (8 entries). The maximum list is
		// "Max" then 50..160 (13 entries), starting one step above the lowest minimum.
		String[] data = fillArray(minV, maxV, step, minAmpl);
		String[] data1 = fillArray(minV + step, maxV1, step, maxAmpl);
		ArrayAdapter<String> minAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, data);
		ArrayAdapter<String> maxAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, data1);
		min.setAdapter(minAdapter);
		max.setAdapter(maxAdapter);
	}

	@Override
	public void initFreqRange(Context ctx, Spinner min, Spinner max) {
		final String minF = "Min";
		final String maxF = "Max";
		final int minV = 10;
		final int maxV = 22000;
		final int maxV1 = 22050;
		final int minV1 = 20;
		// The minimum list is "Min", 20, 30, ..., 90, 100, 200, ..., 20000, 22000, and the maximum
		// list is "Max", 30, ..., 20000, 22050. Neither list contains its own starting value.
		String[] data = fillArrayLogarithmic(minV, maxV, minF);
		String[] data1 = fillArrayLogarithmic(minV1, maxV1, maxF);
		ArrayAdapter<String> minAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, data);
		ArrayAdapter<String> maxAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, data1);
		min.setAdapter(minAdapter);
		max.setAdapter(maxAdapter);
	}

	@Override
	public void initInterpolation(Context ctx, Spinner s) {
		// Because min 1 is below step 10, this gives "1", "10", "20", ..., "100".
		String[] data = fillArray(1, 100, 10, null);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, data);
		s.setAdapter(arrayAdapter);
	}

	@Override
	public void initMeasureValue(Context ctx, Spinner s) {
		OptionsContainer.MeasureValue[] vls = OptionsContainer.MeasureValue.values();
		String[] s_vls = new String[vls.length];
		for (int i = 0; i < vls.length; i++) {
			s_vls[i] = vls[i].toString();
		}
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, s_vls);
		s.setAdapter(arrayAdapter);
	}

	@Override
	public void initPowerMode(Context ctx, Spinner s, int channel) {
		// A channel below zero means the saved count is read. Otherwise the value is treated as a
		// zero-based choice and turned into a count, so 0 becomes 1 and 1 becomes 2.
		String[] data = null;
		if (channel < 0) {
			channel = getOptions(ctx).channelCount;
		} else {
			channel += 1;
		}
		// A one-channel device overrides whatever count was derived above.
		if (m_isOneChannel) {
			channel = 1;
		}
		// One channel gets DC and AC, and a count above 1 also gets DC-AC, matching the order of
		// PowerModeValue.
		if (channel == 1) {
			data = new String[2];
		} else {
			data = new String[3];
		}
		data[0] = "DC";
		data[1] = "AC";
		if (channel > 1) {
			data[2] = "DC-AC";
		}
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, data);
		s.setAdapter(arrayAdapter);
	}

	@Override
	public void initPowerViewMode(Context ctx, Spinner s) {
		final String modes[] = new String[] { "VA", "W" };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, modes);
		s.setAdapter(arrayAdapter);
	}

	@Override
	public void initPowerHoldMode(Context ctx, Spinner s) {
		final String modes[] = new String[] { "Max", "Max dB" };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, modes);
		s.setAdapter(arrayAdapter);
	}

	/**
	 * These three hooks do nothing, so spinners passed in get no adapter from here.
	 */
	@Override
	public void initAmplLimits(Context ctx, Spinner s1, Spinner s2) {
	}

	@Override
	public void initFreqLimit(Context ctx, Spinner s) {
	}

	@Override
	public void initPeriod(Context ctx, Spinner s) {
	}

	@Override
	public OptionsContainer getDefaultOptions() {
		OptionsContainer cont = new OptionsContainer();
		cont.channelCount = 1;
		cont.currency = 1;
		cont.timeMeasuring = OptionsContainer.AUTO_AMPL;
		cont.interpolation = 1;
		cont.measureValue = OptionsContainer.MeasureValue.MAX;
		cont.waveScale = 1;
		cont.scaleType = OptionsContainer.ScaleType.LINEAR;
		cont.minFreq = OptionsContainer.AUTO_AMPL;
		cont.maxFreq = OptionsContainer.AUTO_AMPL;
		cont.minAmpl = OptionsContainer.AUTO_AMPL;
		cont.maxAmpl = OptionsContainer.AUTO_AMPL;
		cont.powerMode = OptionsContainer.PowerModeValue.MODE_DC;
		cont.pwrResetCalibr = false;
		return cont;
	}

	@Override
	public void applyOptions(RealTimeAnalyzForm specialForm, OptionsContainer op) {
		super.applyOptions(specialForm, op);
		// The mode-specific fields are applied only when an FFT view exists.
		if (specialForm.getFftView() != null) {
			specialForm.formInterpol = op.interpolation;
			specialForm.valueType = op.measureValue;
			Device dev = DeviceManager.getInstance(specialForm.getContext())
					.getCurrentDevice();
			// Octave scales load a band table for the current device, while linear and log clear
			// it. The form and the FFT view each get the result of a separate readOctavesEx call.
			// A null scaleType would throw here.
			switch (op.scaleType) {
			case OCT:
			case OCT1_3:
			case OCT1_6:
			case OCT1_9:
			case OCT1_12:
			case OCT1_24:
				specialForm.octaves = OctaveParser.readOctavesEx(op.scaleType, dev,
						this);
				specialForm.getFftView().octaves = OctaveParser
						.readOctavesEx(op.scaleType, dev, this);
				break;
			default:
				specialForm.octaves = null;
				specialForm.getFftView().octaves = null;
			}
		}
	}

	/**
	 * Walks decades: curVal grows by 10^delta, and when it reaches the next power of ten, delta
	 * rises so the step grows tenfold. Values below max are collected after the optional label,
	 * and max is appended when it is not already last. From 10 to 22000 this gives 20, ..., 90,
	 * 100, ..., 20000; then 30000 ends the loop and 22000 is added.
	 */
	public String[] fillArrayLogarithmic(int min, int max, String lab) {
		ArrayList<String> vars = new ArrayList<String>();
		if (lab != null) {
			vars.add(lab);
		}
		int curVal = min;
		int delta = (int) Math.floor(Math.log10(curVal));
		do {
			curVal += Math.pow(10, delta);
			if ((int) Math.floor(Math.log10(curVal)) > delta) {
				delta = (int) Math.floor(Math.log10(curVal));
				curVal = (int) Math.pow(10, delta);
			}
			if (curVal < max) {
				vars.add(Integer.toString(curVal));
			}
		} while (curVal < max);
		if (Integer.parseInt(vars.get(vars.size() - 1)) != max) {
			vars.add(Integer.toString(max));
		}
		return vars.toArray(new String[vars.size()]);
	}

	public void setPwrResetCalib() {
		m_isResetCalibration = true;
	}

	public boolean getPwrResetCalib() {
		return m_isResetCalibration;
	}

}
