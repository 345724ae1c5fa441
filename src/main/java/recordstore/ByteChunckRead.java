/*
 * Decodes one record held in a reused 32768-byte buffer; every read advances the shared index, and
 * reset sets the size that readLastBytes copies up to.
 */
package recordstore;

public class ByteChunckRead {

	public void reset(int size) {
		this.index = 0;
		this.size = size;
	}

	/**
	 * Read a variable-length encoded int.
	 */
	public int readVarInt() {
		// Bytes are signed, so b >= 0 means the top bit is clear and this byte alone is the value,
		// 0 to 127.
		int b = buffer[index++];
		if (b >= 0)
			return b;
		return readVarIntRest(b);
	}

	/**
	 * Read a variable-length encoded long.
	 */
	public long readVarLong() {
		long x = buffer[index++];
		if (x >= 0) {
			return x;
		}
		x &= 0x7fL;
		for (int s = 7; s < 64; s += 7) {
			long b = buffer[index++];
			x |= (b & 0x7fL) << s;
			if (b >= 0) {
				break;
			}
		}
		return x;
	}

	private int readVarIntRest(int b) {
		// Each further byte adds seven bits at the next shift; bytes 0x96 0x01 give 22 | 1 << 7 =
		// 150.
		int x = b & 0x7f;
		b = buffer[index++];
		if (b >= 0)
			return x | (b << 7);
		x |= (b & 0x7f) << 7;
		b = buffer[index++];
		if (b >= 0)
			return x | (b << 14);
		x |= (b & 0x7f) << 14;
		b = buffer[index++];
		if (b >= 0)
			return x | (b << 21);
		x |= ((b & 0x7f) << 21) | (buffer[index++] << 28);
		return x;
	}

	public byte readByte() {
		return buffer[index++];
	}

	public byte[] readLastBytes() {
		byte[] bytes = new byte[size - index];
		System.arraycopy(buffer, index, bytes, 0, bytes.length);
		return bytes;
	}

	public byte[] buffer = new byte[32768];
	public int index;
	public int size;
}
