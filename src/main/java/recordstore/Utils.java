/*
 * Provides a CRC-16 over a buffer prefix and varint output to a stream.
 */
package recordstore;

import java.io.IOException;
import java.io.OutputStream;

public class Utils {

	public static byte[] crc16(byte bytes[], int length) {
		int crc = 0xFFFF;
		for (int j = 0; j < length; j++) {
			crc = ((crc >>> 8) | (crc << 8)) & 0xffff;
			crc ^= (bytes[j] & 0xff);
			crc ^= ((crc & 0xff) >> 4);
			crc ^= (crc << 12) & 0xffff;
			crc ^= ((crc & 0xff) << 5) & 0xffff;
		}
		// Starting from 0xFFFF, each byte is folded in with shifts and xors; the result is
		// returned low byte first.
		return new byte[] { (byte) (crc & 0xff), (byte) ((crc >> 8) & 0xff) };
	}

	public static void writeVar(int x, OutputStream buffer) throws IOException {
		while ((x & ~0x7F) != 0) {
			buffer.write((x & 0x7f) | 0x80);
			x >>>= 7;
		}
		buffer.write(x);
	}

}
