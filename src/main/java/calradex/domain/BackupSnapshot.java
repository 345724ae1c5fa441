/*
 * Builds an in-memory picture of the local folders and files for a backup and keeps running totals
 * of the file count and bytes as files are added. setServerHashes loads the set of hashes already
 * on the server. It must run before isOnServerAddIfNot, which checks a hash and records it if it
 * is new. markCompletedOnServer decrypts the server's folder and file names. It then flags each
 * local file whose server copy is complete and has an equal lastModified.
 */
package calradex.domain;

import java.util.ArrayList;

import calradex.Log;
import calradex.StringFunc;
import calradex.communication.packets.EncryptedFileInfo;
import calradex.communication.packets.EncryptedFolderInfo;
import calradex.communication.packets.PacketSnapshot;
import calradex.cryptography.StringEncrypter;
import calradex.storage.HashCache;
import calradex.storage.SlimHashMap;

public class BackupSnapshot
{
	public long totalFiles;
	public long totalSizeInBytes;
	public ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
	private HashCache hashesOnServer;
	
	/**
	 * Linear scan with exact path equality; returns the first match, or null when no folder
	 * matches.
	 */
	private FolderInfo getLocalFolder(String folderName)
	{
		for (int i = 0; i < folders.size(); i++ )
		{
			if (folders.get(i).path.equals(folderName))
				return folders.get(i);
		}
		
		return null;
	}
	
	
	public void trimMemory()
	{
		folders.trimToSize();
	}	
	
	
	public FolderInfo addFolder(String path)
	{
		FolderInfo folder = new FolderInfo();
		folder.path = StringFunc.removeTrailingSlashes(path);	
		folders.add(folder);
		return folder;
	}
	
	public void addFile(FolderInfo folder, String fileName, long length, long lastModified)
	{
		// Totals grow on every call, so adding the same file twice counts it twice.
		totalFiles++;
		totalSizeInBytes += length;
		
		FileInfo fi = new FileInfo(fileName);
		fi.size = length;
		fi.lastModified = lastModified;
		folder.add(fi);
	}

	public boolean isOnServerAddIfNot(Hash hash)
	{
		if (this.hashesOnServer.contains(hash)) return true;
		hashesOnServer.add(hash, 1);
		return false;
	}

	public void setServerHashes(int[] data)
	{
		SlimHashMap map = new SlimHashMap(data);
		hashesOnServer = new HashCache();
		hashesOnServer.load(map);
	}


	public void markCompletedOnServer(PacketSnapshot serverSnapshot, StringEncrypter stringDecrypter) 
	{
		long startTime = Log.newTime(null);
		for (EncryptedFolderInfo encFolder : serverSnapshot.foldersEncrypted)
		{
			String folderName = stringDecrypter.decryptFromBytes(encFolder.name);
			
			FolderInfo localFolderInfo = getLocalFolder(folderName);
			
			// Server folders that have no local counterpart are ignored.
			if (localFolderInfo == null) continue;
			
			for (EncryptedFileInfo encFile : encFolder.files)
			{
				if (encFile.isComplete)
				{
					String fileName = stringDecrypter.decryptFromBytes(encFile.name).intern();
					FileInfo file = localFolderInfo.getFileInfo(fileName);
					
					if (file != null)
					{
						// Only an exact timestamp match sets the flag, so a local file modified
						// since the upload stays unflagged.
						if (file.lastModified == encFile.lastModified)
							file.isOnServerCompletedWithSameLastModified = true;
					}
				}
			}
		}		
		
		Log.writeTiming("Server state was processed", startTime);
	}

	


	@Override
	public String toString() {
		return "BackupSnapshot [totalFiles=" + totalFiles
				+ ", totalSizeInBytes=" + totalSizeInBytes + "]";
	}
}
