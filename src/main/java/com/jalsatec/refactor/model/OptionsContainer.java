/*
 * Holds the option values for every mode in one serializable record that Gson turns to and from
 * JSON. It also declares the enums those options take and a helper that gives the octave division
 * for a scale type.
 */
package com.jalsatec.refactor.model;

import java.io.Serializable;

public class OptionsContainer implements Serializable {

	/**
	 * Serves as the automatic marker for ranges and limits; the four range fields start at this
	 * value.
	 */
	public static int AUTO_AMPL = Integer.MAX_VALUE;
	/**
	 * Listed in the same order as the ScaleType constants.
	 */
	public static String[] scaleNames = { "Linear", "Logarithmic", "1/1 Octave",
			"1/3 Octave", "1/6 Octave", "1/9 Octave", "1/12 Octave",
			"1/24 Octave" };

	public int currency;
	public int channelCount;
	public int timeMeasuring;
	public int interpolation;
	public int period;
	public int amplMinLimit;
	public int amplMaxLimit;
	public int freqLimit;
	public int minAmpl = AUTO_AMPL;
	public int maxAmpl = AUTO_AMPL;
	public int minFreq = AUTO_AMPL;
	public int maxFreq = AUTO_AMPL;
	public int waveScale;
	public boolean checkFreqLimit;
	public boolean pwrResetCalibr;
	public PowerModeValue powerMode;
	public PowerHoldModeValue powerHoldMode;
	public PowerViewModeValue powerViewMode;
	public MeasureValue measureValue;
	public ScaleType scaleType;
	public boolean countDown;
	public boolean noiseReduction = true;
	
	public enum PowerModeValue {
		MODE_DC, MODE_AC, MODE_DC_AC
	}

	public enum PowerViewModeValue {
		DISPLAY_VA, DISPLAY_W
	}

	public enum PowerHoldModeValue {
		POWER_HOLD_MAX, POWER_HOLD_MAX_DB
	}

	public enum ScaleType {
		LINEAR, LOG, OCT, OCT1_3, OCT1_6, OCT1_9, OCT1_12, OCT1_24
	}

	public enum MeasureValue {
		MAX, SQL
	}
	
	/**
	 * Returns 3.0 for OCT1_3 through 24.0 for OCT1_24, and 1.0 for LINEAR, LOG and OCT. A null
	 * scaleType makes the switch throw NullPointerException.
	 */
	public static double getDivision(ScaleType scaleType){
		switch (scaleType){
		case LINEAR:
		case LOG:
		case OCT:
			return 1.0;
		case OCT1_3:
			return 3.0;
		case OCT1_6:
			return 6.0;
		case OCT1_9:
			return 9.0;
		case OCT1_12:
			return 12.0;
		case OCT1_24:
			return 24.0;
		}
		return 1.0;
	}

}
