/*
 * Holds one user's link to the peer across socket replacements. Outbound packets go through an
 * OutQueue drained by takeNextQueuedPacketToSend. Inbound packets enter socketWriteIn and are
 * either handed to a waiting response reader or buffered in a bounded inQueue for getFromInQueue.
 * A semaphore with zero or one permit records whether a socket is set: setSocket adds the permit,
 * killSocket takes it, and getInput/getOutput block until it exists. Requests are matched to
 * replies by positive correlation ids, which the peer returns negated, while startWorkerThreads
 * and close start and stop the threads that drive these queues.
 */
package calradex.communication;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import calradex.Common;
import calradex.InQueueWorker;
import calradex.InterruptibleThread;
import calradex.Log;
import calradex.SocketHelper;
import calradex.communication.packets.FileDownloadAbort;
import calradex.communication.packets.FileDownloadChunkTransfer;
import calradex.communication.packets.Ping;
import calradex.communication.packets.SocketPacket;
import calradex.communication.streams.InputStreamMonitor;
import calradex.communication.streams.OutputStreamMonitor;
import calradex.domain.AppException;
import calradex.domain.User;

public class Connection{
		
	boolean log = false;
	public User user;
	/**
	 * Starts with no permit, meaning no socket; it holds one permit exactly while input and output
	 * are set.
	 */
	Semaphore mutex = new Semaphore(0);
	public volatile long lastInboundPacket;
	public volatile long lastConnect;
	
	/**
	 * Guards setSocket and killSocket so replacing a socket and dropping it cannot interleave.
	 */
	public Object createAndDestroySocketLock = new Object();
	
	private Socket socket;
	private Input input;
	private Output output;
	private OutQueue outQueue = new OutQueue();
	/**
	 * Capacity 10: socketWriteIn blocks once ten unconsumed inbound packets are waiting.
	 */
	private LinkedBlockingQueue<SocketPacket> inQueue = new LinkedBlockingQueue<SocketPacket>(10);
	
	AtomicInteger correlationIdCounter = new AtomicInteger();
	/**
	 * Maps a correlation id to the reader awaiting its reply; entries are added on first send and
	 * removed by unregisterReponseReader.
	 */
	private Map<Integer, IResponseReader> requestReponseMap = new ConcurrentHashMap<Integer, IResponseReader>();
	
	private List<InterruptibleThread> threads = Collections.synchronizedList(new ArrayList<InterruptibleThread>());
		
		
	public Connection(User user) {
		this.user = user;
	}
	
	public void close(boolean isShutdown) {		
		if (!isShutdown)
			SocketHelper.close(socket);

		for (InterruptibleThread thread : threads) {
			// On shutdown the socket stays open and only threads flagged shutDownGraceFullyOnExit
			// are stopped; otherwise the socket is closed first and every thread is stopped, one
			// after another.
			if (isShutdown && !thread.shutDownGraceFullyOnExit)
				continue;
			thread.stopAndWait(2000);
		}
	}


	//inputOrOutput is the reference the caller holds; the socket is only killed if it is still the current one
	public void killSocket(Object inputOrOutput) throws InterruptedException {
		Log.write("killSocket");
		
		synchronized(createAndDestroySocketLock) {
			
			// Returns when no socket is set, or when the caller holds streams of an older socket,
			// so a stale reader failing late cannot kill a newer socket; a null argument kills
			// whatever socket is current.
			if (input == null || inputOrOutput != null && inputOrOutput != input && inputOrOutput != output)
				return;

			// Takes the only permit, so getInput and getOutput block until setSocket runs again.
			mutex.acquire();

			input = null;
			output = null;
			user.isOnline = false;
			SocketHelper.close(socket);
		}

		Log.write("killSocket done");
	}


	public void setSocket(final Socket newSocket) throws InterruptedException, IOException  {
		Log.write("setSocket");
		
		synchronized(createAndDestroySocketLock) {
			//a socket still set is replaced: it is closed and its permit taken back
			if (input != null) {
				SocketHelper.close(socket);
				// Takes back the old permit before the release below, keeping the count at one.
				mutex.acquire();
			}
			socket = newSocket;
			input = new Input(new InputStreamMonitor(socket.getInputStream()));
			output = new Output(new OutputStreamMonitor(socket.getOutputStream()));
			lastConnect = System.currentTimeMillis();
			lastInboundPacket = System.currentTimeMillis();
			user.isOnline = true;
			mutex.release();
		}
		
		Log.write("setSocket done");
	}


	//this will return input, even if input is dead
	//if no socket is set, it waits until a new one is set
	public Input getInput() throws InterruptedException  {
		try {
			// The permit is only borrowed and released again in finally, so the semaphore acts as
			// a gate that several threads can pass while a socket is set.
			if (!mutex.tryAcquire(1, TimeUnit.SECONDS)) {
				Log.write("getInput: Waiting for new socket");
				mutex.acquire();
				Log.write("socket ready");
			}
			return input;
		} finally {
			mutex.release();
		}
	}
	
	//same as above
	public Output getOutput() throws InterruptedException, IOException {
		try {
			
			if (!mutex.tryAcquire(1, TimeUnit.SECONDS)) {
				Log.write("getOutput: Waiting for new socket");
				mutex.acquire();
				Log.write("socket ready");
			}
			
			return output;
		} finally {
			mutex.release();
		}
	}

	
	public void sendNoQueueWait(SocketPacket sp) {
		outQueue.putAsync(sp);
	}
		
	public void sendExpectResponseNoQueueWait(IResponseReader rr, SocketPacket sp) {
		registerReponseReaderIfNotRegistered(rr);
		// The reader's id is stamped on the packet so socketWriteIn can route the reply back to
		// it.
		sp.correlationId = rr.getCorrelationId();
		outQueue.putAsync(sp);			
	}
	

	public void sendExpectResponse(IResponseReader rr, SocketPacket sp) throws InterruptedException {
		registerReponseReaderIfNotRegistered(rr);
		sp.correlationId = rr.getCorrelationId();
		outQueue.put(sp);			
	}

	//seconds is in seconds
	public boolean sendExpectResponseTimeout(IResponseReader rr, SocketPacket sp, int seconds) throws InterruptedException {
		registerReponseReaderIfNotRegistered(rr);
		sp.correlationId = rr.getCorrelationId();
		// Returns false if the queue had no room within the given seconds; the reader stays
		// registered either way.
		return outQueue.offer(sp, seconds);
	}
		
	public void send(SocketPacket sp) throws InterruptedException {
		if (log)
			Log.write("outQueue.put() " +outQueue.size());
		
		outQueue.put(sp);
		
		if (log)
			Log.write("outQueue.put() done");
	}

	public SocketPacket sendWithRetryAwaitResponse(SocketPacket sp) throws InterruptedException {
		ResponseReaderImpl rr = new ResponseReaderImpl();
		try {
			registerReponseReaderIfNotRegistered(rr);
			sp.correlationId = rr.getCorrelationId();
			outQueue.put(sp);			
	
			long lastTimeSeenInQueue = System.currentTimeMillis();
	
				while(true) {
					// Every 60 seconds the request is queued again if it has already left the
					// queue without a reply, so a packet lost with a dropped socket is resent; a
					// packet still waiting to be sent is not duplicated.
					if (Common.secondsElapsed(60, lastTimeSeenInQueue)) {
						if (!outQueue.contains(sp)) {
							outQueue.put(sp);
						} else {
							Log.write("Timeout but still in queue");
						}
						lastTimeSeenInQueue = System.currentTimeMillis();
					}
	
					synchronized(rr.monitor) {
						if (rr.response != null)
							return rr.response;
	
						// The 10 second wait bounds each sleep, so the response field and the 60
						// second resend check are seen even if no notification arrives.
						rr.monitor.wait(10000);
					}
				}
		} finally {
			// Unregistering in finally stops later replies from reaching a reader nobody waits on.
			unregisterReponseReader(rr);
		}
	}
	
	//seconds is in seconds
	public SocketPacket sendOnceAwaitResponseOrThrow(SocketPacket sp, int seconds) throws InterruptedException, AppException {
		long startTime = System.currentTimeMillis();
		ResponseReaderImpl rr = new ResponseReaderImpl();
		try {
			registerReponseReaderIfNotRegistered(rr);
			sp.correlationId = rr.getCorrelationId();
			boolean added = outQueue.offer(sp, seconds);
			if (!added) {
				throw new AppException("No space in queue within " + seconds + " seconds");
			}
			
			while(true) {
				synchronized(rr.monitor) {
					// One time budget covers both queueing and waiting: with seconds = 5 and the
					// offer taking 2 seconds, about 3 seconds remain for the reply.
					long timeLeftInMs = seconds * 1000 - (System.currentTimeMillis() - startTime);
					if (rr.response != null) {
						return rr.response;
					}
					
					if (timeLeftInMs <= 0) {
						throw new AppException("No reponse from " + sp.getClass().getSimpleName());
					}
	
					rr.monitor.wait(timeLeftInMs);
				}
			}
		} finally {
			unregisterReponseReader(rr);
		}
	}
	
	public void unregisterReponseReader(IResponseReader rr) {
		// Id 0 means the reader was never registered, so there is nothing to remove.
		if (rr.getCorrelationId() == 0) {
			return;
		}
		requestReponseMap.remove(rr.getCorrelationId());
	}
	
	private void registerReponseReaderIfNotRegistered(IResponseReader rr) {
		if (rr.getCorrelationId() == 0) {
			// Ids start at 1, keeping 0 free to mean unregistered and letting a reply carry the
			// negated id.
			int next = correlationIdCounter.incrementAndGet();
			rr.setCorrelationId(next);
			requestReponseMap.put(next, rr);
		}
	}
	
	//negative correlation id marks a response to a registered request
	public void socketWriteIn(SocketPacket sp) throws InterruptedException {
		if (sp.correlationId < 0) {
			// The reply carries the negated request id, e.g. -7 looks up reader 7.
			IResponseReader rr = requestReponseMap.get(-sp.correlationId);
			if (rr == null) {
				handleNoResponseReader(sp);
				
			} else {
				rr.readResponse(sp);
			}
		} else {
			if (log)
				Log.write("inQueue.put() " + inQueue.size());
			// Blocks while inQueue already holds ten packets.
			inQueue.put(sp);
		}
	}
	
	private void handleNoResponseReader(SocketPacket sp) throws InterruptedException {
		//nobody waits for this chunk any more, tell the other side to abort the download
		if (sp instanceof FileDownloadChunkTransfer) {
			Log.write("Sending abort donwload");
			FileDownloadChunkTransfer fdct = (FileDownloadChunkTransfer)sp;
			FileDownloadAbort abort = new FileDownloadAbort();
			abort.downloadSession = fdct.downloadSession;
			send(abort);
		}		
	}


	public SocketPacket takeNextQueuedPacketToSend() throws InterruptedException {
		if (log)
			Log.write("outQueue.take() " + outQueue.size());			

		// Blocks until a packet is queued.
		return outQueue.take();
	}


	public SocketPacket getFromInQueue() throws InterruptedException {
		if (log)
			Log.write("inQueue.take() " + inQueue.size());			

		SocketPacket sp = inQueue.take();

		if (log)
			Log.write("inQueue.take() done");
		
		return sp;
	}


	public void startWorkerThreads() {

		// Each call adds and starts three new threads, so ConnectionManager calls it only once,
		// when the connection is first created.
		threads.add(new OutQueueThread(this));
		threads.add(new InQueueThread(this));
		
		threads.add(new InQueueWorker(this));

		for (Thread thread : threads) {
			thread.start();
		}
	}

    
    public boolean sendPing(IResponseReader rr, Ping ping) {
		registerReponseReaderIfNotRegistered(rr);
		ping.correlationId = rr.getCorrelationId();
        // Returns whatever outQueue.sendPing reports, after the ping has been registered for its
        // reply.
        return outQueue.sendPing(ping);
	}
    
    public void setInboundActivity() {
        user.lastActivity = Common.getNow();
        // Refreshes both the user's activity time and lastInboundPacket together.
        lastInboundPacket = System.currentTimeMillis();
    }
    
	public void clear() {
		// Drops packets still waiting to be sent; registered readers are left in place.
		outQueue.clear();
	}
}
