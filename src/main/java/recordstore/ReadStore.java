/*
 * Reads length-prefixed records back from a file or a byte array, checking each against its two
 * CRC-16 bytes. getNextRecord reads the varint length, fills the single shared chunk, then
 * verifies the checksum, so each call overwrites the record it returned before. A missing file
 * yields no records at all.
 */
package recordstore;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Format: record-length (int), bytes, crc16 (2bytes)
 */
public class ReadStore {

	public ReadStore(String filename) throws IOException {
		File file = new File(filename);
		if (file.exists()) {
			totalBytes = file.length();
			FileInputStream fis = new FileInputStream(filename);
			BufferedInputStream bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);
		}
	}

	public ReadStore(byte[] data) throws IOException {
		totalBytes = data.length;
		dis = new DataInputStream(new ByteArrayInputStream(data));
	}

	public ByteChunckRead getNextRecord() throws Exception {
		if (dis == null) // the file did not exist: no records
			return null;
		// A length of zero, including reaching the end of the stream, ends reading; the length
		// must also fit the chunk's 32768-byte buffer.
		int length = readLength();
		if (length == 0)
			return null;
		dis.readFully(chunck.buffer, 0, length);
		chunck.reset(length);
		crc16check(length);
		return chunck;
	}

	private int readLength() throws Exception {
		int length;
		try {
			length = readVarInt();
		} catch (EOFException e) {
			length = 0;
		}
		if (length < 0)
			throw new Exception("Record with negativ length");
		return length;
	}

	private void crc16check(int length) throws Exception {
		// The stored CRC follows the record bytes, low byte first, the same order Utils.crc16
		// returns.
		byte crc16b1 = dis.readByte();
		byte crc16b2 = dis.readByte();
		byte crs16[] = Utils.crc16(chunck.buffer, length);
		if (crs16[0] == crc16b1 && crs16[1] == crc16b2)
			return;
		throw new Exception("CRC16 check failed");
	}

	public void close() throws IOException {
		if (dis == null)
			return;
		dis.close();
		dis = null;
	}

	DataInputStream dis;
	ByteChunckRead chunck = new ByteChunckRead();
	public long totalBytes;

	int readVarInt() throws IOException {
		int b = dis.readByte();
		if (b >= 0)
			return b;
		return readVarIntRest(b);
	}

	private int readVarIntRest(int b) throws IOException {
		// Same decoding as ByteChunckRead but pulling bytes from the stream; a stream ending
		// partway through the number throws EOFException, which readLength treats as the end.
		int x = b & 0x7f;
		b = dis.readByte();
		if (b >= 0)
			return x | (b << 7);
		x |= (b & 0x7f) << 7;
		b = dis.readByte();
		if (b >= 0)
			return x | (b << 14);
		x |= (b & 0x7f) << 14;
		b = dis.readByte();
		if (b >= 0)
			return x | (b << 21);
		x |= ((b & 0x7f) << 21) | (dis.readByte() << 28);
		return x;
	}

}
