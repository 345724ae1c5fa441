/*
 * Packet listing encrypted folders for one backup id and version.
 */
package calradex.communication.packets;

import java.util.ArrayList;

public class EncryptedFolderInfos extends SocketPacket
{
	public int backupVersion;
	public int backupId;
	/**
	 * The no-arg constructor lets Kryo create instances when deserializing.
	 */
	public EncryptedFolderInfos(){}
	public EncryptedFolderInfos(int backupId, int backupVersion){
		this.backupId = backupId;
		this.backupVersion = backupVersion;
	}
	public ArrayList<EncryptedFolderInfo> folders = new ArrayList<EncryptedFolderInfo>();
	
	@Override public String toString() {
		return "EncryptedFolderList with "+folders.size()+" folders";
	}
	
	/**
	 * True when there are no folders or every folder has zero files, so two folders with empty
	 * file lists give true.
	 */
	public boolean isEmpty(){
		for(EncryptedFolderInfo folder : folders)
			if(folder.files.size()>0)
				return false;		
		return true;
	}
}
