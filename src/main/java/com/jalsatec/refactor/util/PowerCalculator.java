/*
 * Turns a stream of raw byte frames from two channels, numbered 1 and 2 by callers, into voltage,
 * current, power, THD and frequency readings. AddChannelData queues bytes per channel, and a
 * per-channel worker thread hands 16384-byte blocks to calculateWA, which decodes 4-byte frames
 * into sliding 16384-sample voltage and current windows. Each time a window is full,
 * ProccessPowerCalc optionally filters it, derives DC or RMS values and, for AC power, THD and
 * frequency. It then applies the hold rules and passes that channel's PowerDataClass to the
 * device's view listener. The flags set by the public setters are read on the worker threads
 * during this processing.
 */
package com.jalsatec.refactor.util;

import android.os.Environment;
import android.util.Log;

import com.jalsatec.processing.FFTCalc;
import com.jalsatec.refactor.device.devices.Device;
import com.jalsatec.refactor.model.OptionsContainer;
import com.jalsatec.refactor.widget.RealTimeAnalyzForm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class PowerCalculator
{
	static final String TAG = "Power Calculator";
	/**
	 * Number of taps in the low-pass filter built by InitFvch; noise reduction shortens each
	 * filtered window by this many samples.
	 */
	static final int FVCHN=128;
	/**
	 * Offset that turns the decoded 0..65532 sample range into a signed value centred on zero.
	 */
	static final int ZERRO_VAL = 32768;
	private Device m_dev;

	/**
	 * Result of GetMaxFreq: the largest magnitude found, its frequency and its bin index.
	 */
	public class MaxDbFreq
	{
		public double maxLevel; 
		public double maxFreq;
		public int maxFreqInd;
	}
	int savePop = 0;
	/**
	 * Per-channel sliding windows of 16384 decoded voltage and current samples; rawDataPos holds
	 * the next write index for each.
	 */
	int[][] vAccum=null, aAccum=null;
	Boolean m_powerHoldMax=false, m_initV=false, m_changeDB=false, m_isHold=false;
	boolean m_noise_red=false;
	OptionsContainer.PowerModeValue m_pwr_mode = OptionsContainer.PowerModeValue.MODE_DC;
	double[] Himp;
	FFTCalc fftCalc = null;
	/**
	 * One result object per channel, reused for every calculation.
	 */
	PowerDataClass[] m_pd_array;
	Thread[] procThrd;
	int[] rawDataPos;
	LinkedList <Byte>[] incomBufs;
	private boolean m_thrd_work;
	
	/**
	 * Builds the filter taps before any data can be processed and sizes all per-channel state for
	 * exactly two channels.
	 */
	public PowerCalculator()
	{
		InitFvch();
		fftCalc = new FFTCalc(16384);
		
		vAccum = new int[2][16384];
		aAccum = new int[2][16384];
		rawDataPos = new int[2];
		
		m_pd_array = new PowerDataClass[2];
		procThrd = new Thread[2];
		incomBufs = new LinkedList [2];

		for(int i=0; i<m_pd_array.length; i++)
		{
			m_pd_array[i] = new PowerDataClass();
			rawDataPos[i] = 0;
			incomBufs[i] = new LinkedList<Byte>();
		}
		m_thrd_work = true;
	}
	/**
	 * Channel is 1-based, and only 1 and 2 fit the two-element arrays. The device is kept in a
	 * field, so the worker uses the most recent one passed.
	 */
	public void AddChannelData(final byte[] buffer, final int countRead, final int channel, final Device dev)
	{
		final int ch = channel - 1;
		m_dev = dev;
		// One worker thread per channel is started on first data and runs until m_thrd_work is
		// cleared. It pulls exactly 16384 bytes (4096 frames) at a time. The LinkedList is filled
		// by the caller and drained by the worker, each holding the list's lock.
		if (procThrd[ch] == null)
		{
			procThrd[ch] = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					byte[] buffer = new byte[16384];
					while(m_thrd_work)
					{
						try 
						{
							if (incomBufs[ch].size() >= buffer.length)
							{
								synchronized (incomBufs[ch])
								{
									for(int h = 0; h < buffer.length; h++)
										buffer[h] = incomBufs[ch].removeFirst();
								}
								calculateWA(buffer, m_dev, ch+1);
							}
							// Polls every millisecond while less than a full block is queued.
							Thread.sleep(1);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}
				}
			});
			procThrd[ch].setPriority(Thread.MAX_PRIORITY);
			procThrd[ch].start();
		}
		// Enqueues under the same lock the worker drains with, so a block is never taken while
		// bytes are still being added.
		synchronized (incomBufs[ch])
		{
			for(int i=0; i < countRead; i++)
				incomBufs[ch].add(buffer[i]);
		}
	}

	/**
	 * Scans bins from index 1, keeping only those whose frequency i*freqStep lies in 10..15000 Hz,
	 * and returns the first bin with the highest magnitude. With freqStep 1 and a peak at bin 50,
	 * maxFreq is 50. If no bin is in range, maxFreq and maxFreqInd are 0 and maxLevel stays
	 * negative infinity.
	 */
	private MaxDbFreq GetMaxFreq(double[] fftMags, float freqStep)
	{
		MaxDbFreq ret = new MaxDbFreq();
		
	    double freq;
	    int nxtpos = 0;
	    double curAbsVal, curmax = Double.NEGATIVE_INFINITY;

	    for (int i = 1; i < fftMags.length; i++) 
	    {
	        freq = i * freqStep;
	        if(freq >= 10 && freq <= 15000)
	        {
	        	curAbsVal = fftMags[i];
	        	if(curAbsVal > curmax)
	        	{
	        		nxtpos = i;
	        		curmax = curAbsVal;
	        	}
	        }
	    }
	    ret.maxFreq = nxtpos * freqStep;
	    ret.maxFreqInd = nxtpos;
	    ret.maxLevel = curmax;
	    return ret;
	}
	/**
	 * Estimates THD in percent from dB levels. It applies a Hamming window, runs an FFT and
	 * converts bins to 20*log10 magnitude. The fundamental is the lower-half bin with the largest
	 * three-bin RMS of dB values, and harmonics 2 to 11 are each added as the power ratio
	 * 10^((h-f)/10). A single harmonic 20 dB below the fundamental gives 10^-2, so sqrt*100 is 10
	 * percent.
	 */
	private double CalcThdWin(double []arr, Device dev)
	{
		int FFT_SIZE = arr.length;
		double magnitude, sumMagnitude3 = 0, winCoef;

		double[] re= new double[FFT_SIZE];
		double[] im= new double[FFT_SIZE];
		
		for(int i=0, ind=-1; i < FFT_SIZE; i++)
		{
			ind++;
			if(ind>=FFT_SIZE)break;
			winCoef = RealTimeAnalyzForm.HammingOnce(ind, FFT_SIZE);
			re[ind] = arr[i] * winCoef;
	   		im[ind] = 0;
		}
		 
		fftCalc.fft(re, im);
		
		// Bin spacing assumes 30000 samples per second, about 1.83 Hz for 16384 samples.
		double freqStep = 30000./FFT_SIZE;
		double freq_i = 0, freq = 0;

		// calculate mags
		for(int i=0; i<re.length; i++)
		{
			magnitude = Math.sqrt(Math.pow(re[i], 2) + Math.pow(im[i], 2));
			// Zero-magnitude bins keep their FFT value of 0 instead of taking the log of zero.
			if(magnitude > 0)
				re[i] = 20 * Math.log10(magnitude);
		}

		// find the strongest bin, averaged with its neighbours
		int ridx;
		for(int i=0; i<re.length/2; i++)
		{
			sumMagnitude3 = 0;
			ridx=0;
			
			for(int k=i-1; k<=i+1; k++)
			{
				if(k>=0 && k<re.length/2)
				{
					sumMagnitude3 += Math.pow(re[k],2);
					ridx++;
				}
			}
			if(ridx>0)
				sumMagnitude3 = Math.sqrt(sumMagnitude3 / ridx);
		
			
			if(sumMagnitude3 > freq_i)
			{
				freq_i = sumMagnitude3;
				freq = i * freqStep;
			}
		}
		
		// freq_i - maximum amplitude
		double harms = 0;
		for(int i=2; i<12; i++)
		{
			sumMagnitude3 = 0;
			// i*freq/freqStep is i times the fundamental's bin index; a harmonic at or past the
			// device block size stops the loop.
			ridx = Math.toIntExact(Math.round(i*freq / freqStep));
			
			if(ridx>=dev.getBlockSize()) break;
			
			int v=0;
			for(int l=ridx-1; l<=ridx+1;l++)
			{
				if(l>=0 && l<re.length/2)
				{
					sumMagnitude3 += Math.pow(re[l], 2);
					v++;
				}

			}
			if(v>0)
				sumMagnitude3 =Math.sqrt(sumMagnitude3 / v);
			harms += Math.pow(10, (sumMagnitude3-freq_i)/10);
		}
		
		return Math.sqrt(harms)*100;
	}
	/**
	 * Linear-magnitude THD: the fundamental comes from GetMaxFreq, and the root of the squared
	 * magnitudes at harmonics 2..11 below half the work rate is taken relative to it, capped at
	 * 100 percent. Returns 0 when no fundamental is found.
	 */
	private double CalcThd(LinkedList<Integer> arr, Device dev)
	{
		int FFT_SIZE = dev.getBlockSize();
		double magnitude, winCoef;

		double[] re= new double[FFT_SIZE];
		double[] im= new double[dev.getBlockSize()];
		double[] fftData = new double[dev.getBlockSize()];
		
		Iterator<Integer> it = arr.iterator();
		int ind=-1;
		while(it.hasNext())	
		{
			int data = it.next();
			
			ind++;
			if(ind>=FFT_SIZE)break;
			winCoef = RealTimeAnalyzForm.HammingOnce(ind, arr.size());
			re[ind] = data * winCoef;
	   		im[ind] = 0;
		}
		 
		fftCalc.fft(re, im);
		
		// calculate mags
		for(int i=0, k=0; k<re.length; i++, k++)
		{
			magnitude = Math.sqrt(re[k]*re[k] + im[k]*im[k]);
			fftData[i] = magnitude;
		}

		MaxDbFreq max = GetMaxFreq(fftData, dev.getFreqStep());
		
		double F2 = max.maxFreq * 2;
	    double harms = 0;
	    
	    if(F2>0)
	    {
		    for(int i=2; F2< dev.getWorkRate()/2 && i < 12; i++, F2 = i * max.maxFreq)
		    	harms += Math.pow(fftData[(int)(F2 / dev.getFreqStep())], 2);
		    
		    double thdRet;
		    if (max.maxLevel > 0)
		    	thdRet = Math.sqrt(harms)*100/max.maxLevel;
		    else
		    	thdRet = 100;
		    
		    if (thdRet > 100)
		    	thdRet = 100;
		    return thdRet;
	    }
	    else
	    	return 0;
	}
	/**
	 * Rescales the first half of data to 32768 samples per second by nearest-index picking, then
	 * centres it in the full array with zeros on both sides. With a work rate of 32768 the ratio
	 * is 1, newZFFTSize is 16384 and the samples land at indices 8192..24575. A 32768-point FFT
	 * then has 1 Hz bins, which is why ProccessPowerCalc passes a freqStep of 1.
	 */
	private void Resampling(double []data, Device dev)
	{
		int FFTZ = data.length/2;
		int newZFFTSize = Math.toIntExact(Math.round(FFTZ*(32768./dev.getWorkRate())));
		double [] resampleBuff = new double [newZFFTSize];
		
		for(int i=0; i<newZFFTSize; i++)
			resampleBuff[i]= data[Math.toIntExact(Math.round(i/(32768./dev.getWorkRate())))];
		
		// When the ratio rounds to j above 1, every j-th slot takes a sample from the compressed
		// start and the rest are zeroed; walking downwards reads index i/j before it is
		// overwritten.
		for(int i=newZFFTSize-1; i>=0; i--)
		{
			int j = Math.toIntExact(Math.round((32768./dev.getWorkRate())));
			if(i%j!=0)
				resampleBuff[i]=0;
			else
				resampleBuff[i] = resampleBuff[i/j];
		}
		
		// j counts the leading zeros, (32768 - newZFFTSize)/2; none are added when the resampled
		// data is longer.
		for(int i=0, j=(FFTZ*2-newZFFTSize)/2, k=0; i<FFTZ*2; i++)
		{
			if(j>0){data[i]=0; j--;}
			else if(k<newZFFTSize){data[i]=resampleBuff[k]; k++;}
			else data[i]=0;
		}
	}

	/**
	 * Decodes 4-byte frames (voltage low/high, current low/high) into the channel's windows;
	 * channels past 2 are ignored. Before each write, a full window is processed and then slid
	 * left by 4096 samples. After the first 16384 samples, each further 4096 frames trigger one
	 * calculation on a window that overlaps the previous one by 12288 samples.
	 */
	public void calculateWA(byte[] xr, Device dev, int ch)
	{
		int s=0;
		ch-=1;
		if (ch >= 2)
			return;
		for(int idx = 0;idx<xr.length; idx+=4)
		{
			if (rawDataPos[ch] >= 16384)
			{
				ProccessPowerCalc(vAccum[ch], aAccum[ch], dev, ch+1);
				// откусываем кусок
				for(s=0; s<12288; s++)
				{
					vAccum[ch][s] = vAccum[ch][s+4096];
					aAccum[ch][s] = aAccum[ch][s+4096];
				}
				rawDataPos[ch]-=4096;
			}
			
			if (rawDataPos[ch] < 0)
				rawDataPos[ch] = 0;
			// Keeps the low 14 bits, multiplies by 4 and recentres: bytes 0x00, 0x20 give 0x2000 =
			// 8192, times 4 is 32768, minus 32768 is 0.
			vAccum[ch][rawDataPos[ch]] = (((ByteToInt(xr[idx]) + ByteToInt(xr[idx+1])* 256) & 0x3FFF) << 2) - ZERRO_VAL;
			aAccum[ch][rawDataPos[ch]] = (((ByteToInt(xr[idx+2]) + ByteToInt(xr[idx+3])* 256) & 0x3FFF) << 2) - ZERRO_VAL;
			rawDataPos[ch]++;
		}
	}
	
	public void ProccessPowerCalc(int[] xrV, int[] xrA, Device dev, int ch)
	{
		// DC mode applies only in PWR mode. With MODE_DC_AC, channel 1 is DC and channel 2 AC;
		// otherwise every mode except MODE_AC counts as DC.
		Boolean isDCmode = (dev.getMode() == Device.ModeType.PWR) && ((m_pwr_mode == OptionsContainer.PowerModeValue.MODE_DC_AC) ? (ch==1) : (m_pwr_mode != OptionsContainer.PowerModeValue.MODE_AC));
		Boolean isMW=false, isDbmode=false;
		MaxDbFreq max = new MaxDbFreq();
		PowerDataClass pd = m_pd_array[ch-1];
		double sr_value, cntrVal=0, Volt=0, Amp=0, Watt=0, VoltAmp=0, coeff;
				
		if(m_powerHoldMax || dev.getMode() == Device.ModeType.PWR)
			isMW=true; //max
		else
			isDbmode=true; //needsync
		
		// outV has 16384 samples, or 16256 when noise reduction filters it.
		double[] outV = CalcFvch(xrV, m_noise_red);
		double sumV=0, sumVOffs=0;
		
		for(int i=0; i<outV.length; i++)
		{
			sumV += outV[i];
			sumVOffs += outV[i];
		}
		// The mean is the DC level; divided by 83 it gives DC volts. It is subtracted from every
		// sample below, so later RMS and FFT see only the AC part.
		cntrVal = sumV / outV.length;
		coeff = 83; //for volts
		Volt = ((sumVOffs / outV.length) / coeff) * 1.0;
		double[] proVdata = new double[16384];
		
		pd.vData.clear();
		for(int i=0; i<outV.length; i++)
		{
			// The chained assignment centres outV in place as well, which the TRMS and power sums
			// rely on. With noise reduction, the last 128 slots of proVdata stay 0.
			proVdata[i] = outV[i] -= cntrVal;
			pd.vData.add((int) outV[i]);
		}
		
		if(dev.getMode() == Device.ModeType.PWR && isDCmode == false)
		{
			// Получаем THD методом окон.
			FFTCalc fftCalc = new FFTCalc(32768);
			double [] Re = new double[32768];
			double [] Im = new double[32768];
			double [] Mags = new double[32768];
			double [] nproVdata = new double[32768];
			// CalcThdWin reads the 16384-sample centred data before the padded copy below is
			// resampled.
			pd.Thd = CalcThdWin(proVdata, dev);
			
			for(int i=0; i<32768; i++)
			{
				if (i < 16384)
					nproVdata[i] = proVdata[i];
				else
					nproVdata[i] = 0;
			}
			Resampling(nproVdata, dev);
			
			for(int i=0; i<32768; i++)
			{
				Re[i] = nproVdata[i] * RealTimeAnalyzForm.HammingOnce(i, 32768);
		   		Im[i] = 0;
			}
			 
			fftCalc.fft(Re, Im);	 

			// calculate mags
			for(int i=0; i<32768; i++)
			{
				double magnitude = Math.sqrt(Math.pow(Re[i], 2) + Math.pow(Im[i], 2));
				Mags[i] = magnitude;
			}
			// With 1 Hz bins, the peak index is the frequency, searched within 10..15000 Hz.
			max = GetMaxFreq(Mags, 1);
			pd.Freq = max.maxFreq;
		}
		 
		sumV=0;
		// TRMS
		for(int i=0; i<outV.length; i++)
		{
			sr_value = outV[i];
			sumV += Math.pow((sr_value/coeff), 2);
		}
		// RMS of the centred samples, that is AC volts.
		sumV = Math.sqrt(sumV / outV.length) * 1.0;
		
		double[] outA = CalcFvch(xrA, m_noise_red);	
		double sumA=0, sumAOffs=0;
		
		for(int i=0; i<outA.length; i++)
		{
			sumA += outA[i];
			sumAOffs += outA[i];
		}
	
		cntrVal = sumA / outA.length;
		coeff = 20; //for amps
		Amp = ((sumAOffs / outA.length) / coeff) * 1.0;
		// DC power from the mean voltage and current.
		Watt = Math.abs(Volt * Amp);
		
		pd.aData.clear();
		for(int i=0; i<outA.length; i++)
		{
			outA[i] -=  cntrVal;
			pd.aData.add((int) outA[i]);
		}
		
		sumA = 0;
		// TRMS
		for(int i=0; i<outA.length; i++)
		{
			sr_value = outA[i];
			sumA += Math.pow((sr_value/coeff), 2);
		}
		sumA = Math.sqrt(sumA / outA.length) * 1.0;
		
		VoltAmp = sumA * sumV;
				
		double sumMW = 0;
		for (int i=0; i<outA.length; i++)
		{
			if (outV.length > i)
				sumMW += Math.abs(outV[i] * outA[i]);
		}
		// Mean of |v*a| over the samples, converted with both coefficients, 83 and 20.
		sumMW = (sumMW / outA.length) / 83 / 20;
				
		// With hold on and m_initV set, values change only when the new reading is larger, or, in
		// dB mode, once per set_mChange(true).
		if((m_isHold) && (m_initV))
		{
			if((dev.getMode() == Device.ModeType.PWR) && (isDCmode == true))
			{
				if (pd.Watt < Watt)
				{
					pd.Volt = Volt;
					pd.Amp = Amp;
					pd.Watt = Watt;
				}
			}
			else
			{
				// All four values are replaced together when either power exceeds the stored one,
				// so Volt and Amp follow the power peak rather than their own maxima.
				if ((pd.Watt < sumMW || pd.VoltAmp < VoltAmp) && isMW)
				{
					pd.Volt = sumV;
					pd.Amp = sumA;
					pd.Watt = sumMW;
					pd.VoltAmp = VoltAmp;
					m_changeDB = false;
				}
				else if (isDbmode == true && m_changeDB == true)
				{
					pd.Volt = sumV;
					pd.Amp = sumA;
					pd.Watt = sumMW;
					pd.VoltAmp = VoltAmp;
					m_changeDB = false;
				}
			}
		} else 
		{
			// Without hold, or on the first result after setInit(false), the current reading
			// replaces the stored one and marks the calculator initialised.
			if((dev.getMode() == Device.ModeType.PWR) && (isDCmode == true))
			{
				pd.Volt = Volt;
				pd.Amp = Amp;
				pd.Watt = Watt;
				pd.VoltAmp = 0;
			} else
			{
				pd.Volt = sumV;
				pd.Amp = sumA;
				pd.Watt = sumMW;
				pd.VoltAmp = VoltAmp;
			}
			m_initV=true;
		}
		// The same per-channel object is passed each time and is written again by the next
		// calculation.
		dev.getDeviceToViewListener().onSendPowerSensor(dev, ch, pd);
	}
	public void setPowerHoldMax(Boolean mode) {
		m_powerHoldMax = mode;
	}
	/**
	 * Requests a one-off refresh of held values in dB mode; ProccessPowerCalc clears it once used.
	 */
	public void set_mChange(boolean mChange) {
		m_changeDB = mChange;
	}
	/**
	 * Resets both channels' write positions so the windows refill from the start; passing false
	 * also lets the next result replace held values.
	 */
	public void setInit(boolean init) {
		m_initV = init;
		for(int i = 0; i < 2; i++)
			rawDataPos[i] = 0;
	}
	public boolean getHold() {
		return m_isHold;
	}
	public void setHold(boolean hold) {
		m_isHold = hold;
	}
	public void setNoiseReduction(boolean noise_red) {
		m_noise_red = noise_red;
		Log.i(TAG, "Set Noise Reduction = " + Boolean.toString(noise_red));
	}

	/**
	 * Builds a 128-tap windowed-sinc low-pass filter with a cutoff of 2000/60000 of the sample
	 * rate and a Blackman window. The centre tap k=64 takes the sinc's limit 2*pi*i instead of
	 * dividing by zero. Dividing by the tap sum gives unity gain at DC, so filtering keeps the
	 * mean that ProccessPowerCalc uses as the DC level.
	 */
	private void InitFvch()
	{
		Himp = new double[FVCHN];
		double[] sinc = new double[FVCHN];
		double[] okWin = new double[FVCHN];
		
		double i;
		
		i = 2000.0 / 60000;		//Frq/SmplFrq
		for(int k = 0;k<FVCHN;k++)
		{
			if (k==FVCHN/2)
				sinc[k] = 2.*Math.PI*i;
			else
				sinc[k] = Math.sin(2.*Math.PI*i*(k-FVCHN/2))/(k-FVCHN/2);
			okWin[k] = 0.42-0.5*Math.cos(2.*Math.PI*k/FVCHN)+0.08*Math.cos(4.*Math.PI*k/FVCHN);
			Himp[k] = sinc[k]*okWin[k];
		}
		double gain = 0;		//пересчитываем импульсную характеристику с учетом'коэфициента усиления
		for(int i1 = 0; i1<FVCHN; i1++)
			gain = gain + Himp[i1];

		for(int i2 = 0; i2<FVCHN; i2++)
			Himp[i2] = Himp[i2]/gain;
	}
	/**
	 * Without noise reduction, returns the samples as doubles. With it, output n is the sum of
	 * Himp[k]*dVal[n+128-k], which reads dVal[n+1..n+128], so 128 fewer outputs are produced to
	 * stay in range.
	 */
	private double[] CalcFvch(int[] dVal, boolean m_noiseRed)
	{
		int dSize = dVal.length;
		if (m_noiseRed)
			dSize -= FVCHN;	
		double retVal[] = new double[dSize];
		
        for(int n=0; n<retVal.length; n++)
        {
            retVal[n] = 0;

            if(!m_noiseRed)
        		retVal[n] = dVal[n];
            else
            	for(int k = 0; k<FVCHN; k++)
            		retVal[n] += Himp[k]*dVal[n + FVCHN - k];
        }
        return retVal;
	}
	public void setACmode(OptionsContainer.PowerModeValue acMode)
	{
		this.m_pwr_mode = acMode;
	}
	/**
	 * Writes each value to DCIM as a line arr[i]=value, replacing any earlier file. Decimal commas
	 * from the locale become dots first, and only then is the # marker turned into the trailing
	 * comma.
	 */
	private void FloatArrWriteFileSD(double[] dataOut)
	{
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return;
		File fd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File file = new File(fd, "PwrDataAndroid.txt");
		if(file.exists())
			file.delete();
		FileOutputStream stream=null;
		try 
		{
			file.createNewFile();
			stream = new FileOutputStream(file);
			
			for(int i=0; i<dataOut.length; i++)
				stream.write(String.format("arr[%d]=%g#\r\n", i, dataOut[i]).replace(',', '.').replace('#', ',').getBytes());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return; 
		}
	}
	/**
	 * Reads a byte as unsigned: -1 becomes 255.
	 */
	private int ByteToInt(byte inByte)
	{
		if(inByte < 0)
			return inByte+256;
		return inByte;
	}
}
