/*
 * Describes one file by its encrypted name bytes, size, modification time, hash list and
 * completeness flag, and can be built from either of two sources.
 */
package calradex.communication.packets;

import calradex.domain.FileInfo;
import calradex.domain.HashList;
import calradex.storage.NFile;

public class EncryptedFileInfo
{
	public byte[] name;
	public long size;
	public long lastModified;
		
	public HashList hashes=new HashList();

	public boolean isComplete;

	/**
	 * Leaves hashes as the fresh empty list and takes isComplete from the file's hashCompleted().
	 */
	public static EncryptedFileInfo buildFrom(NFile file) {
		EncryptedFileInfo pfi=new EncryptedFileInfo();
		pfi.name=file.name;
		pfi.size=file.size;
		pfi.lastModified=file.lastModified;
		pfi.isComplete=file.hashCompleted();
		return pfi;
	}

	/**
	 * Uses the encrypted name and the caller's hash list, while isComplete stays false.
	 */
	public static EncryptedFileInfo buildFrom(FileInfo file, HashList hashes) {
		EncryptedFileInfo pfi=new EncryptedFileInfo();
		pfi.name=file.nameEncrypted;
		pfi.size=file.size;
		pfi.lastModified=file.lastModified;
		pfi.hashes=hashes;
		return pfi;
	}
	
}
