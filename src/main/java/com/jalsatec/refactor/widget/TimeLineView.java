/*
 * Keeps up to 300 {volt, amp, watt} readings in one list whose own lock is shared by the writers
 * and by drawing. incomeData and clear change the list under that lock and then call
 * postInvalidate, so readings can arrive from any thread while the redraw runs on the UI thread.
 * onDraw draws a dashed grid first. Still under the lock, it then draws each series scaled between
 * its own minimum and maximum, with the newest sample on the right edge. Last comes a legend with
 * each series' latest value.
 */
package com.jalsatec.refactor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

/**
 * Power readings over time, shown in PWR mode: volts, amps and watts as three lines that scroll
 * to the left as readings arrive. Each line is scaled to its own range, so all three fill the
 * height whatever their units. Readings may arrive on any thread.
 */
public class TimeLineView extends View {

    /**
     * Also sets the horizontal spacing: the width is split into 299 gaps, so a full buffer spans
     * exactly the view's width.
     */
    private static final int MAX_COUNT = 300;
    /**
     * Indexed by series (0 volt, 1 amp, 2 watt), in step with the units array in onDraw.
     */
    private static final int[] COLORS = {0xFF00FFFF, 0xFFFFCCCC, 0xFFFF00FF};

    /**
     * The last MAX_COUNT readings, oldest first, each {volt, amp, watt}.
     */
    private final LinkedList<int[]> readings = new LinkedList<>();

    private final Paint linePaint = new Paint();
    private final Paint gridPaint = new Paint();

    public TimeLineView(Context context) {
        super(context);
        init();
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setAntiAlias(true);
        // linePaint also draws the legend, so each legend text takes its series' colour.
        linePaint.setTextSize(24);
        gridPaint.setColor(0xFF848284);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(new DashPathEffect(new float[]{5.0f, 5.0f}, 0));
    }

    public void clear() {
        synchronized (readings) {
            readings.clear();
        }
        postInvalidate();
    }

    public void incomeData(int volt, int amp, int watt) {
        synchronized (readings) {
            readings.add(new int[]{volt, amp, watt});
            // Checked under the lock, so onDraw never sees more than MAX_COUNT readings: the 301st
            // add drops the oldest.
            if (readings.size() > MAX_COUNT)
                readings.removeFirst();
        }
        // Called outside the lock; postInvalidate is used because the caller may not be the UI
        // thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // i runs from 0 to 4, giving five lines: top, quarters and bottom.
        for (int i = 0; i <= 4; i++)
            canvas.drawLine(0, h * i / 4, w, h * i / 4, gridPaint);

        synchronized (readings) {
            // Empty list: only the grid is drawn and no legend is shown.
            if (readings.isEmpty())
                return;
            float step = w / (MAX_COUNT - 1);
            // Right-aligns the newest reading, e.g. width 598 gives step 2; with 10 readings
            // startX = 598 - 9*2 = 580, and the last point lands at 598.
            float startX = w - (readings.size() - 1) * step;
            String[] units = {" V", " A", " W"};
            float textX = 4;
            for (int s = 0; s < 3; s++) {
                // Starting at 0 and 1 keeps zero in the range and makes max - min at least 1, so
                // the scale never divides by zero; an all-zero series lies on the bottom edge.
                int min = 0;
                int max = 1;
                for (int[] r : readings) {
                    min = Math.min(min, r[s]);
                    max = Math.max(max, r[s]);
                }
                float scale = h / (max - min);
                linePaint.setColor(COLORS[s]);
                float x = startX;
                float lastY = Float.NaN;
                for (int[] r : readings) {
                    // The minimum maps to the bottom and the maximum to the top, e.g. h 200, min
                    // 0, max 50, value 25 gives y 100.
                    float y = h - (r[s] - min) * scale;
                    // NaN marks the first point, which has no predecessor to join.
                    if (!Float.isNaN(lastY))
                        canvas.drawLine(x - step, lastY, x, y, linePaint);
                    lastY = y;
                    x += step;
                }
                String text = readings.getLast()[s] + units[s];
                canvas.drawText(text, textX, 28, linePaint);
                // The legend items sit side by side on baseline 28, each one shifted by its width
                // plus three spaces.
                textX += linePaint.measureText(text + "   ");
            }
        }
    }
}
