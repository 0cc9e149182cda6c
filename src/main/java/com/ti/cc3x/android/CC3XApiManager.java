/*
 * Listens for smart-config events and prints any exception that comes with one. Every event case
 * then reaches a break without doing anything else.
 */
package com.ti.cc3x.android;

import com.integrity_project.smartconfiglib.FirstTimeConfigListener;

public class CC3XApiManager implements FirstTimeConfigListener
{
	@Override
	public void onFirstTimeConfigEvent(FtcEvent event, Exception e)
	{
		// Success and timeout events come with no exception.
		if (e != null)
			e.printStackTrace();
		switch (event)
		{
		case FTC_ERROR:
			break;
		case FTC_SUCCESS:
			break;
		case FTC_TIMEOUT:
			break;
		default:
			break;
		
		}
		
		
	}
	
	
	
	

}
