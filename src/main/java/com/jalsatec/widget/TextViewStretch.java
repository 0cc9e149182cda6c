/*
 * Sizes the text from the view's height, and when that is too wide for the padded width, shrinks
 * it and squeezes it horizontally. It refits on every text change and every size change. 3.6f
 * appears both as a divisor of the height and as a multiplier of measured widths.
 */
package com.jalsatec.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewStretch extends TextView{
    public TextViewStretch(Context context) {
        super(context);
    }

    public TextViewStretch(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TextViewStretch(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    private void refitText(float textWidth, float textHeight) {
    	// A zero size skips the refit, for example when text is set before layout and getWidth
    	// returns 0.
    	if (textWidth > 0 && textHeight > 0) 
    	{
	        float availableWidth = textWidth - getPaddingLeft() - getPaddingRight();
	        
	        // The horizontal scale is reset before the paint is copied, so measurements ignore an
	        // earlier squeeze, and text that now fits is no longer squeezed.
	        setTextScaleX(1);	    			        
	        Paint textPaint = new Paint(getPaint());
	    	// Example: a height of 72 gives floor(72 / 3.6) = 20.
	    	float newTextSize = (float) Math.floor(textHeight / 3.6f);  
	        textPaint.setTextSize(newTextSize);

        	float textRealWidth = textPaint.measureText((String) this.getText()) * 3.6f; 
	        if (textRealWidth > availableWidth) {
	        	// Continuing the example with an available width of 100 and a width of 144
	        	// measured at size 20: floor(72 * 100 / 144) = 50. The text size set is then
	        	// floor(50 / 3.6) = 13.
	        	newTextSize = (float) Math.floor((textHeight * availableWidth) / textRealWidth);  
	            setTextSize((float) Math.floor(newTextSize / 3.6f));
	            textPaint.setTextSize((float) Math.floor(newTextSize / 3.6f));	            
	            
	            textRealWidth = textPaint.measureText((String) this.getText()) * 3.6f;
	        	
		        float textAvailableWidth =  availableWidth - newTextSize / 4f;
	        	// The text is remeasured at the smaller size. The scale is then (available width
	        	// minus a quarter of the step-one size) divided by that width, which is (100 -
	        	// 12.5) / width in the example.
	        	float scX = textAvailableWidth / textRealWidth;
	        		        		         	
	        	setTextScaleX(scX);
	        } else {        
	            setTextSize(newTextSize);
	        }
    	} 	
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        refitText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        refitText(w, h);
    }
}
