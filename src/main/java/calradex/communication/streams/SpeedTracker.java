/*
 * Counts bytes as they arrive and turns them into a bytes-per-second rate averaged over the
 * samples held in a ring.
 */
package calradex.communication.streams;

import java.util.concurrent.atomic.AtomicLong;

public class SpeedTracker
{
	public AtomicLong read=new AtomicLong();
	private RingList ring=new RingList();
	private long lastSampleTime;
	public void add(int bytes) {
		read.addAndGet(bytes);
	}
	
	public long getSpeed(){
		long now=System.currentTimeMillis();
		// The first call treats the interval as one second.
		if(lastSampleTime==0)
			lastSampleTime=now-1000;
		long ms=now-lastSampleTime;
		long bytes=read.getAndSet(0);
		lastSampleTime=now;

		ring.add(new Sample(ms, bytes));
		long totalMs=0;
		long totalBytes=0;
		for (Sample s : ring)
		{
			totalMs+=s.ms;
			totalBytes+=s.bytes;
		}
		// samples spanning no time would make the division below zero
		if(totalMs<=0)
			return 0;
		// For example, samples of 1000 ms with 5000 bytes and 500 ms with 1000 bytes give
		// 6000*1000/1500 = 4000.
		long bytesPerSeconds = totalBytes*1000/totalMs;
		return bytesPerSeconds;
	}
	
}
