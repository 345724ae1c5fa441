/*
 * Packet carrying a backup id, a status string and a guid that is generated fresh for each new
 * instance.
 */
package calradex.communication.packets;

import calradex.Common;

public class BackupEnd extends SocketPacket
{
	public String guid=Common.newGuid();
	public int backupId;
	public String status;
	@Override public String toString(){
		return "BackupEnd [backupId=" + backupId + ", guid=" + guid + "]";
	}
}
