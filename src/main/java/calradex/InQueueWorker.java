/*
 * Handles the packets that one connected user sends to the server, one packet on each pass of the
 * loop, on a thread tied to that user's id. loopImpl takes the next packet from the connection's
 * in-queue and hands it to work, which dispatches on packet type to backup bookkeeping, chunk
 * storage, snapshot exchange or file downloads. Most branches reply on the same connection, linked
 * to the request. A backup session keeps an order: NewBackupVersion opens a version, and later
 * PacketSnapshot and EncryptedFolderInfos packets must quote its id. Download work goes to one
 * FileSender that is started lazily and shared by all download packets.
 */
package calradex;

import java.io.IOException;
import java.util.Random;

import calradex.backupengine.FolderMapper;
import calradex.communication.Connection;
import calradex.communication.IntArray;
import calradex.communication.packets.BackupEnd;
import calradex.communication.packets.BackupList;
import calradex.communication.packets.BackupListRequest;
import calradex.communication.packets.DeleteBackup;
import calradex.communication.packets.EncryptedFileInfo;
import calradex.communication.packets.EncryptedFolderInfo;
import calradex.communication.packets.EncryptedFolderInfos;
import calradex.communication.packets.FileChunkTransfer;
import calradex.communication.packets.FileDownloadAbort;
import calradex.communication.packets.FileDownloadAwaiting;
import calradex.communication.packets.FileDownloadRequest;
import calradex.communication.packets.FileDownloadRequests;
import calradex.communication.packets.NewBackupVersion;
import calradex.communication.packets.PacketAck;
import calradex.communication.packets.PacketBackup;
import calradex.communication.packets.PacketError;
import calradex.communication.packets.PacketSnapshot;
import calradex.communication.packets.PacketSnapshotRequest;
import calradex.communication.packets.Ping;
import calradex.communication.packets.RequestBackup;
import calradex.communication.packets.SocketPacket;
import calradex.domain.Backup;
import calradex.recover.FileSender;
import calradex.recover.FileSenderJob;
import calradex.storage.AlreadyAddedException;
import calradex.storage.DomainRepository;
import calradex.storage.HashStore;
import calradex.storage.NFile;
import calradex.storage.PathStore;
import calradex.storage.SlimHashMap;

public class InQueueWorker extends InterruptibleThread {

	/**
	 * Supplies the incoming packets, carries every reply and error, and gives the user whose quota
	 * and ownership are checked.
	 */
	Connection connection;

	public InQueueWorker(Connection connection) {
		super("InQueueWorker", connection.user.id, false);

		this.shutDownGraceFullyOnExit = true;

		this.connection = connection;
	}

	@Override
	public void loopImpl() throws Exception {
		SocketPacket message = connection.getFromInQueue();
		// Captured before work runs, so an error reply can still be linked to the request that
		// failed.
		int correlationId = message.correlationId;

		try {
			work(message);

		} catch (ProcessException ex) {
			Log.write("Processing failed: " + ex.getMessage());
			Log.write("Sending PacketError");
			PacketError error = new PacketError(ex.cmd, ex.getMessage(), ex.code);
			// Only a positive correlation id is linked to the error; otherwise the error goes out
			// as an unsolicited packet.
			if (correlationId > 0) {
				error.setAsResponseTo(correlationId);
			}
			connection.send(error);

		} catch (Exception ex) {
			Log.write("Unexpected Exception");
			PacketError error = new PacketError(PacketError.ABORT, "Uknown Error");
			if (correlationId > 0) {
				error.setAsResponseTo(correlationId);
			}
			connection.send(error);
			// The client is told first, then the exception is rethrown so the failure still leaves
			// loopImpl.
			throw ex;
		}
	}

	/**
	 * Created on first use by getFileSender; null until a download-related packet arrives.
	 */
	FileSender fileSender;

	/**
	 * Creates, starts and registers the sender as a child thread on the first call, then returns
	 * that same instance on every later call.
	 */
	private FileSender getFileSender() {
		if (fileSender == null) {
			fileSender = new FileSender(connection);
			fileSender.start();
			childThreads.add(fileSender);
		}
		return fileSender;
	}

	Random rnd = new Random();

	public void work(SocketPacket message) throws Exception {

		if (message instanceof Ping) {
			Ping extra = (Ping) message;
			answerWithAck(extra, extra.message);

		} else if (message instanceof BackupEnd) {
			BackupEnd extra = (BackupEnd) message;

			Backup backup = getBackup(extra.backupId);
			// The incoming packet itself is reused as the reply, filled with the backup's status.
			extra.setAsResponseTo(extra);
			extra.status = backup.getInfo();
			connection.send(extra);

			Log.write("Remote backup finshed");

		} else if (message instanceof FileDownloadAbort) {
			FileDownloadAbort extra = (FileDownloadAbort) message;
			getFileSender().abort(extra.downloadSession);

		} else if (message instanceof FileChunkTransfer) {

			FileChunkTransfer chunck = (FileChunkTransfer) message;
			Backup backup = getBackup(chunck.backupId);

			// The storage quota is checked before the chunk is written, so a user already over the
			// allowance gets the abort path.
			if (connection.user.missingBytesInStorage() > 0) {
				ProcessException.makeAbortException("Max space " + Common.bytesToString(connection.user.bytesAllowed) + " exceeded");
			}

			connection.user.lastInboundFileChunckTransfer = System.currentTimeMillis();
			HashStore hashStore = backup.getHashStore();

			try {
				// A chunk that is already stored raises AlreadyAddedException and skips
				// addToUsedBytes, so a resent chunk is acknowledged but never counted twice
				// against the quota.
				hashStore.add(chunck.hash, chunck.alder32, chunck.data);
				connection.user.addToUsedBytes(chunck.data.length);

			} catch (AlreadyAddedException ex) {
				// ok
			} catch (IOException ex) {
				ProcessException.makeAbortException("Storage seems corrupted");
			}

			// The ack carries the chunk's id as text.
			answerWithAck(chunck, "" + chunck.id);

		} else if (message instanceof FileDownloadRequests) {
			FileDownloadRequests extra = (FileDownloadRequests) message;
			Backup backup = getBackup(extra.backupId);

			// Each request becomes its own job with the shared backup, correlation id and session;
			// no reply is sent here because the FileSender answers.
			for (FileDownloadRequest r : extra.list) {
				FileSenderJob job = new FileSenderJob();
				job.backup = backup;
				job.correlationId = extra.correlationId;
				job.downloadSession = extra.downloadSession;
				job.downloadId = r.downloadId;
				job.retryNo = r.retryNo;
				job.hashes = r.hashes;
				job.fromIndex = r.fromIndex;
				getFileSender().add(job);
			}
			return;

		} else if (message instanceof FileDownloadAwaiting) {

			FileDownloadAwaiting extra = (FileDownloadAwaiting) message;
			extra.setAsResponseTo(extra);
			// Asking for the awaiting count also starts a FileSender if none exists yet.
			extra.inQueue = getFileSender().getAwaiting();
			connection.send(extra);

		} else if (message instanceof PacketSnapshotRequest) {
			PacketSnapshotRequest extra = (PacketSnapshotRequest) message;

			Log.write("Recived PacketSnapshotRequest " + extra.backupGuid);

			Backup backup = getBackup(extra.backupGuid);
			PathStore pathStore = backup.getPathStore();
			SlimHashMap hashMap = backup.getHashStore().getAllHashes();

			PacketSnapshot snapshot = new PacketSnapshot();
			snapshot.setAsResponseTo(extra);

			snapshot.backupGuid = extra.backupGuid;
			// Folders and files are sent in encrypted form, together with the raw internal hash
			// data.
			snapshot.foldersEncrypted = FolderMapper.mapEncrypted(pathStore.folders, pathStore.files);
			snapshot.hashes = new IntArray(hashMap.getInternalData());

			Log.write("Sending hashes=" + hashMap.size() + ", files=" + pathStore.files.size());
			connection.send(snapshot);

		} else if (message instanceof RequestBackup) {
			RequestBackup extra = (RequestBackup) message;

			Backup backup = getBackup(extra.backupGuid);

			extra.setAsResponseTo(extra);
			extra.backupIdOnServer = backup.id;
			// The reply carries the server-side id together with the whole path store as bytes.
			extra.response = backup.getPathStore().getFileAsBytes();

			connection.send(extra);

		} else if (message instanceof NewBackupVersion) {

			NewBackupVersion extra = (NewBackupVersion) message;
			// Unlike the other branches, the backup is created when the guid is unknown;
			// checkBackup then rejects it if it belongs to another user or is marked for deletion.
			Backup backup = DomainRepository.instance.getOrCreateBackupByGuid(extra.backupGuid, connection.user);
			checkBackup(backup, extra.backupGuid);

			backup.encryptedName = extra.encryptedName;
			backup.computerName = extra.computerName;
			backup.lastStart = Common.getNow();

			// The backup metadata is flushed before the new version is opened in the path store.
			DomainRepository.instance.flushBackups();

			PathStore pathStore = backup.getPathStore();
			pathStore.setNewVersion(extra.startTime);

			Log.write("New version started " + pathStore.currentVersion);

			extra.setAsResponseTo(extra);
			// The client must quote this version id in its later PacketSnapshot and
			// EncryptedFolderInfos packets.
			extra.backupVersion = pathStore.currentVersion.id;
			extra.backupId = backup.id;
			connection.send(extra);

		} else if (message instanceof PacketSnapshot) {
			PacketSnapshot extra = (PacketSnapshot) message;

			Backup backup = getBackup(extra.backupGuid);
			PathStore pathStore = backup.getPathStore();

			// A snapshot for any version other than the current one takes the restart path.
			if (pathStore.currentVersion.id != extra.backupVersion) {
				ProcessException.wrongVersionSentRestart();
			}

			Log.write("before: " + pathStore.getCurrentStatus());
			// Every folder and file the client lists is confirmed between this call and
			// removeFilesAndFoldersNotConfirmed, so the removal acts on entries this snapshot left
			// out.
			pathStore.prepareStoreForNewFiles();

			for (EncryptedFolderInfo f : extra.foldersEncrypted) {

				int folderId = pathStore.addOrConfirmFolder(f.name).id;
				for (EncryptedFileInfo s : f.files) {
					pathStore.addOrConfirmFile(s.name, folderId, s.lastModified, s.size);
				}
			}

			pathStore.removeFilesAndFoldersNotConfirmed();
			pathStore.flushToDisk();

			Log.write(pathStore.getChangesStatus());
			// The ack returns the change summary to the client.
			answerWithAck(extra, pathStore.getChangesStatus());

			return;

		} else if (message instanceof EncryptedFolderInfos) {
			EncryptedFolderInfos extra = (EncryptedFolderInfos) message;

			Backup backup = getBackup(extra.backupId);

			PathStore pathStore = backup.getPathStore();

			if (pathStore.currentVersion.id != extra.backupVersion) {
				ProcessException.wrongVersionSentRestart();
			}

			HashStore hashStore = backup.getHashStore();
			// Pending inserts are flushed before the client's hashes are translated to ids.
			hashStore.flushInserts();

			int newHashCount = 0;
			int changedHashCount = 0;
			int files = 0;

			for (EncryptedFolderInfo encFolder : extra.folders) {

				for (EncryptedFileInfo encFile : encFolder.files) {
					files++;

					// The file must already be known from an earlier PacketSnapshot of this
					// version.
					NFile file = pathStore.getFileOrThrow(encFolder.name, encFile.name);

					int[] hashIds = hashStore.transfromToIds(encFile.hashes);

					// Any hash with no stored chunk means the client sent an incomplete upload, so
					// the restart path is taken before the file is touched.
					for (int i = 0; i < hashIds.length; i++) {
						if (hashIds[i] == HashStore.NOHASH) {
							ProcessException.makeRestartException("Missing chunck");
						}
					}

					if (file.hashNotSet()) {
						pathStore.setFirstHashes(file, hashIds);
						newHashCount += hashIds.length;

					} else {
						// Example: a stored file with 3 hashes that now arrives with 4 is resized
						// to 4 first, then all 4 positions are compared and only the differing
						// ones are rewritten.
						if (encFile.hashes.size() != file.getHashCount()) {
							pathStore.resizeHash(file, encFile.hashes.size());
						}

						for (int i = 0; i < hashIds.length; i++) {
							if (file.getHash(i) != hashIds[i]) {
								changedHashCount++;
								pathStore.changeHash(file, i, hashIds[i]);
							}
						}
					}

					pathStore.setFileSize(file, encFile.size);
					pathStore.setLastModfied(file, encFile.lastModified);

				}
			}

			pathStore.flushToDisk();

			Log.write("Recieved folders/files " + extra.folders.size() + "/" + files + " with new/changed hashes " + newHashCount + "/" + changedHashCount);
			answerWithAck(extra, null);
			return;

		} else if (message instanceof DeleteBackup) {
			DeleteBackup extra = (DeleteBackup) message;
			Backup backup = getBackup(extra.backupGuid);

			// The backup is only marked here; the ack goes out right away.
			UserBackupManager.markBackupForDeletion(backup);
			answerWithAck(extra, null);

		} else if (message instanceof BackupListRequest) {

			BackupList list = new BackupList();
			for (Backup backup : DomainRepository.instance.getBackupsByUserId(connection.user.id)) {
				PacketBackup pb = new PacketBackup();
				pb.backupGuid = backup.guid;
				pb.computerName = backup.computerName;
				pb.encryptedName = backup.encryptedName;
				list.backups.add(pb);
			}

			list.setAsResponseTo(message);
			connection.send(list);
			return;

		} else {
			// Unknown packet types are only logged and get no reply.
			Log.write("UNHANDLED PACKET " + message);
		}

	}

	/**
	 * Lookup by numeric server id; the id as text becomes the identifier in the error message.
	 */
	private Backup getBackup(int id) throws ProcessException {

		Backup backup = DomainRepository.instance.getBackupById(id);
		return checkBackup(backup, "" + id);
	}

	private Backup getBackup(String guid) throws ProcessException {

		Backup backup = DomainRepository.instance.getBackupByGuid(guid);
		return checkBackup(backup, guid);
	}

	private Backup checkBackup(Backup backup, String indentifyer) throws ProcessException {

		// A missing backup, one marked for deletion and one owned by another user all give the
		// same not-found error, so the client cannot tell the three apart.
		if (backup == null || backup.markedForDelete || connection.user.id != backup.userId) {
			ProcessException.makeAbortException("Backup doesn't exists: " + indentifyer, PacketError.CODE_BACKUP_NOT_FOUND);
		}

		return backup;
	}

	/**
	 * Links the ack to the request; message may be null.
	 */
	private void answerWithAck(SocketPacket reponseTo, String message) throws InterruptedException {

		PacketAck ack = new PacketAck();
		ack.setAsResponseTo(reponseTo);
		ack.message = message;
		connection.send(ack);
	}

}
