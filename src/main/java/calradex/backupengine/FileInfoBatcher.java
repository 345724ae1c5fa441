/*
 * Builds EncryptedFolderInfos packets of encrypted folder names, each holding the encrypted
 * entries of its files, and sends them through the ConnectionHandler. Callers add a folder before
 * its files, check timeToSend after each file and call send. After a send, the list restarts with
 * the current folder reopened, so later files of that folder still have a place to go.
 */
package calradex.backupengine;

import calradex.Common;
import calradex.communication.packets.EncryptedFolderInfo;
import calradex.communication.packets.EncryptedFolderInfos;
import calradex.communication.packets.PacketAck;
import calradex.cryptography.StringEncrypter;
import calradex.domain.FileInfo;
import calradex.domain.HashList;

// Collects encrypted folder and file infos and sends them to the server in batches
public class FileInfoBatcher {
    String lastFolder;
    int serverBackupId;
    EncryptedFolderInfos list;
    EncryptedFolderInfo currentFolder;
    StringEncrypter stringEncrypter;
    ConnectionHandler connectionHandler;
    /**
     * lastSendTime starts at construction, so the first batch is due about this many seconds after
     * the batcher is created.
     */
    int secondsBetweenSend = 20;
    long lastSendTime = System.currentTimeMillis();
    int backupVersion;

    public FileInfoBatcher(int serverBackupId, ConnectionHandler connectionHandler, StringEncrypter stringEncrypter, int backupVersion) {
        this.backupVersion = backupVersion;
        this.serverBackupId = serverBackupId;
        this.connectionHandler = connectionHandler;
        this.stringEncrypter = stringEncrypter;
        buildNewList();
    }

    void buildNewList() {
        list = new EncryptedFolderInfos(serverBackupId, backupVersion);
    }

    // Consecutive calls with the same folder add it only once.
    public void addFolder(String folder) {
        // Only the last folder is compared, so returning to an earlier folder adds it again as a
        // separate entry.
        if(folder.equals(lastFolder))
            return;        
        
        currentFolder = new EncryptedFolderInfo();
        currentFolder.name = stringEncrypter.encryptToBytes(folder);
        list.folders.add(currentFolder);
        lastFolder = folder;
    }
    
    public void addFile(FileInfo fi, HashList hashes) throws Exception {
        // currentFolder is null until the first addFolder call, so a folder must be added before
        // any file.
        currentFolder.files.add(fi.getEncrypted(stringEncrypter, hashes));
    }

    public boolean timeToSend() {
        return Common.secondsElapsed(secondsBetweenSend, lastSendTime);
    }

    public void send() throws AbortException, InterruptedException, RestartException {
        // The timer is reset even when nothing is sent, so an empty list waits another full
        // interval before the next check succeeds.
        lastSendTime = System.currentTimeMillis();
        
        if (list.isEmpty())
            return;
        
        connectionHandler.sendWithRetryAwaitResponse(list, PacketAck.class);
        
        buildNewList();
        
        // Add the current folder to the new list, so following files of that folder have a place to go
        if(lastFolder != null) {
            currentFolder = new EncryptedFolderInfo();
            currentFolder.name = stringEncrypter.encryptToBytes(lastFolder);
            list.folders.add(currentFolder);
        }
    }
}
