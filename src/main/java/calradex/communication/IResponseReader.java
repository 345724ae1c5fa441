/*
 * Contract for an object that reads one response packet, matched by a settable correlation id.
 */
package calradex.communication;

import calradex.communication.packets.SocketPacket;

public interface IResponseReader{
	int getCorrelationId();
	void setCorrelationId(int correlationId);
	void readResponse(SocketPacket sp);
}
