/*
 * Holds a correlation id and receives a response packet: readResponse stores it while holding
 * monitor and wakes one thread waiting on monitor, which can then read response.
 */
package calradex.communication;

import calradex.communication.packets.SocketPacket;

class ResponseReaderImpl implements IResponseReader {

	private int correlationId;
	public SocketPacket response;
	public final Object monitor = new Object();
	
    @Override
	public void readResponse(SocketPacket sp) {
		synchronized (monitor) {
			response = sp;
			monitor.notify();
		}
	}

	@Override
	public int getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(int id) {
		correlationId = id;
	}
	
}
