/*
 * Packet carrying only a download session string.
 */
package calradex.communication.packets;

public class FileDownloadAbort extends SocketPacket
{
	public String downloadSession;
}
