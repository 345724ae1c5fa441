/*
 * Packet carrying a single message string besides the correlation id.
 */
package calradex.communication.packets;

public class Ping extends SocketPacket
{
	public String message;
}
