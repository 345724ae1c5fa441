/*
 * Paces work by sleeping the calling thread so that processed bytes stay near a configured
 * bytes-per-second rate. Three shared instances cover download, upload and disk-read hashing, and
 * init must run before any of them is used.
 */
package calradex.cryptography;

import calradex.Common;
import calradex.domain.Settings;

public class Throttler {

	Settings settings;

	private Throttler(Settings settings) {
		this.settings = settings;
	}

	double bytesProcessed = 0;
	long lastSampleTime = System.currentTimeMillis();
	String name;

	boolean disabled;
	boolean inputstreamThrottler;

	public static Throttler outputstreamInstance;
	public static Throttler inputstreamInstance;
	public static Throttler diskReadInstance;

	public static void init(Settings settings) {
		outputstreamInstance = new Throttler(settings);
		inputstreamInstance = new Throttler(settings);
		diskReadInstance = new Throttler(settings);
	}

	public synchronized void throttle(long bytesRead) {

		// The rate setting is chosen by which static instance this is; a rate of 0 turns
		// throttling off.
		double bytesPerSecond = inputstreamInstance == this ? settings.throttleDownload : outputstreamInstance == this ? settings.throttleUpload
				: settings.throttleHashing;
		if (bytesPerSecond == 0)
			return;

		// calculate how many bytes may be processed per interval
		int intervalInMs = 100; // check throttling after 100 ms
		double bytesPerInterval = bytesPerSecond / (1000 / intervalInMs);

		// check if enough time has passed
		bytesProcessed += bytesRead;
		if (bytesProcessed > bytesPerInterval) {
			long msSinceLastSample = System.currentTimeMillis() - lastSampleTime;

			// if not, make the thread sleep
			double f1 = bytesProcessed / bytesPerInterval;
			// Example: at 1,000,000 B/s the budget per 100 ms is 100,000 bytes. With 250,000 bytes
			// accumulated, f1 is 2.5 and the interval stretches to 250 ms, so if 100 ms have
			// passed the thread sleeps 150 ms, capped at 1000.
			intervalInMs = (int) (intervalInMs * f1);
			if (msSinceLastSample < intervalInMs) {
				long toSleep = intervalInMs - msSinceLastSample;
				toSleep = toSleep > 1000 ? 1000 : toSleep;
				Common.trySleep(toSleep);
			}

			// and restart the time measurement
			bytesProcessed = 0;
			lastSampleTime = System.currentTimeMillis();
		}
	}
}
