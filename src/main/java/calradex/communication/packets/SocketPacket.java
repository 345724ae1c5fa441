/*
 * Base class for the message types: each packet has a correlation id, and a response stores the
 * negated id of the request it answers. A shared factory builds the Kryo serializer that encodes
 * these packets. Both ends must build it from the same registration sequence, or they cannot read
 * each other's bytes.
 */
package calradex.communication.packets;

import com.esotericsoftware.kryo.Kryo;

import java.util.ArrayList;

import calradex.communication.IntArray;
import calradex.domain.Hash;
import calradex.domain.HashList;

public abstract class SocketPacket
{
	public int correlationId;
	/**
	 * Prints the class name and id, so a response to request 7 ends in "/-7".
	 */
	@Override public String toString() {
		return getClass().getName()+"/"+correlationId;
	}
	/**
	 * Rejects zero and negative ids, then negates the id: answering request 7 sets this packet's
	 * id to -7.
	 */
	public void setAsResponseTo(int correlationId){
		if(correlationId<=0)
			throw new RuntimeException("CorrelationId should be > 0");

		this.correlationId=-correlationId;
	}
	/**
	 * Passing a packet that is itself a response, with a negative id, or that was never given an
	 * id, with 0, throws.
	 */
	public void setAsResponseTo(SocketPacket sp){
		setAsResponseTo(sp.correlationId);

	}

	public static Kryo buildKryoIntance() {
		// registration ids follow this order and are part of the wire format
		int index=0;

		Kryo kryo=new Kryo();
		// With registration required, Kryo refuses any unregistered class in a packet's object
		// graph, so ArrayList, byte[] and int[] are registered below.
		kryo.setRegistrationRequired(true);
		// Ids start at 0 here, so inserting or removing a line shifts every later id.
		kryo.register(Handshake.class, index++);
		kryo.register(FileChunkTransfer.class, index++);
		kryo.register(FileChunkTransferAck.class, index++);
		kryo.register(FileDownloadRequest.class, index++);
		
		kryo.register(NewBackupVersion.class, index++);
		kryo.register(EncryptedFolderInfos.class, index++);
		kryo.register(EncryptedFileInfo.class, index++);
		kryo.register(EncryptedFolderInfo.class, index++);
		kryo.register(PacketSnapshot.class, index++);
		kryo.register(PacketSnapshotRequest.class, index++);
		
		kryo.register(Ping.class, index++);
		kryo.register(PacketAck.class, index++);
		kryo.register(PacketError.class, index++);

		
		kryo.register(FileDownloadChunkTransfer.class, index++);
		kryo.register(FileDownloadRequests.class, index++);
		kryo.register(FileDownloadRequest.class, index++);
		kryo.register(FileDownloadAbort.class, index++);
		kryo.register(FileDownloadAwaiting.class, index++);
		
		kryo.register(RequestBackup.class, index++);
		kryo.register(DeleteBackup.class, index++);
		kryo.register(BackupEnd.class, index++);
		kryo.register(PacketBackup.class, index++);
		kryo.register(BackupList.class, index++);
		kryo.register(BackupListRequest.class, index++);
		
		kryo.register(Hash.class, index++);
		kryo.register(HashList.class, index++);


		
		kryo.register(ArrayList.class, index++);
		kryo.register(byte[].class, index++);
		kryo.register(int[].class, index++);
		kryo.register(IntArray.class, index++);
		
		return kryo;
	}

}
