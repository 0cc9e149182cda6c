/*
 * Extends the SPL option set with countdown, amplitude limits and period. It appends their three
 * layout ids to the inherited list and fills the period and limit spinners. After the inherited
 * fields are applied, it copies those extra values onto the form. Its defaults leave every range,
 * limit and the measuring time at OptionsContainer.AUTO_AMPL, with the period at 1.
 */
package com.jalsatec.refactor.model;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalsatec.R;
import com.jalsatec.refactor.widget.RealTimeAnalyzForm;

import java.util.ArrayList;
import java.util.List;

public class AVGSPLOptions extends SPLOptions {

	@Override
	public List<Integer> getAvailableOptionsArray(Context ctx) {
		// Copies the inherited list into a new ArrayList, so the three ids are appended without
		// touching whatever list the parent returned.
		List<Integer> opts = new ArrayList<Integer>(
				super.getAvailableOptionsArray(ctx));
		opts.add(R.id.countdown_layout);
		opts.add(R.id.ampl_limits_layout);
		opts.add(R.id.period_layout);
		return opts;
	}

	@Override
	public void initPeriod(Context ctx, Spinner s) {
		// Step 1 from 1 to 10 gives the ten entries "1" through "10", with no label in front.
		String[] data = fillArray(1, 10, 1, null);
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, data);
		s.setAdapter(timeAdapter);
	}

	@Override
	public void initAmplLimits(Context ctx, Spinner s1, Spinner s2) {
		final String noVal = "None";
		// Each list starts with "None" and then steps by 5, so minimums run 100..180 (18 entries)
		// and maximums 105..185. Each maximum sits one step above the minimum at the same
		// position.
		String[] minLimits = fillArray(100, 180, 5, noVal);
		String[] maxLimits = fillArray(105, 185, 5, noVal);
		ArrayAdapter<String> timeAdapter1 = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, minLimits);
		ArrayAdapter<String> timeAdapter2 = new ArrayAdapter<String>(ctx,
				R.layout.graph_options_spinner_item, maxLimits);
		s1.setAdapter(timeAdapter1);
		s2.setAdapter(timeAdapter2);
	}

	@Override
	public void applyOptions(RealTimeAnalyzForm specialForm, OptionsContainer op) {
		super.applyOptions(specialForm, op);
		specialForm.isCountdown = op.countDown;
		specialForm.amplLimitFrom = op.amplMinLimit;
		specialForm.amplLimitTo = op.amplMaxLimit;
		specialForm.period = op.period;
	}

	@Override
	public OptionsContainer getDefaultOptions() {
		OptionsContainer cont = new OptionsContainer();
		cont.currency = 1;
		cont.channelCount = 1;
		cont.timeMeasuring = OptionsContainer.AUTO_AMPL;
		cont.countDown = false;
		cont.freqLimit = OptionsContainer.AUTO_AMPL;
		cont.checkFreqLimit = false;
		cont.period = 1;
		cont.amplMinLimit = OptionsContainer.AUTO_AMPL;
		cont.amplMaxLimit = OptionsContainer.AUTO_AMPL;
		cont.waveScale = 1;
		cont.scaleType = OptionsContainer.ScaleType.LINEAR;
		cont.minFreq = OptionsContainer.AUTO_AMPL;
		cont.maxFreq = OptionsContainer.AUTO_AMPL;
		cont.minAmpl = OptionsContainer.AUTO_AMPL;
		cont.maxAmpl = OptionsContainer.AUTO_AMPL;
		return cont;
	}

}
