/*
 * Hashes the first length bytes of data with the 128-bit x64 MurmurHash3 from Commons Codec,
 * giving two longs.
 */
package calradex.cryptography;

import org.apache.commons.codec.digest.MurmurHash3;

public class Murmur3 {

	public static long[] hash128(byte[] data, int length, int seed) {
		return MurmurHash3.hash128x64(data, 0, length, seed);
	}
}
