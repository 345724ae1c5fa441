/*
 * Tracks backup progress: the current file, a status string from the server, and a ring of the ten
 * most recently recorded file names. Every method locks the instance, so updates and reads from
 * different threads don't interleave.
 */
package calradex.domain;

import java.util.ArrayList;

public class BackupStatus
{
	private boolean currentFileIsAdded;
	private String currentFile;
	private String statusFromServer;
	
	private int index = -1;
	private String[] list = new String[10];
	
	private synchronized void add(String str)
	{
		// Wraps back to slot 0 at capacity, so the eleventh entry overwrites the oldest.
		index++;

		if (index == list.length)
			index = 0;

		list[index] = str;
	}
	
	
	public synchronized void currentFileHasChanged()
	{
		// Only the first call after setCurrentFile records the file, so each file enters the ring
		// at most once.
		if (this.currentFileIsAdded) return;

		add(this.currentFile);
		currentFileIsAdded = true;		
	}	
	
	public synchronized boolean isEmpty()
	{
		if (index == -1) return true;
		return false;
	}
	
	
	synchronized void Clear()
	{
		for (int i = 0; i < list.length; i++)
		{
			list[i] = null;
		}
		
		index = -1;
		this.currentFile = null;
		statusFromServer = null;
	}
	
	public synchronized ArrayList<String> get()
	{
		ArrayList<String> arr = new ArrayList<String>();
		
		if (this.isEmpty())
			return arr;
		
		// Reading starts just past the newest slot, which is the oldest entry, so names come out
		// oldest first. After 12 adds, index is 1 and the slots are read in the order 2 through 9,
		// then 0, then 1.
		int index2 = index;
		
		for (int i = 0; i < list.length; i++)
		{
			index2++;
			if (index2 == list.length) index2 = 0;
			
			if (list[index2] != null)
				arr.add(list[index2]);
		}
		
		return arr;
	}

	public synchronized String getCurrentFile()
	{
		return currentFile;
	}

	public synchronized void setCurrentFile(String currentFile)
	{
		this.currentFileIsAdded = false;
		this.currentFile = currentFile;
	}

	public synchronized String getStatusFromServer()
	{
		return statusFromServer;
	}

	public synchronized void setStatusFromServer(String statusFromServer)
	{
		this.statusFromServer = statusFromServer;			
	}	
}
