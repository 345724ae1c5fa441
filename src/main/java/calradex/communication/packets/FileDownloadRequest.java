/*
 * Entry that is not itself a packet, holding a download id, hash ints, a start index and a retry
 * count.
 */
package calradex.communication.packets;

public class FileDownloadRequest
{
	public int downloadId;
	public int[] hashes;
	public int fromIndex;
	public int retryNo;
}
