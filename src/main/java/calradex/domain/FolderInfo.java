/*
 * Holds the files of one folder with a name index built lazily: add appends and drops the index,
 * and getFileInfo rebuilds it on the next lookup.
 */
package calradex.domain;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FolderInfo
{
	public String path;
	public ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
	private HashMap<String, FileInfo> byName;

	public void add(FileInfo fileInfo)
	{
		fileInfos.add(fileInfo);
		// Invalidates the index so the new file is found by the next lookup.
		byName = null;
	}

	public FileInfo getFileInfo(String name)
	{
		if (byName == null)
		{
			// A capacity of twice the list size stays under the default load factor, so filling
			// the map does not rehash.
			byName = new HashMap<String, FileInfo>(fileInfos.size() * 2);
			// With duplicate names the later FileInfo in the list wins.
			for (FileInfo fi : fileInfos)
				byName.put(fi.name, fi);
		}
		return byName.get(name);
	}

	public File getFile(FileInfo fileInfo)
	{
		return new File(path, fileInfo.name);
	}

	// String.hashCode is the same in every run, so a file gets the same value each time
	public int getModulus(FileInfo fileInfo, int modulus)
	{
		// floorMod keeps the result in 0..modulus-1 even when the hash code is negative.
		return Math.floorMod((path + "/" + fileInfo.name).hashCode(), modulus);
	}
}
