/*
 * Packet carrying a single count, inQueue.
 */
package calradex.communication.packets;

public class FileDownloadAwaiting extends SocketPacket
{
	public int inQueue;
}
