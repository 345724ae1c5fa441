/*
 * Packet pairing a backup guid and version with encrypted folders and an IntArray of hashes, and
 * both of these start null.
 */
package calradex.communication.packets;

import java.util.ArrayList;

import calradex.communication.IntArray;

public class PacketSnapshot extends SocketPacket
{
	public String backupGuid;
	public int backupVersion;
	public ArrayList<EncryptedFolderInfo> foldersEncrypted;
	public IntArray hashes;
}
