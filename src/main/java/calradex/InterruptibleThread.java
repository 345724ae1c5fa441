/*
 * Runs a subclass's loopImpl over and over on its own thread until the running flag is cleared,
 * optionally after a start delay. A thrown exception is passed to onException and logged; the loop
 * then either ends or continues, depending on stopOnError. stopAndWait stops all child threads
 * first, then clears the flag, interrupts this thread and joins it with a timeout.
 */
package calradex;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class InterruptibleThread extends Thread {
	static AtomicInteger idCounter = new AtomicInteger();
	public boolean shutDownGraceFullyOnExit;
	/**
	 * Volatile so that a flag cleared by stopAndWait from another thread is seen by the loop here.
	 */
	protected volatile boolean running = true;
	boolean stopOnError;
	public int delayStartInSeconds;

	protected ArrayList<InterruptibleThread> childThreads = new ArrayList<InterruptibleThread>();

	public InterruptibleThread(String name, int userId, boolean stopOnError) {
		this(name + "U" + userId, stopOnError);
	}

	public InterruptibleThread(String name, boolean stopOnError) {
		this.setName(name);
		this.stopOnError = stopOnError;
	}

	@Override
	public void run() {
		Log.write("Thread started");
		delayStart();

		while (running) {
			try {

				// An InterruptedException is swallowed so the loop re-checks running: after
				// stopAndWait this ends the loop, otherwise looping simply goes on.
				loopImpl();

			} catch (InterruptedException e) {

			} catch (Exception ex) {
				onException();
				Log.write(ex);

				if (stopOnError) {
					break;
				}
			}
		}

		Log.write("Thread ended");
	}

	private void delayStart() {
		try {
			if (delayStartInSeconds > 0) {
				Thread.sleep(delayStartInSeconds * 1000);
			}

		} catch (InterruptedException ex) {
			Log.write("Interrupted during delayed start");
			// Clearing the flag here skips the loop, so loopImpl never runs.
			running = false;
		}

	}

	public void stopAndWait(int waitInMs) {
		String name = getName();
		long t = Log.newTime("stopping " + name);

		// Each child waits up to waitInMs before this thread does, so two children at 1000 ms can
		// make the call last up to 3000 ms.
		for (InterruptibleThread child : childThreads) {
			child.stopAndWait(waitInMs);
		}

		this.running = false;
		this.interrupt();
		try {
			// Returns after at most waitInMs even if the thread is still running.
			this.join(waitInMs);
		} catch (InterruptedException ex) {

		}

		Log.writeTiming(name + " stopped", t);
	}

	public abstract void loopImpl() throws Exception;

	public void onException() {

	}

}
