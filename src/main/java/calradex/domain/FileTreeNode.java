/*
 * A node in a browsable tree of backed-up items, either a folder or a file carrying its chunk hash
 * ids. A non-null root replaces both the path and the label. Equality and hashing depend only on
 * the hash array, so two files with identical content count as equal whatever their paths.
 */
package calradex.domain;

import java.util.Arrays;

import calradex.Common;
import calradex.StringFunc;

public class FileTreeNode
{
	public FileTreeNode(int id, String folder, String file)
	{
		this.id = id;
		this.folder = folder;
		this.name = file;
		this.isFolder = true;
	}
	
	public FileTreeNode(int id, String folder, String file, int[] hashes, int folderId)
	{
		this.id = id;
		this.folder = folder;
		this.name = file;
		this.folderId = folderId;
		this.hashes = hashes;
	}

	public String root;
	public int[] hashes;
	public boolean isFolder;
	public String name;
	public int id;
	public int folderId;
	public String folder;
	public long lastModified;
	public long size;
	
	/**
	 * Fraction of chunks present: hashes {5, -1, 7, 9} gives 0.75. An empty array gives 0.
	 */
	public double getStoragePercent()
	{
		if (this.hashes.length == 0)
			return 0;
		
		double countInStorage = 0;
		for (int hashId: hashes)
		{
			// -1 marks a chunk that is not in storage
			if (hashId != -1)
				countInStorage++;
		}
		
		return countInStorage / this.hashes.length;
	}

	public String getFullPath()
	{
		if (root != null)
			return root;

		return StringFunc.pathCombine(folder, name);
	}
	
	/**
	 * The extra text must start with a separator so that sibling prefixes are rejected. "C:\data"
	 * contains "C:\data\x" but not "C:\database", and equal paths give false.
	 */
	public boolean isSubFolder(FileTreeNode other)
	{
		String p1 = getFullPath();
		String p2 = other.getFullPath();
		
		if (p2.startsWith(p1))
		{
			String extra = p2.substring(p1.length());
			
			if (extra.startsWith("\\") || extra.startsWith("/")) return true;			
			// a parent such as the root "/" or "C:\\" already ends with its separator
			if (extra.length() > 0 && (p1.endsWith("\\") || p1.endsWith("/"))) return true;
		}			
		
		return false;
	}
	
	@Override
	public String toString()
	{
		if (root != null)
			return root;
		
		if (isFolder)
			return name;
		
		StringBuilder sb = new StringBuilder(name);
		
		double completness = getStoragePercent();
		
		
		// Size and completeness go in brackets, for example "a.txt (500 bytes / 50%)". A fully
		// stored file with a negative size shows just its name.
		if (size >= 0 || completness != 1)
		{
			sb.append(" ("); 
			
			if (size >=0 && size < 1024)
				sb.append(size+" bytes");
			else if (size >= 1024)				
				sb.append(Common.bytesToString(size));
			
			if (completness != 1)
			{
				sb.append(" / "+Common.doubleToStr(getStoragePercent()*100.0, 0)+"%");
			}
			
			sb.append(")");
		}
		
		return sb.toString();
	}
	
	public boolean hasSameContent(FileTreeNode that)
	{
		if (this.hashes == null || that.hashes == null) return false;
		
		return Arrays.equals(this.hashes, that.hashes);
	}
	
	/**
	 * Returns the first chunk id, which agrees with equals because equal arrays share their first
	 * element. Null or empty arrays give -1.
	 */
	@Override
	public int hashCode()
	{
		if (this.hashes == null || this.hashes.length == 0) return -1;

		return this.hashes[0];
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FileTreeNode)) return false;
		
		return this.hasSameContent((FileTreeNode)obj);
	}
}
