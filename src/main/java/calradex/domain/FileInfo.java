/*
 * Holds one file's name, size, timestamp and server-completion flag. getEncrypted encrypts the
 * name and caches it, then builds the wire form through EncryptedFileInfo.
 */
package calradex.domain;

import calradex.communication.packets.EncryptedFileInfo;
import calradex.cryptography.StringEncrypter;

public class FileInfo
{
	FileInfo(String name)
	{
		this.name = name;
	}
	
	public String name;
	public long lastModified;
	public long size;
	public boolean isOnServerCompletedWithSameLastModified;
	public byte[] nameEncrypted;
	
	public EncryptedFileInfo getEncrypted(StringEncrypter stringEncrypter, HashList hashes)
	{
		// The name is encrypted once and reused on later calls.
		if (nameEncrypted == null)
			nameEncrypted = stringEncrypter.encryptToBytes(this.name);
		
		return EncryptedFileInfo.buildFrom(this, hashes);
	}
}
