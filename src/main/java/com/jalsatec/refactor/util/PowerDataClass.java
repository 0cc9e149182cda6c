/*
 * Holds one channel's latest readings and its centred voltage and current samples, filled by
 * PowerCalculator and passed to the view listener.
 */
package com.jalsatec.refactor.util;

import java.util.LinkedList;

public class PowerDataClass
{
	public double Volt;
	public double Amp;
	public double Watt;
	public double VoltAmp;
	public double Freq;
	public double Thd;
	public LinkedList<Integer> vData;
	public LinkedList<Integer> aData;
	
	public PowerDataClass()
	{
		vData = new LinkedList<Integer>();
		aData = new LinkedList<Integer>();
	}
}
