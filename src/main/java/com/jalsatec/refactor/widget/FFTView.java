/*
 * Draws a spectrum as filled bars over a labelled dB/Hz grid, with a linear or logarithmic
 * frequency axis, or as one bar per octave when the scale type is neither. New data enters through
 * incomeVals, which copies the reset or accumulated buffer, derives the amplitude range in
 * processScaleHz under mainLock, and posts to a main-looper handler that invalidates the view.
 * onDraw then takes mainLock, recomputes the axis scales from the real view size, draws the grid
 * and the bars, and signals the device's ready handler. Octave levels arrive separately through
 * setOctaveValues, which also keeps a per-octave running maximum used in ACCUM mode.
 */
package com.jalsatec.refactor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.jalsatec.processing.Octave;
import com.jalsatec.refactor.device.DeviceManager;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.model.Options;
import com.jalsatec.refactor.model.OptionsContainer;
import com.jalsatec.refactor.model.OptionsFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FFTView extends View 
{
	private static final String TAG = "FFT-View";
	
	private LinearGradient shader;

    public int freqLimit = OptionsContainer.AUTO_AMPL;  
    public boolean checkFreqLimit = false;
    /**
     * When not AUTO_AMPL, these replace the minimum and maximum dB computed from the data in
     * processScaleHz.
     */
    public int amplFrom = OptionsContainer.AUTO_AMPL; 
    public int amplTo = OptionsContainer.AUTO_AMPL;   
    /**
     * When not AUTO_AMPL, these replace the options' minimum and maximum frequency each time
     * calculateParams runs.
     */
    public int freqFrom = OptionsContainer.AUTO_AMPL; 
    public int freqTo = OptionsContainer.AUTO_AMPL;
	
    /**
     * A non-null list switches processScaleHz to the octave levels and makes the linear grid label
     * octave centres instead of evenly spaced frequencies.
     */
    public ArrayList<Octave> octaves;
    /** Текущие значения для октав
     */
    public ArrayList<Double> octaveValues;
    /** Накопленные значения для октав (максимум по каждой октаве)
     */
    public ArrayList<Double> octaveHoldValues;
    
    /**
     * Snapshot of the current or held octave levels rebuilt by processScaleHz; paintOctaveGraph
     * draws from it, not from the live lists.
     */
    public ArrayList<Double> octaveValuesDraw;
    
    /**
     * paintGraph merges consecutive bins until their column is more than this many pixels wide.
     */
    private float MIN_COLUMN_WIDTH = 1;
	/**
	 * Target grid spacing in pixels; multiplied by the units-per-pixel scale and rounded up by
	 * roundGrad to a 2-5-10 step.
	 */
	private static final int MIN_GRAD_SPACE = 80;	
	
	/**
	 * Array indexes of the bins at fromHz and toHz, counted from the options' minimum point; set
	 * by calculateParams.
	 */
	private int lowPoint;
	private int toPoint;
	private int maxPoint;	
	/**
	 * Index of the highest octave level, whose bar is drawn in red.
	 */
	private int maxOctave = 0;
	
	private Device mDevice;
	private Device.ModeType modeType = Device.ModeType.SPL;	
	/**
	 * Guards the range, scale and buffer fields shared by the data path and onDraw.
	 */
	private final Object mainLock = new Object();
	private Options options;
	
	private double firstHz = 10;	
	private double lastHz = 22050;
	
	/**
	 * Decimal logarithms of the frequency bounds, used as the axis origin and span on the LOG
	 * scale.
	 */
	private double fromHzLog;
	private double toHzLog;
	
	/**
	 * Axis span in data units: Hz, or decades on the LOG scale, and dB vertically.
	 */
	private double lenX;
	private double lenY;
	
	/**
	 * Data units per pixel of the plot area inside the paddings.
	 */
	private double scaleY;
	private double scaleX;
	
	/**
	 * Hz per spectrum bin, taken from the device.
	 */
	private float freqStep;
	
	private double[] currentUnphaseAmps = null;

	/**
	 * Bin levels actually plotted; allocated at the length of the first buffer seen and then
	 * reused, so only bins in lowPoint..toPoint are refreshed on each pass.
	 */
	private double[] drawVals;
	private int minVal = 100;
	private int maxVal = 180;
	
	public enum AccumType {RESET, ACCUM}
	/**
	 * RESET shows the latest values, ACCUM the accumulated buffer or, for octaves, the held
	 * maxima.
	 */
	public AccumType curAccumType = AccumType.RESET;
	
	/**
	 * LINEAR and LOG plot bins; any other value draws octave bars over the linear grid.
	 */
	public OptionsContainer.ScaleType curScaleType = OptionsContainer.ScaleType.LINEAR;//LOG, LINEAR
	
	//SETTINGS: отображаемый диапазон частот
	private int fromHz = 10;
	private int toHz = 22050;
	private int groupStep = 200;
	
	/**
	 * Pixel margins around the plot area, leaving room for the dB labels on the left and the Hz
	 * labels below.
	 */
	public static final int PAD_LEFT = 55;
	public static final int PAD_TOP = 8;
	public static final int PAD_BOT = 50;
	public static final int PAD_RIGHT = 20;
	/**
	 * Peak passed with the last non-null incomeVals call; paintGraph colours the bin containing it
	 * red.
	 */
	private RealTimeAnalyzForm.MaxDbFrequency m_MaxFreq = null;
	
	private Paint textPaint;
	private Paint textPaint2;
	private Paint linesPaint;
	private Paint grapthPaint;
	private Paint grapthOuterPaint;
	
	private DecimalFormat df;
	
	long lastTime = 0;
		
	public static interface BackJoint {
		public void onClick();
		public void onUpdateScale();
	}		

	public FFTView(Context context) 
	{
		super(context);	
		initGraph();
	}
	
	public FFTView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initGraph();
	}
	
	public FFTView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initGraph();
	}	
	
	/**
	 * Reads the current device and its mode, then the options for that mode, which give the
	 * default frequency bounds. mDevice must be non-null afterwards because calculateParams reads
	 * its frequency step without a check.
	 */
	private void initGraph() 
	{
		mDevice = DeviceManager.getInstance(getContext()).getCurrentDevice();
		modeType = mDevice.getMode();//Mode
		options = OptionsFactory.getOptions(modeType);
		fromHz = options.getMinFreq();//Minimal Frequency
		toHz = options.getMaxFreq();//Maximal Frequency
		
		df = new DecimalFormat("#0.#");
			
		grapthPaint = new Paint();
		grapthPaint.setColor(Color.GREEN);
		// Placeholder gradient; paintGraph and paintOctaveGraph replace the shader for every bar.
		shader = new LinearGradient(0, 0, 5, 100, Color.GREEN, Color.RED, Shader.TileMode.CLAMP);
		grapthPaint.setShader(shader);
		grapthPaint.setStyle(Paint.Style.FILL);
		
		grapthOuterPaint = new Paint();
		grapthOuterPaint.setColor(0xff9ccf7b);// цвет прямоугольника
		grapthOuterPaint.setStyle(Paint.Style.STROKE);
		grapthOuterPaint.setStrokeWidth(1);
		
		// textPaint centres Hz labels under their grid line; textPaint2 right-aligns dB labels
		// against the left padding.
		textPaint = new Paint();
		textPaint.setColor(Color.GREEN);
		textPaint.setTextSize(36);	
		textPaint.setTextScaleX(0.75f);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);	
		textPaint.setTextAlign(Paint.Align.CENTER);
										
		textPaint2 = new Paint();
		textPaint2.setColor(Color.GREEN);
		textPaint2.setTextSize(36);		
		textPaint2.setTextScaleX(0.75f);
		textPaint2.setAntiAlias(true);
		textPaint2.setStyle(Paint.Style.FILL);	
		textPaint2.setTextAlign(Paint.Align.RIGHT);
		
		linesPaint =  new Paint();
		linesPaint.setColor(0xFF848284);
		linesPaint.setStyle(Paint.Style.FILL);
		// Grid lines are dashed, five pixels on and five off.
		float[] intervals = new float[] {5.0f, 5.0f};
		PathEffect effects = new DashPathEffect(intervals, 0);
		linesPaint.setPathEffect(effects);				
	}
	
	protected void onSizeChanged(int newWidth, int newHeight, int oldw, int oldh)
	{
		super.onSizeChanged(newWidth, newHeight, oldw, oldh);	
	}	
	
	/**
	 * The whole draw runs under mainLock so processScaleHz cannot change the range or buffers
	 * mid-frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) 
	{		
		super.onDraw(canvas);
        float h = getHeight();
        float w = getWidth();
        synchronized (mainLock) 
        {            	
        	// Replaces the 1 x 1 scales left by processScaleHz with ones for the real view size;
        	// it must run before every paint call below.
        	calculateParams(w, h);
        	// Octave scale types take the else branch too, so octave bars sit on the linear grid.
        	if(curScaleType == OptionsContainer.ScaleType.LOG) 
            {
            	paintLogWorkArea(canvas, w, h);
            } 
        	else
        	{
        		paintLinearWorkArea(canvas, w, h);
        	}            
        	if (curScaleType == OptionsContainer.ScaleType.LINEAR || curScaleType == OptionsContainer.ScaleType.LOG) 
        	{
        		paintGraph(canvas, w, h);
        	} 
        	else 
        	{
        		paintOctaveGraph(canvas, w, h);
            }   
        	if(mDevice != null)
             {            	 
             	// After each frame the device's ready handler gets a message with what 0, arg1 1
             	// and arg2 0.
             	Message message = mDevice.mReadyHandler.obtainMessage(0, 1, 0);
     		    mDevice.mReadyHandler.sendMessage(message);     		    
             }        
        }       
	}	
	
	/**
	 * Picks the frequency bounds, then the units-per-pixel scales and the bin range. Example:
	 * linear, fromHz 10, toHz 22050, width 1000 gives lenX 22040 over 925 pixels, so scaleX is
	 * about 23.83 Hz per pixel; on LOG, lenX is about 3.343 decades and scaleX about 0.003614 per
	 * pixel.
	 */
	private void calculateParams(float w, float h) 
	{
		if(freqFrom != OptionsContainer.AUTO_AMPL) 
		{
			fromHz = freqFrom;
		} 
		else 
		{
			fromHz = options.getMinFreq();
		}      
		if(freqTo != OptionsContainer.AUTO_AMPL) 
		{
			toHz = freqTo;
		} 
		else
		{
			toHz = options.getMaxFreq();
		}
		// fromHz must be positive, or the log origin is not finite.
		fromHzLog = Math.log10(fromHz);
		toHzLog = Math.log10(toHz);
	   
		switch (curScaleType) 
		{
			case LOG:
				lenX = toHzLog - fromHzLog;
				break;
			default:
				lenX = toHz - fromHz;
		}
	   
		lenY = maxVal - minVal;
	   
		scaleX = lenX / (w - PAD_RIGHT - PAD_LEFT);
		scaleY = lenY / (h - PAD_TOP - PAD_BOT);
		
		// Bin indexes are measured from the options' minimum point. Example: freqStep 10 and
		// minimum point 0 map fromHz 10 to lowPoint 1 and toHz 22050 to toPoint 2205.
		freqStep = mDevice.getFreqStep();
		float minPoint = options.getMinPoint() * freqStep;		
		lowPoint = (int)((fromHz - minPoint) / freqStep);
		toPoint = (int)((toHz - minPoint) / freqStep);		
	   }
	
	/**
	 * Maps a dB value to a y pixel measured up from the view bottom. Example: h 500, minVal 100,
	 * maxVal 180 gives scaleY 80/442, so 100 maps to 500 and 180 to 58.
	 */
	private float fromValToPixel(double val, float h) 
	{
		return (float) (h - ((val - minVal) / scaleY));
	}
	
	// преобразование частоты в число пикселов
	private int fromFreqToPixel(float freq) 
	{
		// Example on LOG with fromHz 10 and scaleX 0.003614: 1000 Hz gives (3 - 1) / 0.003614,
		// truncated to 553, plus PAD_LEFT 55, so x is 608.
		switch (curScaleType) 
		{
			case LOG:
					return (int) ((Math.log10(freq) - fromHzLog) / scaleX) + PAD_LEFT;
			default:
					return (int) (((double)freq - fromHz) / scaleX) + PAD_LEFT;
		}
	}
	
	/**
	 * Draws dashed vertical lines at every n times a power of ten from the decade of fromHz, then
	 * horizontal dB lines at multiples of a step rounded from 80 pixels.
	 */
	private void paintLogWorkArea(Canvas canvas, float w, float h) 
	{
		int gridYLog = MIN_GRAD_SPACE;
		int minStepY = roundGrad((float)(gridYLog  * scaleY));		
		int lastLineX = -100;
		int minLabelSpace = 50;
		
		 // Starts at the decade holding fromHz. Example: fromHz 25 gives degree 1, po 10 and n 2,
		 // so lines fall at 20, 30, ... 90, 100, 200 and so on.
		 int degree = (int) Math.floor(Math.log10(fromHz));
		 int po = (int) Math.pow(10, degree);
		 int n = fromHz / po;
		 
		 // линии сетки по всем значениям каждой декады
	     while (n * po < toHz) 
	     {
	    	 // The outer test runs once per decade, so the decade containing toHz is drawn all the
	    	 // way to 9 times its power of ten.
	    	 for (; n < 10; n++)
	    	 {
	    		  int kHz = n * po;
		          String s = ConvertToSimpleString(kHz);   
		          int x = fromFreqToPixel(kHz);
		          
		          canvas.drawLine(x, PAD_TOP, x, h - PAD_BOT, linesPaint);
		          
		          // A label is drawn only when it is more than minLabelSpace pixels from the previous
		          // label, so crowded lines near the top of each decade stay unlabeled. The grid
		          // line itself is always drawn.
		          if (x - lastLineX > minLabelSpace) {
		            	if (x < w - 40)
		            		canvas.drawText(s, x, h - PAD_BOT + textPaint.getTextSize() + 1, textPaint);
		            	lastLineX = x;
		            }
	    	 }
	    	 // Every later decade starts at 1 times the next power of ten.
	    	 n = 1;
	    	 po *= 10;
	      }	  
	      canvas.drawText(" Hz", w - 30, h - PAD_BOT + textPaint.getTextSize() + 1, textPaint);
	     float textoffset = textPaint2.getTextSize() / 2 - 2;
	     long val = 0;
	     int i = 0;
	      
	     // The first pass takes minVal, later passes multiples of minStepY from minStepY up; only
	     // values whose y falls strictly between PAD_BOT and h - PAD_BOT get a line and label.
	     // Since y adds PAD_TOP, minVal itself lands at h + 8 and is skipped. The loop ends once a
	     // value passes maxVal, and roundGrad never returns below 2, so each pass advances.
	     while (val <= maxVal) 
	     {
	            if (i == 0)
	            	val = minVal;
	            else
	            	val = i * minStepY;
	            String s = df.format(val);
	            int y = (int) (h - (val - minVal) / scaleY + PAD_TOP);
	            if (y > PAD_BOT && y < h - PAD_BOT) 
	            {
	               canvas.drawLine(PAD_LEFT, y, w - PAD_RIGHT, y, linesPaint);
	               canvas.drawText(s, PAD_LEFT - 4, y + textoffset, textPaint2);
	            }
	            i++;
	      }
	      canvas.drawText("dB", 35, 35, textPaint2);
	}
	
	/**
	 * Draws the linear grid: evenly spaced frequencies, or octave centres when octaves is set,
	 * then the same dB lines as the LOG grid.
	 */
	private void paintLinearWorkArea(Canvas canvas, float w, float h) 
	{
		// Display density only scales the right-hand cut-off for Hz labels.
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		// Example: scaleX 23.83 gives gridX about 1906 Hz, which roundGrad lifts to 2000, so
		// labels read 10, 2k, 4k and so on.
		float gridX = (float) (MIN_GRAD_SPACE * scaleX);
		if (gridX < 1) gridX = 1;
		int minStepX = roundGrad(gridX);
		     
		float gridY = (float) (MIN_GRAD_SPACE * scaleY);
	    if (gridY < 1) gridY = 1;
	    int minStepY = roundGrad(gridY);
	    
		int i = 0;
	    
        if(octaves == null)
        {	    
	    	i = 0;
	    	int val = 0;
	        //Hz
	        while (val < toHz) 
	        {
	            // The first label is at fromHz, the rest at whole multiples of minStepX; the loop
	            // stops at toHz or when x reaches the right cut-off.
	            if (i == 0)
	            {
	            	val = fromHz;
	            }
	            else
	            	val = i * minStepX;
	            String s = ConvertToSimpleString(val);
	            int x = (int) (PAD_LEFT + (val - fromHz) / scaleX);
	            if (x < w - PAD_RIGHT*scale) 
	            {
	                canvas.drawLine(x, PAD_TOP, x, h - PAD_BOT, linesPaint);
	                canvas.drawText(s, x, h - PAD_BOT + textPaint.getTextSize() + 1, textPaint);
	            } 
	            else 
	            	break;
	            i++;
	        }
        } 
        else 
        {        	
        	// Counts octaves whose centre lies in [fromHz, toHz) and remembers the first; the
        	// labels read count consecutive entries from it, so octaves must be ordered by centre
        	// frequency.
        	int count = 0;
        	int firstOctave = 0;
        	for(int j=0; j < octaves.size(); j++)
        	{
            	if( (octaves.get(j).central >= fromHz) && (octaves.get(j).central < toHz) )
            	{
            		if(count == 0)
            		{
            			firstOctave = j;
            		}
        			count++;
        		}
        	}
        	
        	if(count > 0)
        	{
              	// Each in-range octave gets an equal slot, labelled at its left edge; a label
              	// within 50 pixels of the previous one is skipped along with its line.
              	float step = ( (w - PAD_LEFT - PAD_RIGHT) / count);
              	int val = 0;
              	int x = 0;
              	int pixelOctaveSpace = 50;        		 
              	int lastOctave = -100;        		
        		
        		for(i = 0; i < count; i++)
            	{
        			val = (int)octaves.get(i + firstOctave).central;
        			x = (int)(PAD_LEFT + i * step);  
        			
        			if (x - lastOctave > pixelOctaveSpace) 
        			{
        				canvas.drawLine(x, PAD_TOP, x, h - PAD_BOT, linesPaint);  
            			String s = ConvertToSimpleString(val);        			
            			canvas.drawText(s, x, h - PAD_BOT + textPaint.getTextSize() + 1, textPaint);
            			lastOctave = x;
        			}
            	}
        	}
        }
        canvas.drawText(" Hz", w - 30, h - PAD_BOT + textPaint.getTextSize() + 1, textPaint);
	     float textoffset = textPaint2.getTextSize() / 2 - 2;
	     i = 0;
	     long val = 0;

	     //dB
	     while (val <= maxVal) 
	     {
	            if (i == 0)
	            	val = minVal;
	            else
	            	val = i * minStepY;
	            String s = df.format(val);
	            int y = (int) (h - (val - minVal) / scaleY + PAD_TOP);
	            if (y > PAD_BOT && y < h - PAD_BOT) 
	            {
	               canvas.drawLine(PAD_LEFT, y, w - PAD_RIGHT, y, linesPaint);
	               canvas.drawText(s, PAD_LEFT - 4, y + textoffset, textPaint2);
	            }
	            i++;
	      }
	      canvas.drawText("dB", 35, 35, textPaint2);
	}
	
	/**
	 * Formats up to 600 Hz plainly and above that as thousands with one digit of hundreds and a
	 * comma separator. Examples: 500 gives 500, 1250 gives 1,2k, 800 gives 0,8k, 16000 gives 16k.
	 */
	private String ConvertToSimpleString(int val) 
	{		
		String s = df.format(val);
        if (val > 600) 
        {
	          int q1 = (val / 100) % 10;
	          if (q1 == 0) 
	          {
	        	  s = String.format("%dk", val / 1000);
	          } 
	          else 
	          {
	              s = String.format("%d,%01dk", val / 1000, q1);
	          }
      }
        return s;
	 }	
	
	/**
	 * Switches mode and reprocesses right away; the null maxFreq keeps the previous peak.
	 */
	public void setAccumType(AccumType newType, double[] resetBuf, double[] accumBuf) 
	{
		curAccumType = newType;
		incomeVals(resetBuf, accumBuf, null, null);
	}	
	
	/**
	 * Only the buffer for the current accumulation type is read, and it must be non-null and
	 * non-empty; it is copied, so later changes by the caller do not reach the view.
	 */
	public void incomeVals(
				  double[] resetBuf,
				  double[] accumBuf, //массивы недеструктивны.
				  Device device,
				  RealTimeAnalyzForm.MaxDbFrequency maxFreq)
	{
		double[] t_buf;
	    switch (curAccumType) 
	    {
		      case RESET:
		            t_buf = new double[resetBuf.length];
		            copyArr(resetBuf, t_buf);
		            break;
		      case ACCUM:
		            t_buf = new double[accumBuf.length];
		            copyArr(accumBuf, t_buf);
		            break;
		      default:
		            t_buf = null;
	   }	   
	   // Under mainLock as a whole, so onDraw never sees a half-built range or the 1 x 1 scales.
	   synchronized (mainLock) {
	   processScaleHz(groupStep, curScaleType, t_buf, false, maxFreq);
	   }
	   // Invalidation is posted to the main looper so callers on other threads do not touch the
	   // view directly.
	   invalidateHandler.sendEmptyMessage(0);
	}

	//дублирование массива
	private void copyArr(double[] from, double[] to) 
	{
		// to must be at least as long as from.
		for (int i = 0; i < from.length; i++) 
		{
			to[i] = from[i];
		}
	}
	
	
	/**
	 * Derives minVal, maxVal and maxOctave for the next frame. Bin mode scans lowPoint..toPoint as
	 * left by the previous calculateParams call, both zero before any such call. Octave mode takes
	 * the current levels on RESET and the held maxima on ACCUM. Manual bounds then override the
	 * result, a zero-width range is widened by one, and the frequency bounds are refreshed.
	 */
	private void processScaleHz(
			int groupStep,
            OptionsContainer.ScaleType curScaleType, 
            double[] inAmps,
            boolean phase, 
            RealTimeAnalyzForm.MaxDbFrequency maxFreq) 
	{
		double val;		
		Boolean firstStep = false;
	     
		
		// Reads the first element, so an empty array fails here.
		val = inAmps[0];
		int t_maxVal;
		int t_minVal;
		this.minVal = 0;
		this.maxVal = 0;
		maxPoint = 0;
		
		firstStep = true;
         
         if(octaves == null)
         {
	         if(drawVals == null) drawVals = new double[inAmps.length];
	         
		     for (int i = 0; i < inAmps.length; i++) 
		     {
			       // Bins outside the shown range keep whatever drawVals held before.
			       if (i < lowPoint || i > toPoint) continue;
			       double d = inAmps[i];
			       // Negative-infinity levels are plotted as 0.
			       if (d != Double.NEGATIVE_INFINITY) 
			       {
			         		drawVals[i] = d;
			       } 
			       else 
			       {
			             drawVals[i] = 0;
			       }		 
			       val = drawVals[i];
			       t_maxVal = (int) val;
			       t_minVal = t_maxVal;
			       if (firstStep) 
			       {
			              firstStep = false;
			              this.maxVal = t_maxVal;
			              this.minVal = t_minVal;
			       }		        
			       if (val >= this.maxVal) 
			       {
			              this.maxVal = t_maxVal;
			       }		
			       // Zero levels, including those replaced for negative infinity, never lower the
			       // minimum. Example: 120, -inf, 95, 140 give drawVals 120, 0, 95, 140, maxVal
			       // 140 and minVal 95; fractions are truncated by the int cast.
			       if (t_minVal < this.minVal && t_minVal != 0 && t_minVal > -Integer.MAX_VALUE) 
			       {
			              this.minVal = t_minVal;
			       }
		     }
		     if(maxFreq != null)
		     {
		     	this.m_MaxFreq = maxFreq;
		     }
	     } 
         
         if(octaves != null)
         {
        	 if (curAccumType == FFTView.AccumType.RESET)
        	 {
        		 if(octaveValues.size() > 0)
        		 {
        			  minVal = 0;
        		      maxVal = 0;
        		      maxOctave = 0;
              		 	
        			 octaveValuesDraw = new ArrayList<Double>();
			         // firstStep is still true here because the bin loop did not run, so the first
			         // octave seeds both bounds.
			         for(int i = 0; i < octaveValues.size(); i++)
			         {
			        	 val = octaveValues.get(i);
			        	 octaveValuesDraw.add(val);
			        	 if( (val < minVal) || firstStep )
			        	 {
			        		 minVal = (int) val;
			        	 }
			             if( (val > maxVal) || firstStep)
			             {
			            	 maxVal = (int) val;
			            	 maxOctave = i;
			             }
			             firstStep = false;
			         }
        		 }
        		 else
        		 {
			      		 // With no octave levels the range falls back to 0..1.
			      		 minVal = 0;
			      		 maxVal = 1;
			      		 maxOctave = 0;
        		 }
        	 }
        	 else
	         {
	        	 // The held maxima must exist with at least one entry here, which setOctaveValues
	        	 // provides once it has run after any clear.
	        	 if(octaveValues.size() > 0)
	        	 {
	        		 // A value that low would not fit the int range, so it is not taken as the
	        		 // minimum.
	        		 if(octaveHoldValues.get(0).doubleValue() > -Integer.MAX_VALUE)
	        		 {
	        			 minVal = (int) (octaveHoldValues.get(0).doubleValue());
	        		 }
	        		 maxVal = (int) (octaveHoldValues.get(0).doubleValue());
	        		 maxOctave = 0;
	        		 
	        		 octaveValuesDraw = new ArrayList<Double>();
	        		 for(int i = 0; i < octaveHoldValues.size(); i++)
	        		 {
	        			 val = octaveHoldValues.get(i).doubleValue();
	        			 octaveValuesDraw.add(val); 
	        			 if( val < minVal)
	        			 {
	        				 minVal = (int)val;
	        			 }
	        			 if( val > maxVal)
	        			 {
	        				 maxVal = (int)val;
	        				 maxOctave = i;
	        			 }
	        		 }
	        	 }
	        	 else
	        	 {
	        		 minVal = 0;
		      		 maxVal = 1;
		      		 maxOctave = 0;
	        	 }	          
	         }
        }         
	     //переопределение границ вручную
	     if(amplFrom != OptionsContainer.AUTO_AMPL) 
	     {
	         // A manual minimum replaces the data minimum.
	         minVal = amplFrom;
	     }

	     if(amplTo != OptionsContainer.AUTO_AMPL) 
	     {
	         maxVal = amplTo;
	     }
	     else
	     {
	    	 // Only an automatic maximum is lifted above a higher minimum. Example: min 95 and max
	    	 // 90 become 95 and 96.
	    	 if (maxVal < minVal) 
	    	 {
	             maxVal = minVal + 1;
	         }
	     }
	     // A zero-width range would make scaleY zero and the dB scaling divide by zero, so it is
	     // widened by one.
	     if (maxVal == minVal)
	     {
	          maxVal = minVal + 1;
	     }		     
	     
	     //подготавливаем отрисовку
	     calculateParams(1f, 1f); 
	     // The calculateParams(1f, 1f) call above refreshes fromHz, toHz, lowPoint and toPoint for
	     // the next pass; its scales are replaced in onDraw. mainLock is already held through
	     // incomeVals, and Java monitors are reentrant, so entering it again does not deadlock.
	     synchronized (mainLock) 
	     {
	    	 this.currentUnphaseAmps = inAmps;
			 	
	    	 this.curScaleType = curScaleType;
	    	 firstHz = fromHz;
			 lastHz = toHz;					 
		 }	     
	 }
	
	/**
	 * Converts an amplitude ratio to decibels; 10 gives 20 dB.
	 */
	private double fromValToDb(double val) 
	{
		return 20 * Math.log10(val);
	} 
	
	 public int getToHz() 
	 {
		 return toHz;
	 }

	 public int getFromHz() 
	 {
		 return fromHz;
	 }
	 
	 public int getGroupStep() 
	 {
		 return groupStep;
	 }
	 /**
	  * With drawVals null paintGraph draws no bars until processScaleHz allocates it again at the
	  * next buffer's length; with octaveHoldValues null the next setOctaveValues starts a fresh
	  * hold list.
	  */
	 public void clear()
	 {
		 synchronized (mainLock) 
	     {
			 this.currentUnphaseAmps = new double[RealTimeAnalyzForm.FOURIE_CHUNK];
			 this.drawVals = null;
			 this.octaveHoldValues = null;
	     }     
	     invalidateHandler.sendEmptyMessage(0);
	 }
	 
	 /**
	  * The toHz set here lasts only until the next calculateParams, which takes it from freqTo or
	  * the options again.
	  */
	 public void setModeType(Device.ModeType newModeType) 
	 {
		 modeType = newModeType;
		 initModeDefaults();
	 }
		
		//параметры отображения по умолчанию
	private void initModeDefaults() 
	{			
		// SPL and BASSRIDE narrow to 120 Hz with group step 1, RTA widens to 22050 Hz with step
		// 200; other modes, or a toHz already at the target, keep the current values.
		if ((modeType == Device.ModeType.SPL) || (modeType == Device.ModeType.BASSRIDE))
		{
			if (toHz != 120) 
			{
				toHz = 120;
				lastHz = 122;
				groupStep = 1;				
			}			
		} 
		else
		if (modeType == Device.ModeType.RTA) 
		{
			if (toHz != 22050) 
			{
				toHz = 22050;
				lastHz = 22050;
				groupStep = 200;
			}
		}        	
	}	
	
	/**
	 * Draws one column per run of bins; a column closes when the next bin's x is more than
	 * MIN_COLUMN_WIDTH past the column start.
	 */
	private void paintGraph(Canvas canvas, float w, float h) 
	{
		if ((this.drawVals != null) && this.drawVals.length > 0) 
		{
		    int yc = Integer.MIN_VALUE;
		    boolean firstStep = true;
		    float x, y;
		    float oldY = 0;   //последний замеренный уровень
         
		    float oldX = 0;
		    maxPoint = lowPoint;
		    
		    for (int i = 0; i <= toPoint - lowPoint; i++) 
		    {
		    	// Bin frequencies are counted from fromHz in freqStep steps, matching
		    	// drawVals[lowPoint + i].
		    	float hz = freqStep * i + fromHz;
		    	boolean isMax = false;
		    	// A bin is the peak when the reported frequency lies in [hz, hz + freqStep).
		    	if ((m_MaxFreq != null) && ((float)m_MaxFreq.maxFrequency >= hz) && ((float)m_MaxFreq.maxFrequency < hz + freqStep))
		    	{
		    		isMax = true;
		    	}
		        x = fromFreqToPixel(hz);
		        y = fromValToPixel(this.drawVals[lowPoint + i], h);
		        // Levels above the top of the view are clamped to its top edge.
		        if (y < 0) 
		        {
		                y = 0;
		        }		 
		        if (firstStep) 
		        {
		        	oldX = x;
		        	oldY = y;
		        	firstStep = false;
		        } 
		        else 
		        {
		        	// yc keeps the largest y, that is the lowest top on screen, among the merged
		        	// bins.
		        	yc = (int) Math.max(oldY, yc);
		        	// Example: with 10 Hz bins at 23.83 Hz per pixel each bin advances about 0.42
		        	// pixel, and since x is truncated to whole pixels a column needs a 2-pixel
		        	// gap, about five bins.
		        	if (x - oldX > MIN_COLUMN_WIDTH) 
		 			{
		        		//переназначаем градиент закраски чтоб контрастно выделить пик
		        		if (isMax)
		        		{
		        			shader = new LinearGradient(oldX, oldY, x, h - PAD_BOT, 0xffCE1010, 0xff930808, Shader.TileMode.CLAMP);		        			
		        		}
		        		else
		        		{
		        			shader = new LinearGradient(oldX, oldY, x, h - PAD_BOT, 0xff73BA00, 0xff008200, Shader.TileMode.CLAMP);
		        		}		        		
		        		grapthPaint.setShader(shader);
		                // A column at or below the baseline is drawn as a one-pixel strip so the
		                // bin still shows.
		                if (yc < h - PAD_BOT) 
		                {
		                	canvas.drawRect(new RectF(oldX, yc, x, h - PAD_BOT), grapthPaint);
		                	canvas.drawRect(new RectF(oldX, yc, x, h - PAD_BOT), grapthOuterPaint)	;                 
		                } 
		                else 
		                {
		                    canvas.drawRect(new RectF(oldX, h - PAD_BOT - 1, x, h - PAD_BOT), grapthPaint);
		                    canvas.drawRect(new RectF(oldX, h - PAD_BOT - 1, x, h - PAD_BOT), grapthOuterPaint);
		                }		                
		                oldX = x;
		                oldY = y;
		                yc = Integer.MIN_VALUE;
		 			}		                
		         }
		     }
		  }
	  }

	
	/**
	 * Draws one bar per octave level after the first: bar k spans from the centre of slot k-1 to
	 * the centre of slot k, so level 0 has no bar and maxOctave 0 leaves all bars green. Example:
	 * width 1000 and ten levels give 92.5-pixel slots, and the bar for level 1 runs from x 101.25
	 * to 193.75.
	 */
	private void paintOctaveGraph(Canvas canvas, float w, float h) 
	{		
		if( (octaves == null) || (octaveValues == null) ) return;	
		if( (octaveValuesDraw != null) && (octaveValuesDraw.size() > 0) )
		{
		    float x0 = 0;  
		    float x1 = 0;
		    float y0 = 0;   //последний замеренный уровень
		    
		    // scaleY is positive once onDraw has computed it for a range with maxVal above minVal
		    // and a view taller than the paddings.
		    if (scaleY > 0 && (octaveValues.size() > 0) )
		    {
		    	double step = (w - PAD_RIGHT - PAD_LEFT) / octaveValues.size();
                       
			    for(int i = 0; i < octaveValuesDraw.size() - 1; i++)
			    {	
			    	x0 = (float) ((float) (i * step + PAD_LEFT) + (step / 2));
			    	x1 = (float) ((float) ((i + 1) * step + PAD_LEFT) + (step / 2));	
			    	y0 =  fromValToPixel(octaveValuesDraw.get(i+1).doubleValue(), h);
			    	
			    	// Bar tops are clamped between the view top and the baseline.
			    	if(y0 < 0) 
			        {
			        	y0 = 0;
			        }
			    	if(y0 > h - PAD_BOT)
			    	{
			    		y0 = h - PAD_BOT;
			    	}
			    	
			    	if(i + 1 == maxOctave)
			    	{
			    		shader = new LinearGradient(x0, y0, x1, h - PAD_BOT, 0xffCE1010, 0xff930808, Shader.TileMode.CLAMP);
			    	}
			    	else
			    	{
			    		shader = new LinearGradient(x0, y0, x1, h - PAD_BOT, 0xff73BA00, 0xff008200, Shader.TileMode.CLAMP);
			    	}
			    	
			    	grapthPaint.setShader(shader);
			    	canvas.drawRect(new RectF(x0, y0, x1, h - PAD_BOT), grapthPaint);
                	canvas.drawRect(new RectF(x0, y0, x1, h - PAD_BOT), grapthOuterPaint);                 
                }
		    }		    
		}				
	}
	
	/**
	 * Stores the current octave levels by reference and folds them into the hold list, which is
	 * rebuilt when missing or when the octave count changes.
	 */
	public void setOctaveValues(ArrayList<Double> octaveValues)
	{
		this.octaveValues = octaveValues;
		
		if(octaveHoldValues == null)
		{
			octaveHoldValues = new ArrayList<Double>();
		}
		else
		{
			if(octaveHoldValues.size() != octaveValues.size())
			{
				octaveHoldValues = new ArrayList<Double>();
			}
		}
        for(int i = 0; i < octaveValues.size(); i++)
        {        		
        	// New hold entries start at 0.0, so levels below zero never raise them. Example: hold
        	// 0, 80 with new levels -5, 90 becomes 0, 90.
        	if(octaveHoldValues.size() <= i)
        	{
    			octaveHoldValues.add(0.0);
    		}        	
        	if(octaveHoldValues.get(i) < octaveValues.get(i))
        	{
        		octaveHoldValues.set(i, octaveValues.get(i));
        	}
        }
	}
    
	/**
	 * Bound to the main looper, so invalidate runs on the UI thread whatever thread sends the
	 * message.
	 */
	private Handler invalidateHandler = new Handler(Looper.getMainLooper()) 
	{	    
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			invalidate();
		}
	};

	// округление шага сетки вверх до ближайшего значения ряда 2-5-10
	private int roundGrad(float f) 
	{
		// Returns the smallest of 2, 5, 10, ..., 2000 at least as large as the truncated value,
		// with anything above 2000 capped at 5000 and anything under 2 treated as 2. Examples:
		// 35.1 gives 50, 100 gives 100, 1906 gives 2000.
		if ((int) f < 2) 
		{
			f = 2;
		}
		if ((int) f > 2000) 
		{
			return 5000;
		} 
		else if ((int) f > 1000) 
		{
			return 2000;
		} 
		else if ((int) f > 500) 
		{
			return 1000;
		} 
		else if ((int) f > 200) 
		{
			return 500;
		} 
		else if ((int) f > 100) 
		{
			return 200;
		}
		else if ((int) f > 50) 
		{
			return 100;
		} 
		else if ((int) f > 20) 
		{
			return 50;
		} 
		else if ((int) f > 10) 
		{
			return 20;
		} 
		else if ((int) f > 5) 
		{
			return 10;
		} 
		else if ((int) f > 2) 
		{
			return 5;
		}
		return 2;
	}   
}
