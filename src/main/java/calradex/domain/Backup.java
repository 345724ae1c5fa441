/*
 * The stored record for one backup, written out through JAXB and Gson: the annotated fields are
 * serialized and the two store fields are not. getPathStore and getHashStore open the path store
 * and the hash store the first time they are called and keep them in fields.
 * closeHashStoreAndPathStore clears those fields, so the next getter call opens fresh instances.
 * getInfo reads both stores and cross-checks them into a text report, and deleteResources opens
 * both stores in order to remove them.
 */
package calradex.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.google.gson.annotations.Expose;

import calradex.Common;
import calradex.Log;
import calradex.storage.Chunk;
import calradex.storage.HashStore;
import calradex.storage.NFile;
import calradex.storage.PathStore;

@XmlRootElement
@XmlAccessorType( XmlAccessType.NONE )
public class Backup
{
	@XmlElement
	@Expose
	public int id;
	
	@XmlElement
	@Expose
	public String guid;

	@XmlElement
	@Expose
	public String computerName; //for which computer the backup was created
	
	@XmlElement
	@Expose
	public String encryptedName;

	@XmlElement
	@Expose
	public int userId;
	
	@XmlElement
	@Expose
	public Date lastStart;

	@XmlElement
	@Expose
	public volatile boolean markedForDelete;	
	
	private PathStore pathStore;
	private HashStore hashStore;	
	
	/**
	 * Synchronized, so threads calling at the same time share one PathStore and never create two.
	 */
	public synchronized PathStore getPathStore() throws Exception
	{
		if (pathStore == null)
		{
			pathStore = PathStore.create(this, null); 					
		}
		
		return pathStore;
	}
	
	public synchronized HashStore getHashStore() throws Exception
	{
		if (hashStore == null)
		{
			hashStore = new HashStore(this, null, null);
		}
		
		return hashStore;
	}
	
	/**
	 * Counts how many file references point at each chunk and returns a CRLF-separated report of
	 * sizes, dedup savings, unused and missing chunks, check states and one line per dangling
	 * reference.
	 */
	public String getInfo() throws Exception
	{
		// A compact per-chunk record. count is filled in while the files are scanned, and id is
		// the only key the comparator reads.
		class HashClass {
			public int size;
			public int id;
			public int count;
			public int alder32state;
		};		
		
		Comparator<HashClass> c = new Comparator<HashClass>()
		{
			@Override
			public int compare(HashClass u1, HashClass u2)
			{
				return Integer.compare(u1.id, u2.id);
			}
		};
		
		long timing = Log.newTime("Collecting backup info");
		ArrayList<String> errors = new ArrayList<>();
		
		ArrayList<HashClass> list = new ArrayList<>(1024); 
		long totalSize = 0L;
		long savedBytes = 0L;
		int deduplications = 0;
		int notused = 0;
		int nohash = 0;
		int incompleteFiles = 0;
		int alder32ok = 0;
		int alder32corrupted = 0;
		
		int totalFiles = getPathStore().files.size();
		
		// The binary search below needs this list in ascending id order, and the copies are added
		// in the same order.
		ArrayList<Chunk> chunks = this.getHashStore().getAllOrderedById();
		 
		for (Chunk chunk : chunks)
		{
			HashClass hc = new HashClass();
			hc.id = chunk.id;
			hc.size = chunk.size;
			hc.alder32state = chunk.alder32checked;
			
			list.add(hc);
			
			totalSize += hc.size;
		}
		
		// From here on only the HashClass copies are used.
		chunks.clear();
		
		// One probe object is reused for every lookup, since the comparator compares only id.
		HashClass searcher = new HashClass();
		for (NFile file : getPathStore().files)
		{
			if (!file.hashCompleted())
			{
				incompleteFiles++;
			}
			
			for (int hash : file.getHashes())
			{
				// NOHASH entries are skipped, so they never count as missing.
				if (hash != HashStore.NOHASH)
				{
					searcher.id = hash;
					
					int index = Collections.binarySearch(list, searcher, c);
					
					// A negative index means no chunk has that id, so the file refers to a chunk
					// the hash store does not hold.
					if (index < 0)
					{
						errors.add("File " + file.id + " is pointing to missing Hash " + hash);
						nohash++;
					}
					else
					{
						list.get(index).count++;
					}
				}
			}			
		}

		
		for (HashClass hc : list)
		{
			// 1 = alder32 ok, 2 = alder32 corrupted
			if (hc.alder32state == 1) alder32ok++;
			else if (hc.alder32state == 2) alder32corrupted++;
			
			// Every reference after the first is a saved copy. A 4096-byte chunk used 3 times adds
			// 2 deduplications and 8192 saved bytes; the long cast keeps the product from
			// overflowing int.
			if (hc.count > 1)
			{
				deduplications += hc.count-1;
				savedBytes += (long)(hc.count-1) * hc.size;
			}
			
			if (hc.count == 0)
				notused++;
		}
		
		
		StringBuilder sb = new StringBuilder();
		sb.append("Backup Info");
		sb.append("\r\nused space: "+Common.bytesToString(totalSize));
		sb.append("\r\ntotal files / incomplete files: "+totalFiles+" / "+incompleteFiles);		
		sb.append("\r\ndeduplicatated chunks: "+deduplications+", saving "+Common.bytesToString(savedBytes));
		sb.append("\r\nchunks total / not in use / missing: "+list.size()+" / "+notused+" / " +nohash);
		sb.append("\r\nchunks alder32 ok / corrupted: "+alder32ok+" / "+alder32corrupted);
		
		for (String str : errors)
		{
			sb.append("\r\nError detected: "+str);
		}
		
		Log.writeTiming("Done", timing);	
		
		
		return sb.toString();		
	}
	
	/**
	 * Each store has its own try block, so a failure closing the path store does not stop the hash
	 * store from closing. A field is set to null only if its close did not throw.
	 */
	public void closeHashStoreAndPathStore()
	{
		try
		{
			if (pathStore != null) pathStore.close();
			pathStore = null;
		}
		catch (Exception ex)
		{
			Log.write(ex);
		}
		
		try
		{
			if (hashStore != null) hashStore.close();
			hashStore = null;
		}
		catch (Exception ex)
		{
			Log.write(ex);
		}
	}
	
	/**
	 * Goes through the getters, so stores that are not open yet are opened first and can then be
	 * deleted.
	 */
	public void deleteResources() throws Exception
	{
		PathStore ps = getPathStore();
		ps.close();
		ps.delete();
		
		HashStore hs = getHashStore();
		hs.deleteChuncks();
		hs.deleteDb();
		
	}

	@Override
	public String toString()
	{
		return "Backup [id=" + id + ", guid=" + guid + ", computerName="
				+ computerName + ", userId=" + userId + ", lastStart="
				+ lastStart + ", markedForDelete=" + markedForDelete + "]";
	}
}
