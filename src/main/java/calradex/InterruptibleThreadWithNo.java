/*
 * Names each thread with "#" and a number from a counter shared across this class, e.g. "Sync#0",
 * "Sync#1".
 */
package calradex;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class InterruptibleThreadWithNo extends InterruptibleThread {
	static AtomicInteger idCounter = new AtomicInteger();

	public InterruptibleThreadWithNo(String name, boolean stopOnError) {
		super(name + "#" + idCounter.getAndIncrement(), stopOnError);
	}

}
