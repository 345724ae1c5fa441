/*
 * Entry that is not itself a packet, holding a backup's computer name, guid and encrypted name.
 */
package calradex.communication.packets;

public class PacketBackup
{
	public String computerName;
	public String backupGuid;
	public String encryptedName;
}
