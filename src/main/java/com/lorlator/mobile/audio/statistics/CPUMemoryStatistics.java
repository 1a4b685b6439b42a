/*
 * Samples CPU time on a Handler every 10 seconds and keeps the highest percentage seen, which
 * getCPUUsage returns and then clears; getMemoryUsage reports the process's total PSS in
 * kilobytes. The run loop and getCPUUsage share the previous-sample fields, so a sample taken by
 * either one becomes the baseline for the next.
 */
package com.lorlator.mobile.audio.statistics;

import android.os.Debug;
import android.os.Handler;

import com.lorlator.mobile.util.CPUUsage;

/**
 * class Description - CPU And Memory statistics
 *
 */
public class CPUMemoryStatistics implements Runnable {
	private final static int READ_CPUUSAGE_INTERVAL = 10000; //ms
	
	private CPUUsage mCPUTime = new CPUUsage();
	private long maxCPUUsage = 0;
	private long mPreTotalCpuTime = 0;
	private long mPreProcCpuTime = 0;
	private long mCurTotalCpuTime = 0;
	private long mCurProcCpuTime = 0;
	private boolean mIsRunning = true;
	
	private Handler mHandler = null;
	
	public CPUMemoryStatistics(Handler handler) {
		mHandler = handler;
	}
	
	public void setRunningFlag(boolean flag) {
		mIsRunning = flag;
	}
	
	@Override
	public void run() {
		//calc CPU Time
		mCPUTime.updateCpuTime();
		
		// On the first pass the baseline is set to the current sample, so the delta is zero and
		// the first run records 0.
		if( mPreTotalCpuTime == 0 )
		{
			mPreTotalCpuTime = mCPUTime.totalCpuTime;
			mPreProcCpuTime = mCPUTime.procCpuTime;
		}
		mCurTotalCpuTime = mCPUTime.totalCpuTime;
		mCurProcCpuTime = mCPUTime.procCpuTime;
		long u_cpu = 0;
		// Process time over total time since the last sample, as a truncated percentage: 30
		// process ticks over 200 total ticks gives 15.
		if ((mCurTotalCpuTime - mPreTotalCpuTime) != 0)  	
			u_cpu = (mCurProcCpuTime - mPreProcCpuTime) * 100 / (mCurTotalCpuTime - mPreTotalCpuTime);

		mPreTotalCpuTime = mCurTotalCpuTime;
		mPreProcCpuTime = mCurProcCpuTime;
		
		
		if(maxCPUUsage < u_cpu)
			maxCPUUsage = u_cpu;
		
		// Clearing the flag stops the loop once the current run finishes, because nothing is
		// posted again.
		if(mIsRunning)
			mHandler.postDelayed(this, READ_CPUUSAGE_INTERVAL);
	}

	public int getCPUUsage() {
		// With no peak recorded since the last call, a sample is taken now against the stored
		// baseline.
		if(maxCPUUsage == 0) {
			mCPUTime.updateCpuTime();
			mCurTotalCpuTime = mCPUTime.totalCpuTime;
			mCurProcCpuTime = mCPUTime.procCpuTime;
			if ((mCurTotalCpuTime - mPreTotalCpuTime) != 0)  	
				maxCPUUsage = (int) ((mCurProcCpuTime - mPreProcCpuTime) * 100 / (mCurTotalCpuTime - mPreTotalCpuTime));
	
			mPreTotalCpuTime = mCurTotalCpuTime;
			mPreProcCpuTime = mCurProcCpuTime;
		}
		
		long max_cpu = maxCPUUsage;
		maxCPUUsage = 0;
		return (int)max_cpu;
	}

	public int getMemoryUsage() {
		Debug.MemoryInfo info = new Debug.MemoryInfo();
		Debug.getMemoryInfo(info);
		return info.getTotalPss();
	}

}
