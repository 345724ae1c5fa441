/*
 * Fills a fixed 32768-byte buffer where index is both the write position and the length so far;
 * reset rewinds it.
 */
package recordstore;

public class ByteChunckWrite {
	public byte[] buffer = new byte[32768];
	public int index;
	public int readLimit;

	public void reset() {
		index = 0;
	}

	public void write(byte b) {
		buffer[index] = b;
		index++;
	}

	public void write(byte[] x) {
		for (int j = 0; j < x.length; j++) {
			buffer[index] = x[j];
			index++;
		}
	}

	public void writeVar(int x) {
		// Emits seven bits per byte, low bits first, with the top bit set while more follow; 300
		// becomes 0xAC 0x02.
		while ((x & ~0x7F) != 0) {
			buffer[index] = (byte) ((x & 0x7f) | 0x80);
			index++;
			x >>>= 7;
		}
		buffer[index] = (byte) x;
		index++;
	}

	public void writeVar(long x) {
		while ((x & ~0x7FL) != 0) {
			buffer[index] = (byte) ((x & 0x7f) | 0x80);
			index++;
			x >>>= 7;
		}
		buffer[index] = (byte) x;
		index++;
	}

}
