/*
 * Wraps a stream so each successful read refreshes a last-read time and feeds the byte count to a
 * shared speed tracker and a throttler, while socket timeouts are absorbed until reads have
 * stalled past a threshold.
 */
package calradex.communication.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import calradex.Common;
import calradex.cryptography.Throttler;

public class InputStreamMonitor extends FilterInputStream
{
	/**
	 * Static, so one counter sums bytes across every monitor instance.
	 */
	public static SpeedTracker speedTracker=new SpeedTracker();
	private long lastRead=System.currentTimeMillis();
	private int lastReadThresholdInSec=3*60;
	private Throttler throttler=Throttler.inputstreamInstance;
	
	public InputStreamMonitor(InputStream in) {
		super(in);
	}
	@Override public int read() throws IOException {
		try
		{
			int v=in.read();
			// Set even when the read returns -1 at end of stream.
			lastRead=System.currentTimeMillis();
			speedTracker.add(1);
			throttler.throttle(1L);

			return v;
		}catch (SocketTimeoutException e)
		{
			check(); // a timeout is no data byte: read again
			return read();
		}
	}
	@Override public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	@Override public int read(byte[] b, int off, int len) throws IOException {
		try
		{
			int v=in.read(b, off, len);
			lastRead=System.currentTimeMillis();
			// Skips -1 at end of stream and zero-length reads so the counters are never given a
			// negative or empty count.
			if (v > 0) {
				throttler.throttle(v);
				speedTracker.add(v);
			}
			return v;
		}catch (SocketTimeoutException e)
		{
			// A timeout under the threshold reaches the caller as 0 bytes read rather than an
			// exception.
			return check();
		}
	}
	// a read timeout only counts as a lost connection once nothing arrived for the threshold
	private int check() throws ConnectionLostException {
		long secsSinceRead = Common.secsSince(lastRead);
		if(secsSinceRead<lastReadThresholdInSec)
			return 0;
		throw new ConnectionLostException("Dead connection detected. "+secsSinceRead+" seconds since read");
	}
	
	
	

}
