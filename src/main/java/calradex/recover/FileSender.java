/*
 * Streams stored file chunks back over one connection on a dedicated thread. Callers queue jobs
 * with add, and each loop step takes one job and sends one transfer packet per chunk hash,
 * starting at the job's start index. Other threads can mark a whole download session, or one
 * session-download-retry combination, as aborted. The sender checks that set before reading each
 * chunk and again before sending it. Lookup and read failures become an error packet answering the
 * job's request, while interruption is passed on.
 */
package calradex.recover;

import chunkstore.StoreInfo;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import calradex.Common;
import calradex.InterruptibleThread;
import calradex.Log;
import calradex.communication.Connection;
import calradex.communication.packets.FileDownloadChunkTransfer;
import calradex.communication.packets.PacketError;
import calradex.storage.HashStore;
import calradex.storage.NotFoundException;

public class FileSender extends InterruptibleThread {

    private Connection connection;
    /**
     * Set only while a job is being sent; volatile so that getAwaiting, called from other threads,
     * sees the sending thread's writes.
     */
    private volatile boolean processing;
    /**
     * Written by abort callers and read by the sending thread. Keys are either a bare session or
     * session-downloadId-retryNo. Entries are only added, so a session once aborted stays aborted
     * for later jobs too.
     */
    private Set<String> abortedDownloadSessions = Collections.synchronizedSet(new HashSet<String>());
    private LinkedBlockingQueue<FileSenderJob> requests = new LinkedBlockingQueue<FileSenderJob>();

    public FileSender(Connection connection) {
        super("FileSender", connection.user.id, false);
        this.connection = connection;
    }

    public void add(FileSenderJob job) throws InterruptedException {
        requests.put(job);
    }

    /**
     * Counts queued jobs plus one while a job is being sent: two queued and one in progress gives
     * 3.
     */
    public int getAwaiting() {
        int inQueue = requests.size();
        Common.trySleep(10);
        if (processing) {
            inQueue++;
        }
        return inQueue;
    }

    public void abort(String downloadSession) throws InterruptedException {
        // add returns false for a key already present, so repeated aborts of the same key log only
        // once.
        if (abortedDownloadSessions.add(downloadSession)) {
            Log.write("Aborting " + downloadSession);
        }
    }

    @Override
    public void loopImpl() throws Exception {
        // take blocks until a job is queued.
        FileSenderJob job = requests.take();
        processing = true;
        sendFileFromServer(job);
        processing = false;
    }

    /**
     * Returns true when the thread is no longer running, when the job's whole session was aborted,
     * or when this single file at this retry was aborted. The composite key built here must match
     * the string a caller passes to abort.
     */
    private boolean hasBeenArborted(FileSenderJob job) {
        if (!running)
            return true;
        if (abortedDownloadSessions.contains(job.downloadSession))
            return true;
        if (abortedDownloadSessions.contains(job.downloadSession + "-" + job.downloadId + "-" + job.retryNo)) {
            Log.write("Aborting single file " + job.downloadId + ". RetryNo: " + job.retryNo);
            return true;
        }
        return false;
    }

    private void sendFileFromServer(FileSenderJob job) throws InterruptedException {
        try {
            if (hasBeenArborted(job))
                return;
            HashStore hs = job.backup.getHashStore();
            int index = 0;
            // index counts every hash, so chunk numbers stay the file's own positions even when
            // earlier hashes are skipped; for example, fromIndex 3 skips chunks 0 to 2 and sends
            // 3, 4 and onward.
            for (int hash : job.hashes) {
                if (index >= job.fromIndex) {
                    if (hasBeenArborted(job))
                        return;                    
                    StoreInfo si = hs.getStoreInfo(hash);
                    FileDownloadChunkTransfer ft = new FileDownloadChunkTransfer();
                    ft.setAsResponseTo(job.correlationId);
                    ft.downloadId = job.downloadId;
                    ft.retryNo = job.retryNo;
                    ft.downloadSession = job.downloadSession;
                    ft.index = index;
                    ft.data = hs.readChunkStore.getBytes(si);
                    // Checked again after the read, which can take time, so a chunk read for a
                    // download aborted meanwhile is not sent.
                    if (hasBeenArborted(job))
                        return;
                    connection.send(ft);
                }
                index++;
            }
        } catch (InterruptedException ex) {
        	throw ex;
        } catch (NotFoundException ex) {
            PacketError error = new PacketError(PacketError.ABORT, "File not found in DB");
            logAndReplyError(job, ex, error);
        } catch (FileNotFoundException ex) {
            PacketError error = new PacketError(PacketError.ABORT, "File not found");
            logAndReplyError(job, ex, error);
        } catch (Exception ex) {
            PacketError error = new PacketError(PacketError.RESTART, ex.getMessage());
            logAndReplyError(job, ex, error);
        }
    }

    private void logAndReplyError(FileSenderJob job, Exception ex, PacketError error) throws InterruptedException {
    	error.setAsResponseTo(job.correlationId);
    	// The error carries the download id so the receiver can match it to the file.
    	error.id = job.downloadId;
        Log.write("FileSender error", ex);
        connection.send(error);
    }
}
