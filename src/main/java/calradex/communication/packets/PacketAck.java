/*
 * Packet carrying a single message string.
 */
package calradex.communication.packets;

public class PacketAck extends SocketPacket
{
	public String message;
}
