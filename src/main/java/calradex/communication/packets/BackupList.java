/*
 * Packet holding a list of PacketBackup entries, which starts empty.
 */
package calradex.communication.packets;

import java.util.ArrayList;

public class BackupList extends SocketPacket
{
	public ArrayList<PacketBackup> backups=new ArrayList<PacketBackup>();
}
