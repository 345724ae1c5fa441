/*
 * Packet carrying only a backup guid string.
 */
package calradex.communication.packets;

public class PacketSnapshotRequest extends SocketPacket
{
	public String backupGuid;
}
