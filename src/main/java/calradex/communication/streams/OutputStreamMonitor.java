/*
 * Passes each written byte straight to the wrapped stream, then counts it in the shared static
 * SpeedTracker and lets the shared output Throttler slow the caller.
 */
package calradex.communication.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import calradex.cryptography.Throttler;

public class OutputStreamMonitor extends FilterOutputStream
{
	public static SpeedTracker speedTracker=new SpeedTracker();
	private Throttler throttler=Throttler.outputstreamInstance;

	public OutputStreamMonitor(OutputStream out) {
		super(out);
	}
	@Override public void write(int b) throws IOException {
		out.write(b);
		speedTracker.add(1);
		throttler.throttle(1L);
	}
	@Override public void write(byte[] b, int off, int len) throws IOException {
		// Counting and throttling come after the write, so a write that throws is neither counted
		// nor throttled.
		out.write(b, off, len);
		speedTracker.add(len);
		throttler.throttle(len);
	}
}
