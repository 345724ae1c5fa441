/*
 * An ordered list of Hash values read by index; get throws for an index outside 0..size()-1.
 */
package calradex.domain;

import java.util.ArrayList;

public class HashList
{
	private ArrayList<Hash> hashes = new ArrayList<Hash>();

	public HashList()
	{
	}

	public void add(Hash hash)
	{
		hashes.add(hash);
	}

	public Hash get(int index)
	{
		return hashes.get(index);
	}

	public int size()
	{
		return hashes.size();
	}
}
