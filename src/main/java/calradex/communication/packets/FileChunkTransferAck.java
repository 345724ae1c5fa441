/*
 * Packet pairing a chunk hash with a number and a compressed byte count.
 */
package calradex.communication.packets;

import calradex.domain.Hash;

public class FileChunkTransferAck extends SocketPacket
{
	public Hash hash;
	public int no;
	public int bytesCompressed;
}
