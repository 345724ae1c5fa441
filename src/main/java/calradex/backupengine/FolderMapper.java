/*
 * Builds lists of EncryptedFolderInfo packets, each holding its folder's EncryptedFileInfo
 * entries, in one of two ways. From FolderInfo objects, it encrypts each folder path and converts
 * each file through the given StringEncrypter. From stored NFolder and NFile sets, it copies the
 * folder names as they are and attaches each file to its folder by id. The output list follows the
 * iteration order of the input folders.
 */
package calradex.backupengine;

import gnu.trove.set.hash.THashSet;

import java.util.ArrayList;
import java.util.HashMap;

import calradex.communication.packets.EncryptedFileInfo;
import calradex.communication.packets.EncryptedFolderInfo;
import calradex.cryptography.StringEncrypter;
import calradex.domain.FileInfo;
import calradex.domain.FolderInfo;
import calradex.storage.NFile;
import calradex.storage.NFolder;

public class FolderMapper {
	
	
	public static ArrayList<EncryptedFolderInfo> mapEncrypted(ArrayList<FolderInfo> folders, StringEncrypter stringEncrypter) {
		ArrayList<EncryptedFolderInfo> encryptedFolders = new ArrayList<EncryptedFolderInfo>(folders.size());
		for (FolderInfo folder : folders) {
			EncryptedFolderInfo encryptedFolder = new EncryptedFolderInfo();
			encryptedFolder.name = stringEncrypter.encryptToBytes(folder.path);
			encryptedFolder.files = new ArrayList<EncryptedFileInfo>(folder.fileInfos.size());
			// The folder is added to the result before its files are filled in, but the list holds
			// the same object, so the files added next still show up in the result.
			encryptedFolders.add(encryptedFolder);
			for (FileInfo file: folder.fileInfos) {
				encryptedFolder.files.add(file.getEncrypted(stringEncrypter, null));
			}
		}
		return encryptedFolders;
	}

	/**
	 * Uses two passes: all folders are indexed by id first, so each file can be attached whatever
	 * order the two hash sets iterate in.
	 */
	public static ArrayList<EncryptedFolderInfo> mapEncrypted(THashSet<NFolder> nfolders, THashSet<NFile> nfiles) {
		
		ArrayList<EncryptedFolderInfo> folders = new ArrayList<EncryptedFolderInfo>(nfolders.size());
		HashMap<Integer, EncryptedFolderInfo> folderIdMap = new HashMap<Integer, EncryptedFolderInfo>();
		
		for (NFolder folder : nfolders) {
			EncryptedFolderInfo encryptedFolder = new EncryptedFolderInfo();
			// The stored name is copied without any encryption step here, unlike the FolderInfo
			// overload.
			encryptedFolder.name = folder.name;
			folders.add(encryptedFolder);
			// If two folders share an id, the later one replaces the earlier in the map, so that
			// id's files go only to the later folder, while both folders stay in the result.
			folderIdMap.put(folder.id, encryptedFolder);
		}
		
		for (NFile file: nfiles) {
			EncryptedFileInfo pfi = EncryptedFileInfo.buildFrom(file);
			// Every file's folderId must match a folder id in nfolders; otherwise get returns null
			// and this line throws NullPointerException.
			folderIdMap.get(file.folderId).files.add(pfi);
		}
		
		return folders;
	}



}
