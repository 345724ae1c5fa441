/*
 * Appends records to a file as varint length, data, then two CRC-16 bytes, tallying the bytes
 * written in size.
 */
package recordstore;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Format: record-length (varint), bytes, crc16 (2bytes)
 * 
 */
public class WriteStore {

	public WriteStore(String filename, boolean append) throws IOException {
		fos = new FileOutputStream(filename, append);
		output = new BufferedOutputStream(fos, 1024 * 1024);
	}

	public void put(ByteChunckWrite bytes) throws IOException {
		int length = bytes.index;
		Utils.writeVar(length, output);
		// writeCrc appends to the caller's chunk, raising its index by two so data and CRC are
		// written together; reset the chunk before reusing it.
		writeCrc(bytes);
		output.write(bytes.buffer, 0, bytes.index);
		// Length 200 adds 202 chunk bytes plus a two-byte varint: its top bit is 7, and 1 + 7/7 =
		// 2.
		size += bytes.index + 1 + (31 - Integer.numberOfLeadingZeros(length | 1)) / 7; // the chunk with its crc, and the varint length
	}

	private void writeCrc(ByteChunckWrite bytes) {
		byte crc16[] = Utils.crc16(bytes.buffer, bytes.index);
		bytes.write(crc16);
	}

	public void force() throws IOException {
		output.flush();
		fos.getFD().sync();
	}

	public void close() throws IOException {
		try {
			force();
		} finally {
			fos.close();
		}
		fos = null;
		output = null;
		Logger.getLogger("thelog").info("WriteStore flushed and closed");
	}

	FileOutputStream fos;
	OutputStream output;
	public int size;
}
