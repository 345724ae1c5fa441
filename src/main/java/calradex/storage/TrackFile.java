/*
 * Snapshots one file's size, modification time, name, folder name and hash list from an NFile and
 * its NFolder, cloning the hash array so later changes to the source array do not reach it.
 */
package calradex.storage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackFile {
	public long size;
	public long lastModified;
	public byte[] name;
	public byte[] folderName;
	public int[] hashIds;
	
	public String folderNameStr;
	
	public TrackFile(NFile file, NFolder folder) {
		size = file.size;
		lastModified = file.lastModified;
		name = file.name;
		folderName = folder.name;
		hashIds = file.getHashes().clone();
	}
	
	/**
	 * Hashes count as equal only when both arrays have the same length and match position by
	 * position, so reordered hashes compare unequal.
	 */
	public boolean hashesAreEqual(TrackFile file) {
		
		if(hashIds.length != file.hashIds.length) {
			return false;
		}
		for (int i = 0; i < hashIds.length; i++) {
			if(hashIds[i] != file.hashIds[i]) {
				return false;
			}
		}
		return true;
	}
	
	public String lastModifiedToDateStr() {
		
		Date date = new Date(this.lastModified);
		
		// Uses the default time zone and puts no separators between hours, minutes and seconds.
		return new SimpleDateFormat("yyyy-MM-dd HHmmss").format(date);
	}
}
