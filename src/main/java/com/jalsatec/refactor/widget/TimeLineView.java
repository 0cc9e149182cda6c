package com.jalsatec.refactor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Power readings over time, shown in PWR mode: volts, amps and watts as three lines that scroll
 * to the left as readings arrive, the newest at the right edge. Each line is scaled to its own
 * range over the readings kept, so all three fill the height whatever their units. Readings may
 * arrive on any thread; mainLock guards the history shared with onDraw.
 */
public class TimeLineView extends View {

    private static final int COLOR_V = 0xFF00FFFF;
    private static final int COLOR_A = 0xFFFFCCCC;
    private static final int COLOR_W = 0xFFFF00FF;

    private static final int PAD_LEFT = 4;
    private static final int PAD_RIGHT = 4;
    private static final int PAD_TOP = 8;
    private static final int PAD_BOT = 8;

    /**
     * Readings kept before the view has a size, and the fewest kept afterwards.
     */
    private static final int MIN_STORE_COUNT = 2;
    private static final int DEFAULT_STORE_COUNT = 300;

    private final Object mainLock = new Object();

    /**
     * Ring buffers of the last storeCount readings; start is the oldest, count how many are in.
     */
    private int[] volts = new int[DEFAULT_STORE_COUNT];
    private int[] amps = new int[DEFAULT_STORE_COUNT];
    private int[] watts = new int[DEFAULT_STORE_COUNT];
    private int storeCount = DEFAULT_STORE_COUNT;
    private int start = 0;
    private int count = 0;

    private Paint vPaint;
    private Paint aPaint;
    private Paint wPaint;
    private Paint linesPaint;
    private Paint vTextPaint;
    private Paint aTextPaint;
    private Paint wTextPaint;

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
        vPaint = newLinePaint(COLOR_V);
        aPaint = newLinePaint(COLOR_A);
        wPaint = newLinePaint(COLOR_W);

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics());
        vTextPaint = newTextPaint(COLOR_V, textSize);
        aTextPaint = newTextPaint(COLOR_A, textSize);
        wTextPaint = newTextPaint(COLOR_W, textSize);

        linesPaint = new Paint();
        linesPaint.setColor(0xFF848284);
        linesPaint.setStyle(Paint.Style.STROKE);
        linesPaint.setPathEffect(new DashPathEffect(new float[] {5.0f, 5.0f}, 0));
    }

    private static Paint newLinePaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        return paint;
    }

    private static Paint newTextPaint(int color, float size) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    /**
     * Keeps one reading per pixel of the plot width; the newest readings are kept when it shrinks.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int newCount = Math.max(MIN_STORE_COUNT, w - PAD_LEFT - PAD_RIGHT);
        synchronized (mainLock) {
            if (newCount == storeCount) {
                return;
            }
            int[] newVolts = new int[newCount];
            int[] newAmps = new int[newCount];
            int[] newWatts = new int[newCount];
            int kept = Math.min(count, newCount);
            for (int i = 0; i < kept; i++) {
                int from = (start + count - kept + i) % storeCount;
                newVolts[i] = volts[from];
                newAmps[i] = amps[from];
                newWatts[i] = watts[from];
            }
            volts = newVolts;
            amps = newAmps;
            watts = newWatts;
            storeCount = newCount;
            start = 0;
            count = kept;
        }
    }

    /**
     * Forgets every reading.
     */
    public void clear() {
        synchronized (mainLock) {
            start = 0;
            count = 0;
        }
        postInvalidate();
    }

    /**
     * Adds one reading at the right edge; the oldest drops out when the history is full.
     */
    public void incomeData(int volt, int amp, int watt) {
        synchronized (mainLock) {
            int index;
            if (count < storeCount) {
                index = (start + count) % storeCount;
                count++;
            } else {
                index = start;
                start = (start + 1) % storeCount;
            }
            volts[index] = volt;
            amps[index] = amp;
            watts[index] = watt;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final float w = getWidth();
        final float h = getHeight();
        final float left = PAD_LEFT;
        final float right = w - PAD_RIGHT;
        final float top = PAD_TOP;
        final float bottom = h - PAD_BOT;
        if (right <= left || bottom <= top) {
            return;
        }

        // grid: quarters of the height
        for (int i = 0; i <= 4; i++) {
            float y = top + (bottom - top) * i / 4;
            canvas.drawLine(left, y, right, y, linesPaint);
        }

        synchronized (mainLock) {
            if (count == 0) {
                return;
            }
            drawSeries(canvas, volts, vPaint, left, right, top, bottom);
            drawSeries(canvas, amps, aPaint, left, right, top, bottom);
            drawSeries(canvas, watts, wPaint, left, right, top, bottom);

            // latest readings as a legend in the line colours
            int last = (start + count - 1) % storeCount;
            float textY = top - vTextPaint.ascent();
            float x = left + 4;
            String text = volts[last] + " V";
            canvas.drawText(text, x, textY, vTextPaint);
            x += vTextPaint.measureText(text + "   ");
            text = amps[last] + " A";
            canvas.drawText(text, x, textY, aTextPaint);
            x += aTextPaint.measureText(text + "   ");
            canvas.drawText(watts[last] + " W", x, textY, wTextPaint);
        }
    }

    /**
     * Draws one series between its own minimum (or 0, if lower) at the bottom and its maximum at
     * the top; the newest reading sits at the right edge. Called with mainLock held.
     */
    private void drawSeries(Canvas canvas, int[] data, Paint paint, float left, float right, float top, float bottom) {
        int min = 0;
        int max = 0;
        for (int i = 0; i < count; i++) {
            int v = data[(start + i) % storeCount];
            if (v < min) {
                min = v;
            }
            if (v > max) {
                max = v;
            }
        }
        if (max == min) {
            max = min + 1;
        }
        final float scaleY = (bottom - top) / (float) ((long) max - min);
        final float stepX = (right - left) / (float) Math.max(1, storeCount - 1);
        // the newest reading lands on the right edge, older ones to its left
        float startX = right - (count - 1) * stepX;

        float lastX = startX;
        float lastY = bottom - (data[start] - min) * scaleY;
        if (count == 1) {
            canvas.drawPoint(lastX, lastY, paint);
            return;
        }
        for (int i = 1; i < count; i++) {
            float x = startX + i * stepX;
            float y = bottom - (data[(start + i) % storeCount] - min) * scaleY;
            canvas.drawLine(lastX, lastY, x, y, paint);
            lastX = x;
            lastY = y;
        }
    }
}
