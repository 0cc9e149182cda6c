package com.jalsatec.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

public class NumbersView extends View {
	/**
	 * Always holds at least one line: each constructor adds "" and trimming never removes the last
	 * one. This lets removeLast in incomeVals work.
	 */
	private final LinkedList<String> vals = new LinkedList<String>();
	private int countInRow = 0;
	
	public NumbersView(Context context) {
		super(context);
		
		vals.add("");
		
	}

	public NumbersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		vals.add("");
	}

	public NumbersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		vals.add("");
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        // set paint options
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setTextSize(12);
        paint.setStyle(Style.FILL);
        
        synchronized (vals) {
            // The first baseline at 14 and the 14 px step match the height / 14 line capacity used
            // in incomeVals.
            int offset = 14;

        	for (String val : vals) {
        		canvas.drawText(val, 3, offset, paint);
        		offset += 14;
            }
		}
	}
	
	
	
	public void incomeVals(LinkedList<Integer> vals){
		synchronized (this.vals) {
			for(Integer val : vals){
				// Shifts the value by 32768 and keeps 16 bits: 0 becomes "8000", -32768 becomes
				// "0", and 32767 becomes "ffff".
				String newVal = Integer.toHexString((32768 + val) & 0xffff);
							
				// Drops the oldest line once the view is full, but never the only line, which
				// removeLast needs even when the height is below 14.
				if(this.vals.size() > 1 && this.vals.size() >= this.getHeight() / 14){
					this.vals.removeFirst();
					countInRow = 0;					
				}
							
				// The first line starts as "", so it gets leading spaces and four values. Later
				// lines start with one value and take four more. Trimming resets the count, so the
				// last line can grow past five.
				if(countInRow < 4) {
					
					this.vals.add(this.vals.removeLast()+"  "+newVal);
					countInRow++;
				}
				else{
					this.vals.add(newVal);
					countInRow = 0;		
				}
			}
		}
		
		invalidateHandler.sendEmptyMessage(0);
	}
	
	/**
	 * The Handler is created with the view, so invalidate runs on the thread that built the view,
	 * not on the caller's thread.
	 */
	private Handler invalidateHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			NumbersView.this.invalidate();
			
		}
	};
	

}
