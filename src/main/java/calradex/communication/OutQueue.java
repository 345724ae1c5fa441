/*
 * Passes outgoing packets to the writer thread through a queue of capacity one, so put blocks
 * until the previous packet has been taken. A Ping can skip a full queue: sendPing parks it in a
 * field, and take returns it before any queued packet. putAsync does its blocking put on a new
 * thread so the caller is not held.
 */
package calradex.communication;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import calradex.Log;
import calradex.communication.packets.Ping;
import calradex.communication.packets.SocketPacket;

public class OutQueue {

	private LinkedBlockingQueue<SocketPacket> queue = new LinkedBlockingQueue<SocketPacket>(1);
	private volatile Ping ping;
	
	
	Object pingSync = new Object();
		
	public void put(SocketPacket sp) throws InterruptedException{
			queue.put(sp);
		}

	public void putAsync(SocketPacket sp){
		
		Thread t = new Thread(){
			@Override
			public void run(){
				try {
					put(sp);
				} catch (InterruptedException e) {
					Log.write("putAsync: " + e);
				}
			}
		};
		
		t.start();
	}
	
	public boolean offer(SocketPacket sp, int secondsToWait) throws InterruptedException{
		return queue.offer(sp, secondsToWait, TimeUnit.SECONDS);
	}

	
	public boolean contains(SocketPacket sp){
		return queue.contains(sp);
	}
	
	public int size(){
		return queue.size();
	}

	/**
	 * Returns false when a ping is at the head or already parked, and true when it was queued or
	 * parked.
	 */
	public boolean sendPing(Ping ping){
		
		if (queue.peek() instanceof Ping){
			return false; //already in queue
		}
		
		boolean added = queue.offer(ping);
		if (added)
			return true; //will be sent
		
		if (this.ping != null)
			return false; //already sending
		
		//will be sent before the next queued packet
		this.ping = ping;
		return true;
		
	}
	
	public SocketPacket take() throws InterruptedException {
		
		if (ping != null){
			Ping tmp = this.ping;
			ping = null;
			return tmp;
		}
		
		return queue.take();
	}

	public void clear(){
		queue.clear();
	}
}
