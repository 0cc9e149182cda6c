/*
 * Splits the range between the options' minimum and maximum frequencies into fractional-octave
 * bands, mapped to bin indices of the device's frequency step. The three public getters only
 * choose a scale type and defer to readOctavesEx.
 */
package com.jalsatec.processing;

import android.content.Context;

import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.model.Options;
import com.jalsatec.refactor.model.OptionsContainer;

import java.util.ArrayList;

public class OctaveParser {

    public static ArrayList<Octave> getFullOctave(Context context, Device device, Options options, OptionsContainer div) {
        return OctaveParser.readOctavesEx(OptionsContainer.ScaleType.OCT, device, options);
    }

    public static ArrayList<Octave> getThirdOctave(Context context, Device device, Options options, OptionsContainer div) {
        return OctaveParser.readOctavesEx(OptionsContainer.ScaleType.OCT1_3, device, options);
    }

    public static ArrayList<Octave> getSexthOctave(Context context, Device device, Options options, OptionsContainer div) {
        return OctaveParser.readOctavesEx(OptionsContainer.ScaleType.OCT1_6, device, options);
    }

    public static ArrayList<Octave> readOctavesEx(OptionsContainer.ScaleType scale, Device device, Options options) {
        double endFreq = options.getMaxFreq();
        double startFreq = options.getMinFreq();
        double div = OptionsContainer.getDivision(scale);
        ArrayList<Octave> octaveList = new ArrayList<>();

        // Centres start at 16000/2048 = 7.8125 Hz, and each pass multiplies by 2^(1/div); for div
        // 3 that is about 1.26.
        double freq = 16000.0 / 2048.0;
        while (freq <= endFreq) {
            if (freq >= startFreq) {
                Octave oct = new Octave();
                // Band edges lie at centre times 2^(-1/(2*div)) and 2^(1/(2*div)): with div 1 and
                // centre 1000 Hz, about 707.1 and 1414.2 Hz.
                double f1 = 1 / (2 * div);
                double fa1 = freq / (Math.pow(2, f1));
                double fa2 = (Math.pow(2, f1)) * freq;
                // low is the first bin at or above the lower edge and high the last bin below the
                // upper edge; with a 10 Hz step the edges above give bins 71 to 141.
                oct.low = GetIndexByFreq(fa1, device.getFreqStep());
                oct.central = freq;
                oct.high = GetIndexByFreq(fa2, device.getFreqStep()) - 1;

                // A band with no bins means the step is too coarse; below 100 Hz this discards all
                // bands kept so far, so the list starts after the last empty low band, while above
                // that an empty band is just skipped.
                if ((oct.low < 0) || (oct.high < 0) || (oct.high < oct.low)) {
                    if (freq < 100) {
                        octaveList.clear();
                    }
                } else {
                    octaveList.add(oct);
                }

            }
            freq *= Math.pow(2, (1 / div));

        }

        return octaveList;
    }

    /**
     * Returns the smallest integer whose multiple of rate reaches Freq: for 707.1 and 10 it starts
     * at 69, since 69.71 truncates, and counts up to 71.
     */
    public static int GetIndexByFreq(double Freq, double rate) {
        int result = (int) (Freq / rate - 1);
        while (result * rate < Freq) result++;
        return result;
    }

}
