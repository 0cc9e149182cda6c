/*
 * Base for the per-mode option sets. Subclasses choose which option layouts a mode shows, fill
 * each option's spinner with its choices and supply defaults. The base stores an OptionsContainer
 * as JSON through SettingsManager, keyed by the concrete class's simple name, and reads it back,
 * falling back to getDefaultOptions when nothing is stored. applyOptions copies the shared fields
 * onto a RealTimeAnalyzForm, and subclasses extend it by calling super first. fillArray builds the
 * numeric choice lists that most spinners use.
 */
package com.jalsatec.refactor.model;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.jalsatec.R;
import com.jalsatec.refactor.util.SettingsManager;
import com.jalsatec.refactor.widget.RealTimeAnalyzForm;

import java.io.Serializable;
import java.util.List;

public abstract class Options implements Serializable {

	public abstract List<Integer> getAvailableOptionsArray(Context ctx);

	public abstract int getMinFreq();

	public abstract int getMinAmpl();

	public abstract int getMaxFreq();

	public abstract int getMaxAmpl();

	public abstract int getMinPoint();

	public abstract void initAmplRange(Context ctx, Spinner min, Spinner max);

	public abstract void initFreqRange(Context ctx, Spinner min, Spinner max);

	public abstract void initInterpolation(Context ctx, Spinner s);

	public abstract void initMeasureValue(Context ctx, Spinner s);

	public abstract void initPowerMode(Context ctx, Spinner s, int channelCount);

	public abstract void initPowerHoldMode(Context ctx, Spinner s);

	public abstract void initPowerViewMode(Context ctx, Spinner s);

	public abstract void initAmplLimits(Context ctx, Spinner s1, Spinner s2);

	public abstract void initFreqLimit(Context ctx, Spinner s);

	public abstract void initPeriod(Context ctx, Spinner s);

	public abstract void initChannelCount(Context ctx, Spinner s);

	public abstract void initScaleType(Context ctx, Spinner s);

	public abstract OptionsContainer getDefaultOptions();

	public void initCurrency(Context ctx, Spinner s) {
		final String cur[] = new String[] { "1", "2" };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, cur);
		s.setAdapter(arrayAdapter);
	}

	public void initMeasureTime(Context ctx, Spinner s) {
		final String none = "None";
		final int min = 10;
		final int max = 300;
		final int step = 10;
		// Yields "None" followed by 10, 20, ..., 300, for 31 entries.
		String[] data = fillArray(min, max, step, none);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, data);
		s.setAdapter(arrayAdapter);
	}

	/**
	 * Builds min, min+step, ... as strings, optionally preceded by lab. When min is below step,
	 * min is emitted on its own and the stepped run restarts at step, so (1, 100, 10, null) gives
	 * "1", "10", "20", ..., "100". When min is at least step and max - min is not a multiple of
	 * step, the run stops at the last value below max.
	 */
	protected String[] fillArray(int min, int max, int step, String lab) {
		int size = (max - min) / step;
		size += 1;
		int s = min;
		if (min < step) {
			size += 1;
			s = step;
		}
		if (lab != null) {
			size += 1;
		}
		String[] res = new String[size];
		int indent = 0;
		if (min < step) {
			res[indent++] = Integer.toString(min);
		}
		if (lab != null) {
			res[indent++] = lab;
		}
		for (int i = 0; i <= (size - indent - 1); i++) {
			res[i + indent] = Integer.toString(s + i * step);
		}
		return res;
	}

	public void initVaweScale(Context ctx, Spinner s) {
		final String scale[] = new String[] { "1", "2", "3", "4" };
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, scale);
		s.setAdapter(arrayAdapter);
	}

	public void saveOptions(Context ctx, OptionsContainer o) {
		// The key is the runtime class's simple name, so each subclass, AVGSPLOptions as well as
		// its parent SPLOptions, keeps its own saved settings.
		SettingsManager.setSettingsForMode(ctx, this.getClass()
				.getSimpleName(), new Gson().toJson(o));
	}

	public OptionsContainer getOptions(Context ctx) {
		String s = SettingsManager.getSettingsForMode(ctx, this.getClass()
				.getSimpleName());
		// A null string means nothing was saved for this class yet, so the subclass defaults are
		// returned instead.
		if (s == null) {
			return getDefaultOptions();
		}
		return new Gson().fromJson(s, OptionsContainer.class);
	}

	public void applyOptions(RealTimeAnalyzForm specialForm, OptionsContainer op) {
		specialForm.currency = op.currency;
		specialForm.timeMeasuring = op.timeMeasuring;
		// Either view may be absent, and each is updated only when present. The form's own
		// frequency range is mirrored only alongside the FFT view.
		if (specialForm.getGraphView() != null) {
			specialForm.getGraphView().waveScale = op.waveScale;
		}
		if (specialForm.getFftView() != null) {
			specialForm.getFftView().curScaleType = op.scaleType;
			specialForm.getFftView().amplFrom = op.minAmpl;
			specialForm.getFftView().amplTo = op.maxAmpl;
			specialForm.getFftView().freqFrom = op.minFreq;
			specialForm.getFftView().freqTo = op.maxFreq;
			specialForm.freqFrom = op.minFreq;
			specialForm.freqTo = op.maxFreq;
		}
	}
}
