/*
 * Stores the two longs of a 128-bit hash as four ints with value equality and a matching hashCode,
 * so it works as a HashMap key.
 */
package calradex.domain;

/*
 * A 128 bit Murmur3 hash of a chunk, kept as four ints.
 */
public class Hash
{
	public int part1;
	public int part2;
	public int part3;
	public int part4;

	public Hash()
	{
	}

	public Hash(long value1, long value2)
	{
		// The high half of value1 goes into part1 and the low half into part2; e.g. value1
		// 0x0000000100000002 gives part1 1 and part2 2.
		part1 = (int) (value1 >>> 32);
		part2 = (int) value1;
		part3 = (int) (value2 >>> 32);
		part4 = (int) value2;
	}

	@Override
	public int hashCode()
	{
		// Combines all four parts, so equal hashes always give equal codes, as equals requires.
		return ((part1 * 31 + part2) * 31 + part3) * 31 + part4;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Hash)) return false;
		Hash other = (Hash) obj;
		return part1 == other.part1 && part2 == other.part2 && part3 == other.part3 && part4 == other.part4;
	}

	@Override
	public String toString()
	{
		return "Hash [" + part1 + ", " + part2 + ", " + part3 + ", " + part4 + "]";
	}
}
