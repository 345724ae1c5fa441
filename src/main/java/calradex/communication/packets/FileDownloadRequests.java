/*
 * Packet batching FileDownloadRequest entries under one backup id and one session string.
 */
package calradex.communication.packets;

import java.util.ArrayList;

public class FileDownloadRequests extends SocketPacket
{
	public int backupId;
	public String downloadSession;
	public ArrayList<FileDownloadRequest> list=new ArrayList<FileDownloadRequest>();
	/**
	 * Appends an empty entry and returns it, so the caller fills it in place.
	 */
	public FileDownloadRequest newRequest() {
		FileDownloadRequest r=new FileDownloadRequest();
		list.add(r);
		return r;
	}
}
