package calradex.backupengine;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import calradex.Log;
import calradex.communication.Connection;
import calradex.communication.IResponseReader;
import calradex.communication.packets.FileChunkTransfer;
import calradex.communication.packets.PacketAck;
import calradex.communication.packets.PacketError;
import calradex.communication.packets.SocketPacket;
import calradex.domain.BackupSetting;

// Used by a single backup. All chunks are sent through this instance.
// A chunk is sent (asynchronous) when there is a place in the queue. Inserting a chunk in the queue is blocking.
// The chunk is removed when an ACK (with the chunk ID) is received from the server.
// When there is a wait longer than maxSecondsToWait while pushing in the queue,
// then the first (oldest) chunk in the queue is resent, but the chunk is kept in the queue.

public class ChunksSender implements IResponseReader {
    /**
     * Ids start at 1 and are unique within this sender; acks are matched on them.
     */
    private int nextId;
    // Max size of the queue is 3.
    private LinkedBlockingQueue<FileChunkTransfer> queue = new LinkedBlockingQueue<>(3);
    private Connection connection;
    private int correlationId;
    private BackupSetting backup;
    private int maxSecondsToWait = 60;
    
    public ChunksSender(Connection connection, BackupSetting backup) {
        this.connection = connection;
        this.backup = backup;
    }

    @Override
    public int getCorrelationId() {
        return correlationId;
    }

    @Override
    public void setCorrelationId(int correlationId) {
        this.correlationId = correlationId;
    }

    @Override
    public void readResponse(SocketPacket sp) {
        if (sp instanceof PacketAck) {
            int ackId = Integer.parseInt(((PacketAck)sp).message); // id of sent packet is echeod back in the ack's message field
            FileChunkTransfer item = null;
            for (FileChunkTransfer chunk : queue)
                if (chunk.id == ackId)
                    item = chunk;
            if (item == null)
                return;

            synchronized (queue) { // Queue is locked so a waiting drain() can be woken up
                queue.remove(item); // remove ID from sending queue
                queue.notify(); // in case drain is waiting
            }

            backup.addToBytesSend(item.data.length);    // Increase stats
            backup.backupHost.addToUsedBytesRemote(item.data.length);
        } else if (sp instanceof PacketError) {
            PacketError error = (PacketError) sp;
            backup.setStatus(error.errorText);
            BackupManager.instance.stopBackup(backup);
        }
    }

    // Resend oldest item from the queue
    private void resendFirstInQueue() throws InterruptedException {
        // Peek keeps the chunk queued until its ack arrives.
        FileChunkTransfer sp = queue.peek();    // get first without removing
        if (sp != null) {
            Log.write("Resending ID " + sp.id + " from queue, size=" + queue.size());
            connection.sendExpectResponse(this, sp);
        }
    }

    // Only called from a single backup thread which is the only user of the ChunksSender instance for this connection.
    // Sending async and just expect an ack.
    public void send(FileChunkTransfer fct) throws InterruptedException {
        // The id is set once, so a resend carries the same id and its ack still matches.
        fct.id = ++nextId;  // Set current ID for this chunk
        // Never gives up: each 60 second timeout resends the oldest chunk and tries again, until
        // interrupted.
        while (!queue.offer(fct, maxSecondsToWait, TimeUnit.SECONDS))
            resendFirstInQueue();
        // Sent only after queueing, so an ack cannot arrive before the chunk is there to be
        // removed.
        connection.sendExpectResponse(this, fct);
    }

    // Stop receiving responses on the connection
    public void close() {
        connection.unregisterReponseReader(this);
    }
    
    // Waits until there are no more FileChunkTransfer waiting for an ACK,
    // resending the oldest item from the queue when nothing was acked for a while.
    // Unlike send, the drain does not increase the number of items in the queue.
    public void drain() throws InterruptedException {
        // Returns at once on an empty queue. If the size changed before the lock was taken, the
        // wait is skipped. If it is unchanged after the wait, nothing was acked in time and the
        // oldest chunk is resent.
        while (!queue.isEmpty()) {
            int count = queue.size();
            synchronized (queue) { // respect the lock modifying queue
                if (queue.size() == count) // else an ack came before the wait
                    queue.wait(maxSecondsToWait * 1000);
            }
            if (queue.size() == count)
                resendFirstInQueue();
        }
    }
}
