/*
 * Packet carrying one indexed data block for a download session, together with its download id and
 * retry number.
 */
package calradex.communication.packets;

import java.util.Arrays;

@SuppressWarnings("unused")
public class FileDownloadChunkTransfer extends SocketPacket
{
	public String downloadSession;
	public int downloadId;
	public int retryNo;
	
	public byte[] data;
	public int index;

	/**
	 * Prints every byte of data, so the text grows with the block size.
	 */
	@Override public String toString() {
		return "FileDownloadChunkTransfer [downloadSession=" + downloadSession + ", downloadId=" + downloadId + ", retryNo=" + retryNo + ", data=" + Arrays.toString(data) + ", index=" + index  + "]";
	}
}
