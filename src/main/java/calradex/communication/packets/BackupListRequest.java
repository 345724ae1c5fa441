/*
 * Packet with no fields of its own beyond the inherited correlation id.
 */
package calradex.communication.packets;

public class BackupListRequest extends SocketPacket
{

}
