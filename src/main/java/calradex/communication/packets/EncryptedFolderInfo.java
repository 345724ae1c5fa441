/*
 * Groups file entries under one folder name held as raw bytes.
 */
package calradex.communication.packets;

import java.util.ArrayList;

public class EncryptedFolderInfo
{
	public byte[] name;
	public ArrayList<EncryptedFileInfo> files=new ArrayList<EncryptedFileInfo>();
}
