/*
 * Packet carrying only the guid string of one backup.
 */
package calradex.communication.packets;

public class DeleteBackup extends SocketPacket
{
	public String backupGuid;
}
