/*
 * Holds two public long values, ms and bytes, set by the constructor.
 */
package calradex.communication.streams;

public class Sample
{
	public Sample(long ms, long bytes){
		this.ms=ms;
		this.bytes=bytes;
	}
	public long ms;
	public long bytes;
}
