/*
 * Packet carrying one data chunk with its hash, a checksum value, an id and a backup id.
 */
package calradex.communication.packets;

import calradex.domain.Hash;

public class FileChunkTransfer extends SocketPacket
{
	public int id;
	public int backupId;
	public Hash hash;
	public int alder32;
	public byte[] data;
	public FileChunkTransfer(){}
	public FileChunkTransfer(int backupId) {
		this.backupId=backupId;
	}
}
