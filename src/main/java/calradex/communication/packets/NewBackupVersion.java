/*
 * Packet describing one backup version by its ids, names, guid and a start time held as a long.
 */
package calradex.communication.packets;

public class NewBackupVersion extends SocketPacket
{
	public int backupId;
	public String computerName;
	public String encryptedName;
	public int backupVersion;
	public String backupGuid;
	public long startTime;
}
