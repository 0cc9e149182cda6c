/*
 * Keeps the low spinner's number below the high spinner's number by moving low back to its first
 * item when the two clash.
 */
package com.jalsatec.util;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;

public class LowHighSpinnerController implements  OnItemSelectedListener {
	private Spinner low;
	private Spinner high;
	
	public LowHighSpinnerController(Spinner low, Spinner high){
		this.low = low;
		this.high = high;
		
		// Only the low spinner gets this listener, so the else branch runs only if it is also
		// registered on high.
		this.low.setOnItemSelectedListener(this);
	}

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	try{
    	if(parent.equals(low)){
    		// Example: low picks "500" while high shows "200", so low jumps to index 0. Items that
    		// are not numbers throw NumberFormatException, which is ignored, so no reset happens.
    		if(Integer.parseInt((String)low.getAdapter().getItem(pos)) >= Integer.parseInt((String)high.getSelectedItem())) low.setSelection(0);
    		
    	}else{
	    	if(Integer.parseInt((String)low.getSelectedItem()) >= Integer.parseInt((String)high.getAdapter().getItem(pos))) low.setSelection(0);   		
    	}
    	}catch(NumberFormatException e){
    		
    	}
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }	

}
