/*
 * Keeps a backup's folders and files as an append-only log of records whose first byte is a tag,
 * together with each file's last-modified time, size and list of hash ids. On open, readAllEvents
 * replays every record into the in-memory sets and id maps. The disk-backed store then appends
 * each later change through the WriteStore as it updates memory. The byte-array stores are
 * read-only; they can stop at a cutoff date or collect one file's state for each version. A scan
 * runs prepareStoreForNewFiles, then addOrConfirmFolder and addOrConfirmFile for each item found,
 * then removeFilesAndFoldersNotConfirmed to drop whatever was not seen.
 */
package calradex.storage;

import recordstore.ByteChunckRead;
import recordstore.ByteChunckWrite;
import recordstore.ReadStore;
import recordstore.WriteStore;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.THashSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import calradex.Common;
import calradex.Log;
import calradex.StringFunc;
import calradex.cryptography.CryptoHelper;
import calradex.domain.Backup;

public class PathStore {
	
	// 1 = added file size
	private int formatVersion;
	private boolean isDeleted;
	public static boolean log = false;
	private String storeFilePath;
	/**
	 * Shared scratch buffer that every write method resets before it encodes a record, so only one
	 * record can be built at a time.
	 */
	ByteChunckWrite bytes = new ByteChunckWrite();

	/**
	 * Record tags stored as the first byte of each record. readAllEvents dispatches on them and
	 * throws on any other value, so logs already written depend on these exact numbers.
	 */
	final byte cmdAddFile = 0;
	final byte cmdAddFolder = 1;
	final byte cmdFirstHash = 2;
	final byte cmdChangeHash = 3;
	final byte cmdResizeHash = 4;
	final byte cmdNewVersion = 5;
	final byte cmdRemoveFile = 6;
	final byte cmdRemoveFolder = 7;
	final byte cmdSetLastModified = 8;
	final byte cmdSetFileSize = 9;
	final byte cmdSetFormatVersion = 10;

	/**
	 * Opened only by the disk-backed constructor; read-only stores leave it null, and every write
	 * method needs it.
	 */
	WriteStore ws;
	public Version currentVersion;
	/**
	 * Next ids to hand out. Replay sets each one to one past the last id read, so newly appended
	 * records continue the sequence.
	 */
	public int nextFileId = 1;	
	public int nextFolderId = 1;
	/**
	 * Filled only by the byte-array constructor: each version is added with its status text once
	 * its events have been replayed.
	 */
	public ArrayList<Version> versions;
	/**
	 * Snapshots of the tracked files, each paired with its folder, taken at the end of each
	 * version.
	 */
	public ArrayList<TrackFile> fileVersions = new ArrayList<>();
	
	/**
	 * Ids whose history goes into fileVersions: the id passed to openReadOnly, plus every file
	 * whose name matches trackFileName.
	 */
	private HashSet<Integer> trackFileIds = new HashSet<>();
	private byte[] trackFileName;
	
	/**
	 * Lookups pass a newly built probe object, made from a folder id and a name or from a folder
	 * name alone, and get back the stored instance; the id maps hold the same objects keyed by id.
	 */
	public FindableHashSet<NFile> files = new FindableHashSet<>(20000, (float)0.95);
	public FindableHashSet<NFolder> folders = new FindableHashSet<>(2000, (float)0.95);
	public TIntObjectMap<NFile> filesById = new TIntObjectHashMap<>(20000, (float)0.95);
	public TIntObjectMap<NFolder> foldersById = new TIntObjectHashMap<>(2000, (float)0.95);
	
	/**
	 * Counts for the current scan; prepareStoreForNewFiles resets them and getChangesStatus
	 * reports them.
	 */
	public int insertedFiles;
	public int insertedFolders;
	public int removedFiles;
	public int removedFolders;
	
	/**
	 * Per-version counters for the status text: added counts first-hash records, deleted counts
	 * remove-file records, and changes holds each file with a changed hash only once. All are
	 * cleared when a version's status is written.
	 */
	private int added;
	private int deleted;
	public THashSet<NFile> changes = new THashSet<>(2000, (float)0.95);

	public void delete() throws Exception {
		
		close(); // an open write store keeps the file from being deleted
		File file = new File(storeFilePath);
		if(file.exists()) {
			Common.tryDelete(file, 3);
		}
		
		// Set only after close, because close returns early once this is true; any later close
		// call then does nothing.
		isDeleted = true;
	}
	
	/**
	 * Without a root folder the app data folder is used. Each backup gets its own log at
	 * root/paths/backup-guid.
	 */
	public static PathStore create(Backup backup, String rootFolder) throws Exception {		
		
		if(rootFolder == null) {
			rootFolder = Common.appDataFolder;
		}
		rootFolder = StringFunc.pathCombine(rootFolder, "paths");
		return new PathStore(rootFolder, "backup-" + backup.guid);
	}
	
	public static PathStore openReadOnly(byte[] bytes, Date readUntilDateVersion) throws Exception {

		return new PathStore(bytes, readUntilDateVersion, 0, null);
	}
	
	public static PathStore openReadOnly(byte[] bytes, int fileId, byte[] fileName) throws Exception {
		
		return new PathStore(bytes, null, fileId, fileName);
	}
	
	/**
	 * Replays an in-memory log. With a cutoff date it stops at the first version marker dated
	 * after that date. The final two calls close the last version read, since no later marker did
	 * so.
	 */
	private PathStore(byte[] data, Date readUntilDateVersion, int fileId, byte[] fileName) throws Exception {
		
		trackFileName = fileName;
		if(fileId > 0) {
			trackFileIds.add(fileId);
		}
		versions = new ArrayList<>();
		
		ReadStore rs = new ReadStore(data);
		readAllEvents(rs, readUntilDateVersion);
		rs.close();
		
		trackFilesInLastVersion();
		trackStatusInLastVersion(currentVersion);
	}		
	
	/**
	 * The whole log is replayed before the WriteStore is opened, so the next ids and the format
	 * version are known before anything is appended.
	 */
	private PathStore(String folder, String fileName) throws Exception {		
		
		new File(folder).mkdirs();
		storeFilePath = StringFunc.pathCombine(folder, fileName);
		ReadStore rs = new ReadStore(storeFilePath);
		readAllEvents(rs, null);
		rs.close();
		Log.write("PathStore location from disk " + storeFilePath);
		Log.write("PathStore loaded bytes from disk " + rs.totalBytes);
		Log.write("PathStore total folders/folders : " + folders.size() + " / " + files.size());
		
		ws = new WriteStore(storeFilePath, true);
		
		// A log without a format record is upgraded here. Add-file records written from now on
		// therefore include a size, which addOrConfirmFile always writes.
		if(formatVersion == 0) {
			setFormatVersion(1);
		}
	}
	
	public byte[] getFileAsBytes() throws IOException {
		return Files.readAllBytes(Paths.get(storeFilePath));
	}
	
	/**
	 * Starts a scan by marking every known file and folder unconfirmed. Anything that
	 * addOrConfirmFile or addOrConfirmFolder does not confirm again is removed afterwards.
	 */
	public void prepareStoreForNewFiles() throws IOException {
		removedFolders = 0;
		removedFiles = 0;
		insertedFolders = 0;
		insertedFiles = 0;
		for (NFile file : files) {
			file.isConfirmed = false;
		}
		for (NFolder folder : folders) {
			folder.isConfirmed = false;
		}
	}
	
	public void removeFilesAndFoldersNotConfirmed() throws IOException {
				
		// Candidates are gathered first because removeFile changes the set being iterated.
		ArrayList<NFile> filesToRemove = new ArrayList<>();
		for (NFile file : files) {
			if(!file.isConfirmed)
				filesToRemove.add(file);
		}
		for (NFile file : filesToRemove) {
			removeFile(file);
		}
		removedFiles = filesToRemove.size();
		
		ArrayList<NFolder> foldersToRemove = new ArrayList<>();
		for (NFolder folder : folders) {
			if(!folder.isConfirmed)
				foldersToRemove.add(folder);
		}
		for (NFolder folder : foldersToRemove) {
			removeFolder(folder);
		}
		removedFolders = foldersToRemove.size();
	}
	
	/**
	 * Bytes written to the log so far, or 0 for a read-only store.
	 */
	public int getPosition() {
		if(ws == null) return 0;
		return ws.size;
	}
	
	public void flushToDisk() throws IOException {
		if(ws == null) return;
		ws.force();
	}
	
	public void close() throws IOException {
		if(ws == null || isDeleted) return;
		ws.close();
		ws = null;
	}
		
	/**
	 * Applies records in log order until getNextRecord returns null. An empty store returns at
	 * once, leaving currentVersion and all the counters unset.
	 */
	public void readAllEvents(ReadStore rs, Date date) throws Exception {
		
		if(rs.totalBytes == 0) return;
		
		while(true) {			
			ByteChunckRead byteArray = rs.getNextRecord();	
			if(byteArray == null) {
				break;
			}
			byte firstByte = byteArray.readByte();
			
			switch (firstByte) {
			
				case cmdAddFile: {					
					if(log) Log.write("cmdAddFile");
					readNewFile(byteArray);
					break;
				}
				case cmdAddFolder: {
					if(log) Log.write("cmdAddFolder");
					readNewFolder(byteArray);
					break;
				}				
				case cmdFirstHash: {
					added++;
					if(log) Log.write("cmdFirstHash");
					readFirstHash(byteArray);
					break;
				}				
				case cmdChangeHash: {
					if(log) Log.write("cmdChangeHash");
					readChangeHash(byteArray);
					break;
				}
				case cmdResizeHash: {
					if(log) Log.write("cmdResizeHash");
					readResizeHash(byteArray);
					break;
				}
				case cmdNewVersion: {
					if(log) Log.write("cmdNewVersion");
					// readNewVersion has already made the new marker currentVersion, so on an
					// early return currentVersion names that marker while none of its events are
					// applied.
					readNewVersion(byteArray);
					//si la fecha parcial es mayor, sal del loop
					if(date != null && date.before(currentVersion.date)) {
						return;
					}
					break;
				}
				case cmdRemoveFile: {
					deleted++;
					if(log) Log.write("cmdRemoveFile");
					readRemoveFile(byteArray);
					break;
				}
				case cmdRemoveFolder: {
					if(log) Log.write("cmdRemoveFolder");
					readRemoveFolder(byteArray);
					break;
				}
				case cmdSetLastModified: {
					if(log) Log.write("cmdSetLastModified");
					readSetLastModified(byteArray);
					break;
				}
				case cmdSetFileSize: {
					if(log) Log.write("cmdSetFileSize");
					readSetFileSize(byteArray);
					break;
				}
				case cmdSetFormatVersion: {
					if(log) Log.write("cmdSetFormatVersion");
					readSetFormatVersion(byteArray);
					break;
				}
				default: {
					throw new Exception("Cannot read " + firstByte);
				}
			}
		}
	}
	
	public void readSetFormatVersion(ByteChunckRead byteArray) throws Exception {

		formatVersion = byteArray.readVarInt();
		Log.write("formatVersion changed to "+formatVersion);
	}
	
	/**
	 * The id must belong to a file added earlier in the log and not yet removed, since
	 * filesById.get returns null otherwise.
	 */
	public void readSetFileSize(ByteChunckRead byteArray) throws Exception {
		
		int id = byteArray.readVarInt();
		long fileSize = byteArray.readVarLong();
		NFile file = filesById.get(id);
		file.size = fileSize;
	}
	
	public void readSetLastModified(ByteChunckRead byteArray) throws Exception {
		
		int id = byteArray.readVarInt();
		long lastModified = byteArray.readVarLong();
		NFile file = filesById.get(id);
		file.lastModified = lastModified;
	}
	
	/**
	 * Before switching, it records the tracked files and the status text for the version that just
	 * ended. At the first marker currentVersion is null, so no status is recorded.
	 */
	public void readNewVersion(ByteChunckRead byteArray) throws Exception {	
		
		int id = byteArray.readVarInt();
		long date = byteArray.readVarLong();
		trackFilesInLastVersion();
		trackStatusInLastVersion(currentVersion);
		currentVersion = new Version(id, date);
	}
	
	/**
	 * Copies each tracked file that exists and has all its hashes complete, along with its folder.
	 * The disk-backed store never adds tracked ids, so its loop adds nothing.
	 */
	private void trackFilesInLastVersion() {		
		if(fileVersions == null)
			return;		
		
		for(int fileId : trackFileIds) {
			NFile file = filesById.get(fileId);
			if(file != null && file.hashCompleted()) {
				NFolder folder = foldersById.get(file.folderId);
				TrackFile tf = new TrackFile(file, folder);
				fileVersions.add(tf);
			}
		}
	}
	
	/**
	 * Builds text such as "n files (incomplete), added: 2, deleted: 1". "(incomplete)" appears
	 * when any file's hashes are not complete, and counts of zero are left out.
	 */
	private void trackStatusInLastVersion(Version version) {
		if(versions == null)
			return;
		
		if(version == null)
			return;
				
		versions.add(version);
		
		boolean isComplete = true;
		for (NFile nf : files) {
			if(!nf.hashCompleted()) {
				isComplete = false;
				break;
			}
		}
		String status = Common.longToStr(files.size()) + " files";
		if(!isComplete)
			status += " (incomplete)";
				
		if(added > 0) {
			status += ", added: " + Common.longToStr(added);
		}		
		if(changes.size() > 0) {
			status += ", changed: " + Common.longToStr(changes.size());
		}
		if(deleted > 0) {
			status += ", deleted: " + Common.longToStr(deleted);
		}
		version.info = status;
		
		// Reset so that the next version counts only its own records.
		added = 0;
		deleted = 0;
		changes.clear();
	}
	
	public void readRemoveFile(ByteChunckRead byteArray) throws Exception {
		
		int id = byteArray.readVarInt();
		NFile file = filesById.get(id);
		files.remove(file);
		filesById.remove(id);
	}
	
	public void readRemoveFolder(ByteChunckRead byteArray) throws Exception {
		
		int id = byteArray.readVarInt();
		NFolder folder = foldersById.get(id);
		folders.remove(folder);
		foldersById.remove(id);
	}
	
	public void readResizeHash(ByteChunckRead byteArray) throws Exception {
		
		int id = byteArray.readVarInt();
		int newSize = byteArray.readVarInt();
		NFile file = filesById.get(id);
		file.ensureHashIdsSize(newSize);
	}
	
	private void readChangeHash(ByteChunckRead byteArray) {

		int id = byteArray.readVarInt();
		int index = byteArray.readVarInt();
		int hashId = byteArray.readVarInt();		
		NFile file = filesById.get(id);
		changes.add(file);
		file.setHash(index, hashId);
	}
	
	private byte[] readNewFolder(ByteChunckRead byteArray) {
	
		int id = byteArray.readVarInt();
		// The name is the rest of the record after the id, so no length is stored for it.
		byte[] name = byteArray.readLastBytes();
		nextFolderId = id + 1;
		NFolder folder = new NFolder(name);
		folder.id = id;
		cache(folder);
		return name;
	}
	
	private byte[] readNewFile(ByteChunckRead byteArray) {
		
		int id = byteArray.readVarInt();
		int folderId = byteArray.readVarInt();
		long lastModified = byteArray.readVarLong();
		long size = -1;
		// The size is read only if a format record of 1 or more came earlier in the log; otherwise
		// it stays -1.
		if(formatVersion > 0) {
			size = byteArray.readVarLong();
		}
		byte[] name = byteArray.readLastBytes();
		nextFileId = id + 1;

		NFile file = new NFile(folderId, name);
		file.id = id;
		file.size = size;
		file.lastModified = lastModified;

		cache(file);
		// When tracking by name, every file with that name becomes tracked, whatever its id or
		// folder.
		if(trackFileName != null && file.hasName(trackFileName)) {
			trackFileIds.add(file.id);
		}
		
		return name;		
	}
	
	/**
	 * Finds the folder by name, then the file by that folder's id and the file name. If either
	 * lookup fails, it throws, and the message includes the size of the set that was searched.
	 */
	public NFile getFileOrThrow(byte[] folderName, byte[] fileName) throws Exception {
		
		NFolder folder = folders.get(new NFolder(folderName));		
		if(folder == null) {
			throw new Exception("Could not find folder " + CryptoHelper.getHashFromDigest(folderName) + " among " + folders.size());
		}
		
		NFile file = files.get(new NFile(folder.id, fileName));
		if(file == null) {
			throw new Exception("Could not find file " + CryptoHelper.getHashFromDigest(fileName) + " among " + files.size());
		}
		return file;
	}
	
	/**
	 * Returns the known folder marked as confirmed. Otherwise it takes the next id, appends an
	 * add-folder record and caches the new folder.
	 */
	public NFolder addOrConfirmFolder(byte[] name) throws IOException {		
		
		NFolder folder = new NFolder(name);
		NFolder folderInSet = folders.get(folder);
		
		if(folderInSet != null) {
			folderInSet.isConfirmed = true;
			return folderInSet;
		}
		
		insertedFolders++;
		
		folder.isConfirmed = true;
		folder.id = nextFolderId++;
		
		bytes.reset();
		bytes.write(cmdAddFolder);
		bytes.writeVar(folder.id);
		bytes.write(name);
		ws.put(bytes);
		
		cache(folder);
		
		return folder;
	}
	
	/**
	 * Writes a record only when the value changes, so rescanning unchanged files adds nothing to
	 * the log; setFileSize works the same way.
	 */
	public void setLastModfied(NFile file, long lastModified) throws Exception {
		
		if(file.lastModified == lastModified) {
			return;
		}
		
		file.lastModified = lastModified;
		
		bytes.reset();
		bytes.write(cmdSetLastModified);
		bytes.writeVar(file.id);
		bytes.writeVar(lastModified);
		ws.put(bytes);
	}
	
	public void setFileSize(NFile file, long fileSize) throws Exception {

		if(file.size == fileSize) {
			return;
		}
		
		file.size = fileSize;
		
		bytes.reset();
		bytes.write(cmdSetFileSize);
		bytes.writeVar(file.id);
		bytes.writeVar(fileSize);
		ws.put(bytes);
	}
	
	public void setFormatVersion(int version) throws Exception {
		
		formatVersion = version;
		
		bytes.reset();
		bytes.write(cmdSetFormatVersion);
		bytes.writeVar(version);
		ws.put(bytes);
	}
	
	/**
	 * Lookup uses folder id and name only. A known file is just confirmed; its time and size are
	 * left to setLastModfied and setFileSize.
	 */
	public NFile addOrConfirmFile(byte[] name, int folderId, long lastModified, long size) throws Exception {
		
		NFile file = new NFile(folderId, name);
		NFile fileInSet = files.get(file);
		
		if(fileInSet != null) {
			fileInSet.isConfirmed = true;
			return fileInSet;
		}
		
		insertedFiles++;
		
		file.isConfirmed = true;
		
		file.id = nextFileId++;
		file.lastModified = lastModified;
		file.size = size;
		
		bytes.reset();
		bytes.write(cmdAddFile);
		bytes.writeVar(file.id);
		bytes.writeVar(folderId);
		bytes.writeVar(lastModified);
		// Always written, because the disk-backed constructor has set format 1 before the first
		// append.
		bytes.writeVar(size);
		bytes.write(name);
		ws.put(bytes);		
		cache(file);		
		return file;
	}
	
	private void cache(NFile file) {		
		files.add(file);
		filesById.put(file.id, file);
	}
	
	private void cache(NFolder folder) {
		folders.add(folder);
		foldersById.put(folder.id, folder);
	}
	
	/**
	 * Version ids count up from 1; on an empty log the first call writes version 1.
	 */
	public void setNewVersion(long startTime) throws Exception {
		
		int id = (currentVersion == null ? 0 : currentVersion.id);
		
		int nextId = id + 1;
		currentVersion = new Version(nextId, startTime);
		
		bytes.reset();
		bytes.write(cmdNewVersion);
		bytes.writeVar(nextId);
		bytes.writeVar(startTime);
		ws.put(bytes);
	}
	
	private void readFirstHash(ByteChunckRead byteArray) {

		int id = byteArray.readVarInt();
		int size = byteArray.readVarInt();
		NFile file = filesById.get(id);
		
		int orgSize = file.getHashCount();
		
		int[] hashIds = file.ensureHashIdsSize(orgSize + size);
		for (int i = 0; i < size; i++) {			
			hashIds[orgSize + i] = byteArray.readVarInt();		
		}
	}
		
	/**
	 * Splits the ids into records of at most 4000. For example, 9000 ids go out as 4000, 4000 and
	 * 1000, and the loop ends when the remainder is 0. readFirstHash appends each chunk after the
	 * hashes already present, which rebuilds the list in order. An empty array writes no record.
	 */
	public void setFirstHashes(NFile file, int[] hashIds) throws Exception {
		
		int index = 0;
		while(true) {
			int sublength = Math.min((hashIds.length-index), 4000);
			if(sublength == 0) {
				break;
			}		
			
			bytes.reset();
			bytes.write(cmdFirstHash);
			bytes.writeVar(file.id);
			bytes.writeVar(sublength);
			for (int i = 0; i < sublength; i++) {
				bytes.writeVar(hashIds[index+i]);
			}
			ws.put(bytes);
			
			index+=sublength;
		}
		//RAM
		file.setFirstHashIds(hashIds);
	}
	
	/**
	 * Replayed by readChangeHash, which also adds the file to changes for the version summary.
	 */
	public void changeHash(NFile file, int index, int hashId) throws Exception {
		
		bytes.reset();
		bytes.write(cmdChangeHash);
		bytes.writeVar(file.id);
		bytes.writeVar(index);
		bytes.writeVar(hashId);
		ws.put(bytes);
				
		file.setHash(index, hashId);
	}
	
	public void resizeHash(NFile file, int newSize) throws Exception {
		
		bytes.reset();
		bytes.write(cmdResizeHash);
		bytes.writeVar(file.id);
		bytes.writeVar(newSize);
		ws.put(bytes);
		
		file.ensureHashIdsSize(newSize);
	}
	
	public void removeFile(NFile file) throws IOException {
		
		bytes.reset();
		bytes.write(cmdRemoveFile);
		bytes.writeVar(file.id);
		ws.put(bytes);
		
		files.remove(file);
		filesById.remove(file.id);
	}
	
	/**
	 * Only the folder record is written; removeFilesAndFoldersNotConfirmed sweeps files before
	 * folders.
	 */
	public void removeFolder(NFolder folder) throws IOException {
		
		bytes.reset();
		bytes.write(cmdRemoveFolder);
		bytes.writeVar(folder.id);
		ws.put(bytes);
		
		folders.remove(folder);
		foldersById.remove(folder.id);
	}
	
	public String getCurrentStatus() {
		return "PathStore folders/files : " + folders.size() + " / " + files.size();
	}
	
	public String getChangesStatus() {
		return "Inserted files=" + insertedFiles + ", folders=" + insertedFolders + ". Removed files=" + removedFiles + ", folders=" + removedFolders;
		
	}
}
