/*
 * Runs one backup on its own thread. It starts a FileSnapshotThread to index the folders while it
 * waits for an online connection to the backup host. It then registers a new backup version with
 * the server, downloads the server's known hashes and sends the encrypted folder paths. Each
 * indexed file is either skipped as already complete or read chunk by chunk: chunks the server
 * lacks go through ChunksSender, and file entries are batched through FileInfoBatcher. A final
 * BackupEnd closes the version, and the running flag, cleared from another thread by stopAndWait,
 * is polled between steps and chunks so the work can stop early.
 */
package calradex.backupengine;

import java.io.File;

import liststore2.ListStoreException;

import calradex.Common;
import calradex.Log;
import calradex.communication.Connection;
import calradex.communication.ConnectionManager;
import calradex.communication.packets.BackupEnd;
import calradex.communication.packets.FileChunkTransfer;
import calradex.communication.packets.NewBackupVersion;
import calradex.communication.packets.PacketAck;
import calradex.communication.packets.PacketSnapshot;
import calradex.communication.packets.PacketSnapshotRequest;
import calradex.cryptography.FileHashAndEncrypter;
import calradex.cryptography.StringEncrypter;
import calradex.domain.BackupSetting;
import calradex.domain.BackupSnapshot;
import calradex.domain.FileInfo;
import calradex.domain.FolderInfo;
import calradex.domain.Hash;
import calradex.domain.HashList;
import calradex.storage.DomainRepository;

/*
 * A thread to run a backup from.
 */
public class BackupThread extends Thread
{
    /**
     * Volatile because stopAndWait writes it from another thread while the backup thread reads it
     * through hasBeenAborted.
     */
    volatile boolean running = true; // set to false if stop is requested
    FileSnapshotThread snapshotThread;
    BackupSetting backup;
    BackupSnapshot snapshot;
    ConnectionHandler connectionHandler;
    /**
     * Both this version number and the server-side ID are taken from the NewBackupVersion response
     * in requestServerState. They are then carried by the paths packet, the chunk transfers, the
     * file batches and BackupEnd.
     */
    int backupVersioNo;
    int backupIdOnServer;
    BackupManager backupManager;
    /**
     * Both are built in run from the backup's clear-text password before runBackup starts. The
     * encrypter encrypts names and paths sent out, and the decrypter is handed to the snapshot to
     * read the server's state.
     */
    StringEncrypter stringEncrypter;
    StringEncrypter stringDecrypter;
    int uploadedFiles; // Number of files uploaded in this backup
    long startTime;
    /**
     * Never null, because setListener replaces null with a VoidBackupListener, so the many
     * listener calls need no null check.
     */
    private IBackupListener listener = new VoidBackupListener();
    /**
     * Created in runBackup only once a connection is obtained, so the finally in run closes it
     * only when that point was reached.
     */
    ChunksSender chunksSender;
    /**
     * True when the run comes from a schedule; it tags the start log line and makes doBackup
     * update lastScheduledStart.
     */
    boolean scheduled;

    
    public BackupThread(final BackupSetting backup, BackupManager backupManager, boolean scheduled) {
        setName("BackupThread-" + backup.id);
        this.backup = backup;
        this.backupManager = backupManager;
        this.scheduled = scheduled;
    }

    // Stop the backup thread and exit
    public void stopAndWait() {
        Log.write("Stopping backup " + backup.getLogName());
        // The flag is cleared first and the thread then interrupted, which ends blocking waits
        // such as the chunk queue offer or wait with InterruptedException. The join then waits for
        // the cleanup in run's finally block to complete.
        running = false;
        interrupt();
        Common.tryJoin(this);
        Log.write("Stopped backup " + backup.getLogName());
    }

    public void setListener(IBackupListener listener) {
        if(listener == null)
            this.listener = new VoidBackupListener();
        else
            this.listener = listener;
    }

    @Override
    public void run() {
        startTime = System.currentTimeMillis();
        String str = scheduled ? " (scheduled)" : "";
        writeBackupLog("Starting" + str + " version " + Common.version + " / ID " + backup.guid);
        // Every exit, including an interrupt that is swallowed without a status, runs the finally
        // block; the catch blocks only record why the backup stopped.
        try {
            // A restore-only backup or one without a password fails here, before any thread or
            // connection is created, and lands in the generic error branch.
            if (backup.onlyRestore)
                throw new Exception("Only for Restoring");
            String pass = backup.getCleanTextPassword();
            if (Common.isNullOrEmpty(pass))
                throw new Exception("Missing password");
            stringEncrypter = new StringEncrypter(pass, true); // encryption
            stringDecrypter = new StringEncrypter(pass, false); // decryption
            runBackup();
        } catch (InterruptedException e) {
        } catch (RestartException ex) {
            String msg = "Restaring: " + ex.getMessage();
            backup.setStatus(msg);
            writeBackupLog(msg);
            // A RestartException asks the manager to start this backup again when ready, and this
            // thread still runs its finally cleanup before ending.
            BackupManager.instance.startWhenReady(backup);
            return;
        } catch (AbortException ex) {
            String msg = "Aborting: " + ex.getMessage();
            backup.setStatus(msg);
            writeBackupLog(msg);
            return;
        } catch (Exception ex) {
            String msg = "Unexpected Error: " + ex.getMessage();
            backup.setStatus(msg);
            writeBackupLog(msg);
            return;
        } finally {
            // Cleanup first unregisters the chunk sender from the connection. It then stops and
            // joins the indexing thread, which may still be walking folders if the backup failed
            // early. Finally it removes the backup from the manager and marks it ended.
            writeBackupLog("Finished. " + uploadedFiles + " files uploaded");
            if (chunksSender != null)
                chunksSender.close();
            if (snapshotThread != null) {
                snapshotThread.requestStop();
                Common.tryJoin(snapshotThread);
            }
            backupManager.remove(backup.guid);
            backup.backupEnded();
        }
    }

    /**
     * Each line goes both to the listener's current-file display and to the backup's own log.
     */
    private void writeBackupLog(String line) {
        listener.currentFile(line);
        backup.log(line);
    }

    // The actual backup work handler method
    public void runBackup() throws Exception {
        backup.backupStarted();
        Log.write("Starting FileSnapshot thread " + backup);
        // Indexing starts before the connection wait so that the two overlap, and the snapshot is
        // collected only after the connection is online.
        snapshotThread = new FileSnapshotThread(backup);
        snapshotThread.start(); // run in background to index folders
        backup.isConnecting = true;

        if (backup.backupHost == null)
            throw new Exception("Backup not attached to Friend");

        Connection connection = ConnectionManager.instance.getOnlineConnectionAndWait(backup.backupHost);
        // Both helpers share one connection: ConnectionHandler carries request/response packets,
        // and ChunksSender carries asynchronous chunk uploads matched to their acks.
        connectionHandler = new ConnectionHandler(connection);
        chunksSender = new ChunksSender(connection, backup);

        backup.isConnecting = false;

        // These stop checks return without setting a status, so an aborted run never reports Done.
        if (hasBeenAborted())
            return;
        // Any indexing error is rethrown here as an Exception. The following flush saves the file
        // totals that the indexing thread wrote into the backup settings.
        snapshot = snapshotThread.waitToFinishAndThrowExceptionOnError();
        DomainRepository.instance.flushBackupSettings();
        if (hasBeenAborted())
            return;

        snapshot.trimMemory();  // Release some memory before the heavy work
        writeBackupLog("Total files in the backup:  " + snapshot.totalFiles);

        // doBackup returns false when stopped in the middle of the files, and the backup is then
        // not marked finished.
        boolean finished = doBackup();
        if (finished) {
            backup.finished();
            DomainRepository.instance.flushBackupSettings();
            
            String str = uploadedFiles + " files uploaded";
            // Example: one upload gives "Done. 1 file uploaded", while 0 or 3 give "Done. 0 files
            // uploaded" or "Done. 3 files uploaded".
            if (uploadedFiles == 1)
                str = "1 file uploaded";
            
            backup.setStatus("Done. " + str);
        }
    }

    private boolean hasBeenAborted() {
        if (!running)
            return true;
        return false;
    }

    // Send a request to the server that a new backup is starting.
    // Response is the known/complete status of the backup on the server.
    private void requestServerState() throws RestartException, AbortException, InterruptedException {
        Log.write("Starting new backup on server ...");
        NewBackupVersion newBackup = new NewBackupVersion();
        newBackup.backupGuid = backup.guid;
        newBackup.startTime = Common.getNow().getTime();
        newBackup.computerName = Common.getComputerName();
        newBackup.encryptedName = stringEncrypter.encrypt("PREFIX" + backup.name);
        // The new version is registered before anything else because its response supplies the
        // version number and server ID. isCreatedRemote is set only after that response is in
        // hand.
        NewBackupVersion newBackupResponse = connectionHandler.sendWithRetryAwaitResponse(newBackup, NewBackupVersion.class);
        backup.isCreatedRemote = true;
        backupVersioNo = newBackupResponse.backupVersion;
        backupIdOnServer = newBackupResponse.backupId;
        writeBackupLog("Backup version: " + backupVersioNo);
        Log.write("Backup version on server " + backupVersioNo);
        Log.write("Requesting server state ...");
        PacketSnapshotRequest request = new PacketSnapshotRequest();
        request.backupGuid = backup.guid;
        PacketSnapshot ps = connectionHandler.sendWithRetryAwaitResponse(request, PacketSnapshot.class);    // receive the server state as PacketSnapshot
        int hashes = ps.hashes.arr.length / 5;
        Log.write("Received " + hashes + " hashes");
        backup.setStatus("Decrypting backup state");
        // Server hashes are loaded before the completed-file marking. doBackup later relies on
        // both through isOnServerAddIfNot and isOnServerCompletedWithSameLastModified.
        snapshot.setServerHashes(ps.hashes.arr);
        snapshot.markCompletedOnServer(ps, stringDecrypter);
    }

    // Send all the paths found to the server
    private void sendPathsToServer() throws RestartException, AbortException, InterruptedException {
        Log.write("Sending paths to server");
        PacketSnapshot pathsSnapshot = new PacketSnapshot();
        pathsSnapshot.backupGuid = backup.guid;
        // Folder paths are sent encrypted together with this version number, and the message of
        // the returned ack becomes the cycle list status and a log line.
        pathsSnapshot.foldersEncrypted = FolderMapper.mapEncrypted(snapshot.folders, stringEncrypter);
        pathsSnapshot.backupVersion = backupVersioNo;
        PacketAck ack = connectionHandler.sendWithRetryAwaitResponse(pathsSnapshot, PacketAck.class);
        backup.cycleList.setStatusFromServer(ack.message);
        writeBackupLog(ack.message);
        Log.write("Done");
    }

    // The actual backup.
    // Iterates over all folders and all files and send them in encrypted form to the server.
    // Througout the backup it calls backup.addToBytesBackedUp when new
    // file byte areas are either uploaded or they already exist on the server.
    private boolean doBackup() throws ListStoreException, RestartException, AbortException, InterruptedException {
        // Start times are saved and flushed before any server exchange, so they are stored even if
        // requestServerState fails.
        backup.lastStart = Common.getNow();
        if(scheduled)
            backup.lastScheduledStart = Common.getNow();
        DomainRepository.instance.flushBackupSettings();
        backup.setStatus("Downloading backup state");
        requestServerState();
        backup.setStatus("Sending paths");
        sendPathsToServer();

        long totalBytesWhenHashing = 0;
        int filesProcessed = 0;
        // One hasher/encrypter and one batcher serve the whole run. The hasher is pointed at each
        // file with setFile and closed in the per-file finally block.
        FileHashAndEncrypter encrypterAndHasher = new FileHashAndEncrypter(backup.getCleanTextPassword());
        FileInfoBatcher batcher = new FileInfoBatcher(backupIdOnServer, connectionHandler, stringEncrypter, backupVersioNo);
        backup.setStatus(null);

        for (FolderInfo folderInfo : snapshot.folders) {
            for (FileInfo fileInfo : folderInfo.fileInfos) {
                boolean currentFileIsUploaded = false;  // If set to true one or more chunk from the current file has been uploaded
                if (hasBeenAborted())
                    return false;

               // Worked case: modulus 0 forces hashing of every file. With modulus 7, only files
               // whose folder-computed modulus equals backup.modulusCheckNo are forced, and the
               // others may be skipped if already complete on the server. A negative modulus
               // forces none.
               boolean forceHashCalculation = (backup.strategy.modulus == 0);
                if (backup.strategy.modulus > 0)
                    forceHashCalculation = (folderInfo.getModulus(fileInfo, backup.strategy.modulus) == backup.modulusCheckNo);
       
                // Hash the file and compare with what is already on the server, unless the file is
                // known complete on the server with the same last modified and no forced hash check is due.
                if (!forceHashCalculation && fileInfo.isOnServerCompletedWithSameLastModified) {
                    // All hashes for this file matches those on the server and the lastmodified matches too.
                    // Just skip to the next
                    backup.addToBytesBackedUp(fileInfo.size);
                    
                } else {
                    // The folder is set on the batcher before the file is read, since addFile puts
                    // the entry under the batcher's current folder.
                    try {
                        batcher.addFolder(folderInfo.path); // Set current folder
                        File file = folderInfo.getFile(fileInfo);   // File to backup
                        String currentFile = file.getAbsolutePath() + " / " + Common.bytesToString(fileInfo.size);
                        backup.cycleList.setCurrentFile(currentFile);
                        listener.currentFile(currentFile);

                        // Read file in chunks, calculate and compare hashes
                        HashList hashes = new HashList();
                        encrypterAndHasher.setFile(file, 0);
                        // Each pass handles one chunk. Its bytes count toward progress whether it
                        // is already on the server or has to be uploaded, so progress advances in
                        // both cases.
                        while (encrypterAndHasher.ReadNextChunk()) {
                            Hash hash = encrypterAndHasher.currentHash;
                            if (hasBeenAborted())
                                return false;
                            totalBytesWhenHashing += encrypterAndHasher.bytesReadInCurrentChunk;
                            hashes.add(hash);
                            boolean isOnServer = snapshot.isOnServerAddIfNot(hash);    // True if the server had the hash.
                            backup.addToBytesBackedUp(encrypterAndHasher.bytesReadInCurrentChunk);
                            
                            if (isOnServer) {
                                listener.uploading("already in backup " +
                                        Common.bytesToString(encrypterAndHasher.bytesReadInCurrentChunk) +
                                        ", " + encrypterAndHasher.getProgress());
                            } else {
                                // The compressed/encrypted chunk has not been uploaded.
                                // Upload it and when the ACK arrives, calculate the server sizes
                                backup.cycleList.currentFileHasChanged();
                                // A single new chunk is enough for the file to count in
                                // uploadedFiles.
                                currentFileIsUploaded = true;
                                FileChunkTransfer fct = new FileChunkTransfer(backupIdOnServer);
                                fct.data = encrypterAndHasher.compressAndEncryptCurrentChunk();
                                fct.alder32 = encrypterAndHasher.currentAlder32;
                                fct.hash = hash;
                                // send blocks while three chunks are waiting for acks, resending
                                // the oldest after each 60-second wait. The ID it assigns is what
                                // the server's ack echoes back.
                                chunksSender.send(fct);
                                listener.uploading("uploading " + Common.bytesToString(fct.data.length) + ", " + encrypterAndHasher.getProgress());
                            }
                        }

                        // Size and modification time are refreshed from what was actually read, so
                        // the batched entry matches the hashed content even if the file changed
                        // after indexing.
                        fileInfo.size = encrypterAndHasher.totalBytesRead;
                        fileInfo.lastModified = file.lastModified();
                        batcher.addFile(fileInfo, hashes);
                        // Batches also go out during the run, once the batcher's 20-second
                        // interval has passed, and not only at the end.
                        if (batcher.timeToSend())
                            sendWihtUpdatedChunkIds(filesProcessed, batcher);
                        
                        if (currentFileIsUploaded)
                            uploadedFiles++;
                        
                    } catch (InterruptedException ex) {
                        // Stop, restart and abort propagate and end the whole backup. Any other
                        // error only logs the file as failing, and the loop goes on with the next
                        // file.
                        throw ex;
                    } catch (RestartException ex) {
                        throw ex;
                    } catch (AbortException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        String log = "Could not backup file " + folderInfo.getFile(fileInfo) + ". Error was " + ex.getMessage();
                        backup.logFailingFiles(log);
                        Log.write("Failed and will continue", ex);
                    } finally {
                        // Closes the current file after success, failure, or an early return on
                        // stop.
                        encrypterAndHasher.closeCurrentFile();
                    }
                }
                
                // Skipped, hashed and failed files are all counted alike.
                filesProcessed++;
                backup.setFilesProcessed(filesProcessed);
            }
        }
        
        // The final partial batch is sent, after waiting for pending chunk acks, before BackupEnd,
        // so all file entries are out before the version is closed.
        sendWihtUpdatedChunkIds(filesProcessed, batcher);
        BackupEnd request = new BackupEnd();
        request.backupId = backupIdOnServer;
        BackupEnd response = connectionHandler.sendWithRetryAwaitResponse(request, BackupEnd.class); // Send backup end and wait for response
        writeBackupLog("Ending " + response.status);
        Log.write("Backup done, server state: " + response.status);
        Log.write("\tProgress: " + backup.currentProgress);
        Log.write("\tBytes indexed: " + backup.totalSizeInBytes);
        Log.write("\tBytes stored in backup: " + backup.totalBytesInBackup);
        Log.write("\tBytes hashed: " + totalBytesWhenHashing);
        Log.write("\tUsed ms: " + (System.currentTimeMillis() - startTime));
        return true;
    }

    /**
     * Draining first waits until every queued chunk is acknowledged, so no batched file entry is
     * sent before its uploaded chunks are acked. Inside the loop the current file is not yet in
     * filesProcessed, hence the added one: 41 processed logs 42.
     */
    private void sendWihtUpdatedChunkIds(int filesProcessed, FileInfoBatcher batcher) throws InterruptedException, AbortException, RestartException {
        String msg = "Sending batch. Files processed: " + (filesProcessed + 1);
        listener.uploading(msg);
        Log.write(msg);
        chunksSender.drain();
        batcher.send();
    }
}
