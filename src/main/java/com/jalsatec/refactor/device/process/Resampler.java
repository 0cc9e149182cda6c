/*
 * Resamples a list of samples to a new length by linear interpolation, with the first and last
 * outputs pinned to the ends of the source.
 */
package com.jalsatec.refactor.device.process;

import java.util.LinkedList;

public class Resampler {

    public static LinkedList<Integer> simpleResample(LinkedList<Integer> y, int nAcqReg, int nPlot) {
        LinkedList<Integer> yResample = new LinkedList<>();
        float factor = (float) nAcqReg / nPlot;
        float buf = 0;
        int id = 0;
        yResample.addFirst(y.get(0));

        // linear interpolation between neighbouring source samples
        for (int i = 1; i < nPlot; i++) {
            buf = buf + factor;
            id = (int) Math.floor(buf);
            float delta = buf - id;
            yResample.add((int) (y.get(id) + (delta) * (y.get(Math.min(id + 1, nAcqReg - 1)) - y.get(id))));
        }
        // For 4 inputs and 3 outputs the step is 4/3, giving y0, y1 + 0.33·(y2 - y1) and y2 +
        // 0.67·(y3 - y2); that last value is dropped here and replaced by y3.
        yResample.remove(nPlot - 1);
        yResample.add(y.get(nAcqReg - 1));
        return yResample;
    }

}
