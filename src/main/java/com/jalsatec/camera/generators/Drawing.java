/*
 * Draws a score panel along the bottom of a photo bitmap: a background strip, a logo with a site
 * label at the right, and text laid out in three equal columns. drawTablo copies the source into a
 * new bitmap of the same size and config and picks a scale factor for narrow images. It then hands
 * the copy to drawTabloIntoBitmap, which scales the canvas by that factor and draws in unscaled
 * units. Text comes from the Bundle keys "mode", "maxHz", "time", "current" and "maxdB"; the value
 * fields are drawn only when isPhoto is true, and drawTablo always passes true.
 */
package com.jalsatec.camera.generators;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;

import com.jalsatec.Constants;
import com.jalsatec.R;

public class Drawing {
	/**
	 * W and H are the bitmap size divided by k, and canvas.scale(k, k) maps them back, so the
	 * layout always spans W logical units; with k = 0.5 a 540x960 bitmap gives W=1080, H=1920, and
	 * x=1080 lands on pixel 540. "mode" must be present, since its length and prefix are read
	 * below.
	 */
	public static void drawTabloIntoBitmap(Context ctx, Bundle params, Bitmap result, Boolean isPhoto, int TABLO_HEIGHT, float k){
		//blackboard score. drawing on taken photo
		int W=(int)(result.getWidth()/k);
		int H=(int)((float)result.getHeight()/k);
		int tabloWidth = W;
		int tabloHeight = TABLO_HEIGHT;
		
		Canvas canvas = null;

		canvas = new Canvas(result);
		canvas.scale(k, k);
		
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		//background
		paint.setColor(ctx.getResources().getColor(R.color.TABLO_BG_COLOR));
		// The panel covers the bottom TABLO_HEIGHT logical units, from H-tabloHeight down to H.
		canvas.drawRect(0, H-tabloHeight, tabloWidth, H, paint);

		if(true){
			int padding = 4;	
			//draw logo picture with website label
			int unitWidth = tabloWidth / 3;
			Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
			//load drawable bitmap
			Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.login_transparent); 
			int bmIconHeight = 60;
			// Width keeps the drawable's aspect ratio at 60 units high; a 200x100 drawable gives
			// 120.
			int bmIconW = (int)((double)bmIconHeight * ((double) bm.getWidth()/(double) bm.getHeight()));
			Rect src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
			//draw at the right edge of the tablo
			int LOGoffset = 10; 
			// The icon's right edge sits padding plus LOGoffset, 14 units, in from the panel's
			// right edge.
			Rect bmIconRect = new Rect (tabloWidth - padding - bmIconW - LOGoffset, H-tabloHeight + padding, 
							tabloWidth - padding - LOGoffset, H-tabloHeight + padding + bmIconHeight);
			//logo icon
			canvas.drawBitmap(bm, src, bmIconRect, pnt);
			//label
			Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			labelPaint.setStyle(Paint.Style.FILL);
			labelPaint.setColor(Color.BLACK);
			labelPaint.setTextSize(26.0f);
			Rect textBounds = new Rect();
			labelPaint.getTextBounds("www.company-site.example", 0, "www.company-site.example".length(), textBounds );
			// Centres the label under the icon with its baseline 30 units below the icon; text
			// wider than the icon starts left of it.
			canvas.drawText("www.company-site.example", (tabloWidth - padding - bmIconW - LOGoffset) + (int)((double)(bmIconW-textBounds.width())/2.0), H-tabloHeight+padding + bmIconHeight+30, labelPaint);
		}
				
		//each unit data
		String mode = params.getString("mode");
		String tmp; 
		Paint pnt = null;
		Rect textBounds = null;
		
		//Drawing MODE label
		tmp = params.getString("mode");
		pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setStyle(Paint.Style.FILL);
		pnt.setColor(Color.BLACK);
		pnt.setTextSize(30.0f);
		textBounds = new Rect();
		pnt.getTextBounds(tmp, 0, tmp.length(), textBounds );
		canvas.drawText(tmp, 10.0f+4, H-tabloHeight+40 + 20, pnt); 
		
		//draw label. Ampers and Hz. Label position
		tmp = (mode.startsWith("PWR") ? "Ampere" : "frequency");
		pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setStyle(Paint.Style.FILL);
		pnt.setColor(Color.BLACK);
		pnt.setTextSize(30.0f);
		pnt.setTextAlign(Paint.Align.LEFT);
		textBounds = new Rect();
		pnt.getTextBounds(tmp, 0, tmp.length(), textBounds );
		// Centres text in column 0 as (W/3 - width)/2; with W=1080 and a width of 100 this gives
		// x=130.
		canvas.drawText(tmp, (float)((double)(tabloWidth/3.0f-textBounds.width())/2.0), H - 16, pnt);

		//draw label. Ampers and Hz - VALUE
		if(isPhoto){
			tmp = params.getString("maxHz");
			pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
			pnt.setStyle(Paint.Style.FILL);
			pnt.setColor(Color.BLACK);
			pnt.setTextSize(60.0f);
			pnt.setTextAlign(Paint.Align.LEFT);
			textBounds = new Rect();
			pnt.getTextBounds(tmp, 0, tmp.length(), textBounds );
			canvas.drawText(tmp, (float)((double)(tabloWidth/3.0f-textBounds.width())/2.0), H - 60, pnt);
		}
		
		//draw label. TIME measurement
		if(isPhoto){
			tmp = params.getString("time");
			int fontSize = 46;
			//shrink font until text fits one unit width
			while(true){
				pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
				pnt.setStyle(Paint.Style.FILL);
				pnt.setColor(Color.BLACK);
				pnt.setTextSize(fontSize);
				pnt.setTextAlign(Paint.Align.LEFT);
				textBounds = new Rect();
				pnt.getTextBounds(tmp, 0, tmp.length(), textBounds );
				if((tabloWidth/3.0f)>textBounds.width())break; 
				if(fontSize==6)break;
				fontSize--;
			}
			// Adding W/3 places the time in the middle column.
			canvas.drawText(tmp, (float)((double)(tabloWidth/3.0f-textBounds.width())/2.0)+(float)(tabloWidth/3.0f), H - 60, pnt);
		}	
		
		//draw label. Volt
		tmp = (mode.startsWith("PWR") ? "Volt" : "realtime score");
		pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
		pnt.setStyle(Paint.Style.FILL);
		pnt.setColor(Color.BLACK);
		pnt.setTextSize(30.0f);
		pnt.setTextAlign(Paint.Align.LEFT);
		textBounds = new Rect();
		pnt.getTextBounds(tmp, 0, tmp.length(), textBounds );
		// Adding 2W/3 places this label in the right column.
		canvas.drawText(tmp, (float)((double)(tabloWidth/3.0f-textBounds.width())/2.0) + 2f*(tabloWidth/3.0f)  , H - 16, pnt); 
		
		//draw label. VOLT VALUE
		if(isPhoto){
			tmp = params.getString("current");
			pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
			pnt.setStyle(Paint.Style.FILL);
			pnt.setColor(Color.BLACK);		
			pnt.setTextSize(60.0f);
			pnt.setTextAlign(Paint.Align.LEFT);
			textBounds = new Rect();
			pnt.getTextBounds(tmp, 0, tmp.length(), textBounds );
			canvas.drawText(tmp, (float)((double)(tabloWidth/3.0f-textBounds.width())/2.0)+2f*(tabloWidth/3.0f), H - 60, pnt);
		}	
		
		//draw label. DB VALUE
		if(isPhoto){
			tmp = params.getString("maxdB");
			pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
			pnt.setStyle(Paint.Style.FILL);
			pnt.setColor(ctx.getResources().getColor(R.color.TOP_DB_COLOR));	
			pnt.setTextSize(70.0f);
			pnt.setTextAlign(Paint.Align.LEFT);
			textBounds = new Rect();
			pnt.getTextBounds(tmp, 0, tmp.length(), textBounds );
			// The maxdB value sits in the middle column on the same baseline as the mode label,
			// H-tabloHeight+60.
			canvas.drawText(tmp, (float)((double)(tabloWidth/3.0f-textBounds.width())/2.0) + 1f*(tabloWidth/3.0f), H-tabloHeight+40+20, pnt);
		}
		
		//draw label. POINTS label
		{
			pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
			pnt.setStyle(Paint.Style.FILL);
			pnt.setColor(ctx.getResources().getColor(R.color.TOP_DB_COLOR));
			pnt.setTextSize(50.0f);
			pnt.setTextAlign(Paint.Align.LEFT);
			textBounds = new Rect();
			pnt.getTextBounds("total score", 0, "total score".length(), textBounds );
			// This label is drawn whether or not isPhoto is set.
			canvas.drawText("total score", (float)((double)(tabloWidth/3.0f-textBounds.width())/2.0) + 1f*(tabloWidth/3.0f), H-tabloHeight+110, pnt);
		}
		
		
	}
	
	//copy the bitmap and draw the tablo over the copy
	public static Bitmap drawTablo(Context ctx, Bundle params, Bitmap result){
		Canvas canvas = null;
		Bitmap bitmapOrig = result;
		int oW = bitmapOrig.getWidth();
		int oH = bitmapOrig.getHeight();
		int dW = oW;
		int dH = oH;
		float k = 1f;
		// k drops below 1 only for images narrower than MIN_TABLO_WIDTH, so the layout shrinks to
		// fit; wider images keep k = 1 and the layout is not enlarged.
		if(oW<Constants.MIN_TABLO_WIDTH)k = (float)oW/Constants.MIN_TABLO_WIDTH;
		//Canvas
		result = Bitmap.createBitmap(dW, dH, bitmapOrig.getConfig());
		canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Equal source and destination rectangles make this a 1:1 copy.
		canvas.drawBitmap(bitmapOrig, new Rect(0, 0, oW, oH), new Rect(0, 0, dW, dH), paint);		
		drawTabloIntoBitmap(ctx, params, result, true, Constants.TABLO_HEIGHT, k);
		return result;
		
	}
}
