/*
 * Draws a scrolling integer trace and an optional second trace on a dashed grid, with millisecond
 * labels along the bottom, mV labels on the left and a large THD readout. incomeVals merges each
 * batch into vals and exVals according to curAccumType, then innerReinit recomputes the vertical
 * range. It then posts a message to a main-looper Handler, whose handleMessage calls invalidate.
 * onDraw reads the same lists and range, and mainLock guards both sides. onSizeChanged sets
 * valsStoreCount to the plot width in pixels; that count caps how many samples are kept and
 * spreads them across the plot. setTHD picks the trace colour and whether any text is drawn.
 */
package com.jalsatec.refactor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.util.LinkedList;

/**
 * graphview для аудио (целые значения сигнала)
 */
public class GraphView extends View {
	
	// логэр
	private static final String TAG = "--GRAPH--";
	// отступы для рисования
	private static final int PAD_RIGHT = 2;
	/**
	 * Left margin reserved for the right-aligned mV labels, which are drawn at PAD_LEFT-4.
	 */
	private static final int PAD_LEFT = 40;
	private static final int PAD_TOP = 8;
	/**
	 * Bottom margin holds the time labels; PAD_TOP also places the THD text baseline.
	 */
	private static final int PAD_BOT=15;
	// главная синхронизация
	private final Object mainLock = new Object();
	// основные значения сигнала
	private LinkedList<Integer> vals =new LinkedList<Integer>();
	// дополнительные значения сигнала
	private LinkedList<Integer> exVals =new LinkedList<Integer>();
    // сколько точек отображать (длина, сколько влезет)
    private int valsStoreCount = 1;
    // масштаб
    public int waveScale = 1;
    // минимальное и максимальное значения на экране
    private int minVal = -1;
    /**
     * Data values mapped to the bottom and top of the plot; clear() resets them to -1..1 and
     * innerReinit recomputes them.
     */
    private int maxVal = 1;
    // автоматический скалировщик графиков
	public boolean isAuto = true;
    // диапазон при выключенном автомасштабировании
	public int notAutoVal = 2000;
    // тип накопления
	private AccumType curAccumType = AccumType.SINGLE;
    // коэффициент искажений
	private double thd;
	    
    
    // перерисовка всего
	private Handler invalidateHandler = new Handler(Looper.getMainLooper()) {
		// Any message, whatever its content, triggers a full invalidate on the UI thread, so
		// callers on other threads can request a redraw.
		@Override
		public void handleMessage(Message inMessage) {
			super.handleMessage(inMessage);
			invalidate();
		}
	};
	
    
    /**
     * All three constructors only make the view clickable; the lists start empty and
     * valsStoreCount stays 1 until the first layout.
     */
    public GraphView(Context context) {
        super(context);
        setClickable(true);
    }
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }
    
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One stored sample per pixel column: for a 400 px wide view, 400-40-2 = 358 samples.
        valsStoreCount = w - PAD_LEFT-PAD_RIGHT;
    }    
    
    
    // рисование самого себя (отображение главной волны)
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // красимся...
        Paint p = new Paint();
        // A negative THD switches the trace to cyan and also hides every text label below.
        p.setColor(thd>=0?Color.GREEN:Color.CYAN);// зелёный при thd>=0, иначе голубой
        p.setStyle(Style.FILL);
        Paint graphPaint = new Paint();
        // графика для дополнительных значений
        graphPaint.setColor(0xffffcccc);
        graphPaint.setStyle(Style.FILL);
        Paint textPaint = new Paint();
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(12);
        textPaint.setTextScaleX(0.75f);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Style.FILL);
        textPaint.setTextAlign(Align.CENTER);
        Paint textValPaint = new Paint();
        textValPaint.setColor(Color.GREEN);
        textValPaint.setTextSize(12);
        textValPaint.setTextScaleX(0.75f);
        textValPaint.setAntiAlias(true);
        textValPaint.setStyle(Style.FILL);
        textValPaint.setTextAlign(Align.RIGHT);
        Paint decartPaint = new Paint();
        decartPaint.setColor(0xff848284);
        decartPaint.setStyle(Style.FILL);
        // Dashed grid made of 5 px drawn and 5 px blank.
        decartPaint.setPathEffect(new DashPathEffect(new float[]{5,5}, 0));
        final float H = getHeight();
        final float W = getWidth();
        DecimalFormat df0 = new DecimalFormat("#0");
        // vals, exVals and the range may be rewritten by incomeVals on another thread
        synchronized (mainLock) {
        // размер вертикальной оси
    	final float axisH = H-PAD_TOP-PAD_BOT;
        // коэффициент масштабирования
        float scaleV = axisH/(maxVal-minVal);
        // центр
        float centerV= axisH/2+PAD_TOP;
        // 1/4
        float centerV1_4= (axisH/2)/2;
        // делений
        int division = 5;
        // название оси, правая граница
        final float rule_x0 = W-PAD_LEFT-PAD_RIGHT;
        // rule_x0 is the plot width and rule_x1 equals W-PAD_RIGHT, the right end of the
        // horizontal grid lines; stepX splits the width minus 20 px into five columns.
        final float rule_x1 = rule_x0+PAD_LEFT;
        float stepX= (rule_x0-20)/division;
        float startX=PAD_LEFT;
        // время
        float deltaTime =((RealTimeAnalyzForm.FOURIE_CHUNK*1000)/RealTimeAnalyzForm.WORK_RATE)*stepX/(rule_x0-20);
        // stepX/(rule_x0-20) is exactly 1/division, so each label step is a fifth of
        // FOURIE_CHUNK*1000/WORK_RATE ms; label i shows i times that.
        float tx=0;
		// Six time labels are drawn, but the dashed vertical line is skipped at i=0, where the
		// plot's left edge is.
		for (int i=0;i<division+1;i++) {
        	if(i>0 && i<division+1){
	        	canvas.drawLine(startX,centerV+axisH/2,startX, centerV-axisH/2, decartPaint);
        	}
        	if (thd>=0) canvas.drawText(df0.format(tx)+"ms",startX,centerV+axisH/2+textPaint.getTextSize()+1, textPaint);
        	// время
        	tx+=deltaTime;
        	// увеличиваем сдвиг
        	startX+=stepX;
        }
 
        // центральная горизонталь 
		canvas.drawLine(PAD_LEFT,centerV,rule_x1, centerV, decartPaint);
        // Horizontal lines at the centre, at plus and minus a quarter of the axis height, and at
        // the top and bottom edges.
        canvas.drawLine(PAD_LEFT,centerV+centerV1_4,rule_x1, centerV+centerV1_4, decartPaint);
        canvas.drawLine(PAD_LEFT,centerV-centerV1_4,rule_x1, centerV-centerV1_4, decartPaint);
        canvas.drawLine(PAD_LEFT,centerV+axisH/2,rule_x1, centerV+axisH/2, decartPaint);
        canvas.drawLine(PAD_LEFT,centerV-axisH/2,rule_x1, centerV-axisH/2, decartPaint);
        if(thd>=0){
        	// Moves the baseline down by about half the text height so each label sits centred on
        	// its grid line; maxVal/2 and minVal/2 use integer division.
        	float textY = centerV+(textValPaint.getTextSize()/2-2);
        	canvas.drawText("0mV", PAD_LEFT-4,textY,textValPaint);
        	canvas.drawText(maxVal+"mV", PAD_LEFT-4,textY-axisH/2,textValPaint);
        	canvas.drawText((maxVal/2)+"mV", PAD_LEFT-4,textY-centerV1_4,textValPaint);
        	canvas.drawText(minVal+"mV", PAD_LEFT-4,textY+axisH/2,textValPaint);
        	canvas.drawText((minVal/2)+"mV", PAD_LEFT-4,textY+centerV1_4,textValPaint);
        }

        // рисуем значения (уникальность накапливания/затирания)
        if (vals.size()>0) {
	        // предыдущая точка
	        float lastX = PAD_LEFT-1;
	        // The canvas y axis grows downward, hence the negation. For example, with axisH 200
	        // and a -1000..1000 range, scaleV is 0.1, so a value of 500 sits 50 px above centre.
	        float lastY = (-scaleV)*vals.getFirst()+centerV;
	        // коэффициент "скалирования" (пересчета под размер отображения) по ОСИ X
	        float scaleX = (float)valsStoreCount/(float)vals.size();
	        // счетчик (покажет все, что переданно и отобразит только часть для экрана)
	        int index = 1;
	        for (Integer val:vals){
	        	// текущая точка
	        	   float x = PAD_LEFT-1+Math.round(index*scaleX);
	        	   float y =(-val)*scaleV+centerV;
	        	   // The last point lands on PAD_LEFT-1 plus the pixel count, the right end of the plot.
	        	   if (x>PAD_LEFT-1+valsStoreCount) break;
	        	   // следим за "прорисовкой" остальных точек
	        	   if(lastX!=x || lastY!=y) canvas.drawLine(lastX, lastY,x ,y , p);
	        	   index++;
	         	   // определяем страховку
		           lastX = x;
		           lastY = y;
	        }
        }
        
        // рисуем дополнительные значения (уникальность накапливания/затирания)
        if (exVals.size()>0) {
	        // предыдущая точка
	        float lastX = PAD_LEFT-1;
	        // The second trace uses the same scaleV and centre as the main trace, so both share
	        // one vertical scale.
	        float lastY = (-scaleV)*exVals.getFirst()+centerV;
	        // коэффициент "скалирования" (пересчета под размер отображения) по ОСИ X
	        float scaleX = (float)valsStoreCount/(float)exVals.size();
	        int index = 1;
	    	// отображаем дополнительные значения
	        for (Integer val:exVals){
	        	// текущая точка
	        	   float x = PAD_LEFT-1+Math.round(index*scaleX);
	        	   float y =(-val)*scaleV+centerV;
	        	   if (x>PAD_LEFT-1+valsStoreCount) break;
	        	   // следим за "прорисовкой" остальных точек
	        	   if(lastX!=x || lastY!=y) canvas.drawLine(lastX, lastY,x ,y , graphPaint);
	           	   index++;
	         	   // определяем страховку
		           lastX = x;
		           lastY = y;
	        }
        }
        }
         
        // отображаем THD
        if (thd>=0){
        // Drawn after the lock is released, since this part reads only thd.
        p = new Paint();
        p.setColor(Color.WHITE);
        p.setTextSize(36);
        p.setAntiAlias(true);
        p.setStyle(Style.FILL);
        p.setTextAlign(Align.RIGHT);
        DecimalFormat df = new DecimalFormat("#0.0");
        // For example, 3.14 shows as "THD=3.1%"; any value of 100 or more shows the fixed text
        // instead.
        if (thd<100) canvas.drawText("THD=" + df.format(thd)+"%", W-PAD_RIGHT-20, PAD_TOP+36+1,p);
        else canvas.drawText("THD>100%", W-PAD_RIGHT-20, PAD_TOP+36+1,p);
        }
    }
    
    /**
     * Does not request a redraw; the new value appears on the next incomeVals or clear.
     */
    public void setTHD (double _thd){
    	thd=_thd;
    }
    
    // входящие данные (сигнал)
    public void incomeVals(LinkedList<Integer> signalData, LinkedList<Integer> extraData) {
        // A null signal changes nothing and posts no redraw; a null extraData leaves exVals as it
        // was.
        if (signalData==null) return;
        synchronized (mainLock) {
        switch (curAccumType) {
            // Sliding window: append, then drop the oldest samples until no more than
            // valsStoreCount remain.
            case REMOVE: {
                // REMOVE
                vals.addAll(signalData);
                while (vals.size()>valsStoreCount) vals.removeFirst();
                if(extraData!=null){
                    exVals.addAll(extraData);
                    while (exVals.size()>valsStoreCount) exVals.removeFirst();
                }
            }
            break;
            // Drops exactly valsStoreCount from the front once over capacity. For example, with
            // capacity 300, 250 held and 100 arriving, 350 becomes 50.
            case RESET: {
                // RESET
                vals.addAll(signalData);
                if (vals.size()>valsStoreCount){
	                for(int i=0;i<valsStoreCount;i++) vals.removeFirst();
                }
                if(extraData!=null){
	                exVals.addAll(extraData);
	                if (exVals.size()>valsStoreCount){
		                for(int i=0;i<valsStoreCount;i++) exVals.removeFirst();
	                }
                }
            }
            break;
            // Replaces the contents with a thinned copy of this batch only.
            case SINGLE: {
                // SINGLE
            	vals.clear();
            	// находим коэффициент
            	double kVals = (double)signalData.size()/waveScale/valsStoreCount;
            	// A ratio of 1 or less goes to addValues, which keeps every waveScale-limited
            	// sample, as they all fit.
            	if (kVals>1){
            		// Sample index/kVals gives a column, and only the first sample reaching each
            		// new column is kept, up to valsStoreCount. For example, 1000 samples,
            		// waveScale 1 and 250 columns give kVals 4, keeping indices 0, 4, 8 and so on.
            		// With waveScale 2, kVals is 2 and indices 0..498 are kept, which is the first
            		// half of the batch stretched over the plot.
            		int index = 0;
            		int count = 0;
            		int xbefore=-1;
            		for(Integer val:signalData){
                		int x = (int)(index/kVals);
            			if(count<valsStoreCount && x>xbefore){ vals.add(val);count++; xbefore=x;}
                		index++;
            		}
            	} else {
                    addValues(vals,signalData);
            	}
                // extra
                if(extraData!=null){
                	// exVals is cleared only when extra data arrives.
                	exVals.clear();
                	// находим коэффициент
                	kVals = (double)extraData.size()/waveScale/valsStoreCount;
                	if (kVals>1){
                		int index = 0;
                		int count = 0;
                		int xbefore=-1;
                		for (Integer val:extraData){
                    		int x = (int)(index/kVals);
                			if(count<valsStoreCount && x>xbefore){ exVals.add(val); count++; xbefore=x;}
                    		index++;
                		}
                	} else {
                        addValues(exVals,extraData);
                	}
                }
            }
            break;
        }
        // переинициализация
        innerReinit();
        }
        // отрисовка
        invalidateHandler.sendEmptyMessage(0);
    }

    // добавления vals в List с учетом масштаба
    private void addValues(LinkedList<Integer> destValues, LinkedList<Integer> inValues){
        // Copies the first size/waveScale entries; for example, 200 samples with waveScale 4 give
        // the first 50. get(i) walks the linked list on each call.
        for (int i=0;i<inValues.size()/ waveScale;i++)
        {
        	destValues.add(inValues.get(i));
        }
    }

    // переинициализация (разброс параметров)
    private void innerReinit(){
    	// Auto mode scans both lists, widens the range by 1 each way and mirrors it around 0 using
    	// the larger magnitude. For example, -300..800 becomes -301..801 and then -801..801. An
    	// all-zero signal gives -1..1, which keeps maxVal-minVal nonzero for scaleV.
    	if(isAuto){
	        // пересчитаем максимальное и минимальное значение
	    	minVal = Integer.MAX_VALUE;
	    	maxVal = Integer.MIN_VALUE;
	        for (int val:vals){
	        	if(val<minVal) minVal = val;
	        	if(val>maxVal) maxVal = val;
	        }
	        // extra
	        for (int val:exVals){
	        	if(val<minVal) minVal = val;
	        	if(val>maxVal) maxVal = val;
	        }
	    	// Unchanged sentinels mean both lists are empty, so the manual range is used.
	    	if (minVal==Integer.MAX_VALUE && maxVal==Integer.MIN_VALUE) { minVal=-Math.abs(notAutoVal); maxVal=Math.abs(notAutoVal); } else {
	        --minVal;
	        ++maxVal;
	        if (-minVal>maxVal) maxVal=-minVal; 
	    	int limit = -maxVal;
	    	if (limit<minVal) minVal = limit;
	        }
    	} else {
    		// Manual mode uses a fixed range, for example notAutoVal 2000 gives -2000..2000.
    		minVal=-Math.abs(notAutoVal);
    		maxVal=Math.abs(notAutoVal);
    	}
    }
    
    // тип накопления
    private enum AccumType {
        /**
         * REMOVE keeps a sliding window, RESET drops samples in blocks of valsStoreCount and
         * SINGLE replaces the data on each batch.
         */
        REMOVE, RESET, SINGLE
    }
    
    // чистка канвы
    public void clear() {
    	// Sets the range directly rather than through innerReinit, so notAutoVal is not applied
    	// until the next incomeVals.
    	synchronized (mainLock) {
    	vals.clear();
    	exVals.clear();
    	minVal=-1;
    	maxVal=1;
    	}
        invalidateHandler.sendEmptyMessage(0);
    }

    
}
