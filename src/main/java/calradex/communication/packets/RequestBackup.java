/*
 * Packet carrying a response byte array, a backup guid and a server-side id.
 */
package calradex.communication.packets;

public class RequestBackup extends SocketPacket
{
	public byte[] response;
	public String backupGuid;
	public int backupIdOnServer;
}
