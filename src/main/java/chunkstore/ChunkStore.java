/*
 * Persists byte chunks on disk and reads them back using the StoreInfo that store returns. Chunks
 * of up to appendThreshold bytes are appended to a shared file, which rolls over once its offset
 * reaches appendMaxFileSize. Larger chunks each get a file of their own. Files sit under
 * root/level1/level2/id, with the folders taken from getSubFolders. Reads reuse one open stream
 * and its position, so ascending offsets within one file avoid reopening it.
 */
package chunkstore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

public class ChunkStore {
	File rootFile;

	/**
	 * -1 while no append file is open; otherwise the id that names the file small chunks go into.
	 */
	int appendToId = -1;

	/**
	 * Bytes written to the current append file so far, which is also where the next appended chunk
	 * starts.
	 */
	int appendToOffset;

	int appendThreshold;

	int appendMaxFileSize;

	FileOutputStream appendOutputStream;

	Logger log;

	public ChunkStore(final String root, final int appendThreshold, final int appendMaxFileSize) {
		this.rootFile = new File(root);
		this.appendThreshold = appendThreshold;
		this.appendMaxFileSize = appendMaxFileSize;
		this.log = Logger.getLogger("thelog");
	}

	/**
	 * Id and read position of the open stream is; closing it resets them to -1 and 0, so the next
	 * getBytes reopens.
	 */
	int lastReadId = -1;

	int lastReadOffset;

	FileInputStream is = null;

	public synchronized byte[] getBytes(final StoreInfo storeInfo) throws IOException {
		if (storeInfo.isSingleFile()) {
			final File file = resolveFileFromId(storeInfo.id, true);
			return Files.readAllBytes(file.toPath());
		}

		// A different file than last time, so drop the old stream and start the new one at byte 0.
		if (lastReadId != storeInfo.id) {
			closeCurrentReaderFile();

			final File file = resolveFileFromId(storeInfo.id, true);
			this.is = new FileInputStream(file);
			this.lastReadId = storeInfo.id;
			this.lastReadOffset = 0;
		}

		// Streams only move forward. For example, at position 300 a request for offset 100
		// recurses, reopens the file at 0 and skips 100.
		if (storeInfo.offset < this.lastReadOffset) {
			closeCurrentReaderFile();
			return getBytes(storeInfo);
		}

		final int bytesToSkip = storeInfo.offset - this.lastReadOffset;
		skip(this.is, bytesToSkip);
		final byte[] data = new byte[storeInfo.length];
		readToArray(this.is, data, data.length);

		// Position now sits just after this chunk, so a later chunk in the same file only needs
		// the gap skipped.
		this.lastReadOffset += bytesToSkip;
		this.lastReadOffset += data.length;

		return data;
	}

	public synchronized StoreInfo store(final int id, final byte[] data) throws IOException {
		final StoreInfo si = new StoreInfo();
		si.length = data.length;
		si.id = id;

		// Single files keep offset -1, which isSingleFile uses to tell them apart.
		if (data.length <= this.appendThreshold) {
			appendChunck(data, id);
			// The append file may be named after an earlier id, so the file's id is returned, and
			// the offset is taken before advancing past this chunk.
			si.id = this.appendToId;
			si.offset = this.appendToOffset;
			this.appendToOffset += data.length;

		} else {
			writeChunckAsSingleFile(data, id);
		}

		return si;
	}

	public synchronized boolean isStoredInCurrentAppendToFile(final StoreInfo si) {
		if (this.appendToId == si.id) {
			return true;
		}
		return false;
	}

	private void writeChunckAsSingleFile(final byte[] data, final int id) throws IOException {
		final File file = resolveFileFromId(id, false);
		final FileOutputStream fos = makeFileOutputStream(file);
		try {
			fos.write(data);
			fos.flush();
			fos.getFD().sync();
		} finally {
			fos.close();
		}
	}

	private void appendChunck(final byte[] data, final int id) throws IOException {
		// The rollover test runs before writing, so the last chunk written can push a file past
		// appendMaxFileSize.
		if (this.appendOutputStream == null || this.appendToOffset >= this.appendMaxFileSize) {
			closeCurrentSmallChunckOutout();

			// Opening with append set to false empties any file already at that path.
			this.appendToId = id;
			this.appendToOffset = 0;
			final File file = resolveFileFromId(id, false);
			this.appendOutputStream = makeFileOutputStream(file);
		}

		this.appendOutputStream.write(data);
		this.appendOutputStream.flush();
	}

	private FileOutputStream makeFileOutputStream(final File file) throws FileNotFoundException {
		try {
			return new FileOutputStream(file, false);
		} catch (final FileNotFoundException ex) {
			file.getParentFile().mkdirs();
			return new FileOutputStream(file, false);
		}
	}

	private File resolveFileFromId(final int fileId, final boolean throwIfMissing)
		throws FileNotFoundException {
		final File folder = new File(this.rootFile, getSubFolders(fileId));
		final File file = new File(folder, fileId + "");
		if (throwIfMissing && !file.exists()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		return file;
	}

	// Buckets ids into folders per million, then per thousand
	public String getSubFolders(final int fileId) {
		// For example, 1500 skips the first loop, and the second turns it into 500 with level2
		// 2000, giving 1000000/2000. Exactly 1000 stays in 1000000/1000 because the tests are
		// strict.
		int fileIdAbs = Math.abs(fileId);
		long folderLevel1 = 1000000;
		long folderLevel2 = 1000;

		while (fileIdAbs > 1000000) {
			fileIdAbs -= 1000000;
			folderLevel1 += 1000000;
		}

		while (fileIdAbs > 1000) {
			fileIdAbs -= 1000;
			folderLevel2 += 1000;
		}
		return folderLevel1 + File.separator + folderLevel2;
	}

	private void closeCurrentReaderFile() throws IOException {
		if (this.is == null) {
			return;
		}
		this.lastReadId = -1;
		this.lastReadOffset = 0;
		this.is.close();
		this.is = null;
	}

	private void closeCurrentSmallChunckOutout() throws IOException {
		if (this.appendOutputStream == null) {
			return;
		}

		// Kept so the log can name the file after appendToId is reset.
		final int temp = this.appendToId;

		this.appendOutputStream.flush();
		// Appends are only flushed while writing; syncing here forces them to disk before the file
		// is released.
		this.appendOutputStream.getFD().sync();
		this.appendOutputStream.close();

		this.appendToId = -1;
		this.appendOutputStream = null;

		this.log.info("AppendOutputStream closed " + temp);
	}

	public synchronized void close() throws IOException {
		closeCurrentSmallChunckOutout();
		closeCurrentReaderFile();
	}

	void readToArray(final InputStream is, final byte[] buffer, final int length) throws IOException {
		int totalBytesRead = 0;
		while (totalBytesRead != length) {
			// Reads in pieces of at most 128 KiB; a short read just loops, and end of stream
			// before length throws.
			final int bytesToRead = Math.min(128 * 1024, length - totalBytesRead);

			final int read = is.read(buffer, totalBytesRead, bytesToRead);
			if (read == -1) {
				throw new IOException("Could not read full length " + length);
			}
			totalBytesRead += read;
		}
	}

	static void skip(final InputStream is, long n) throws IOException {
		while (n > 0) {
			// skip may move fewer bytes or none; on none, a single read detects end of stream and
			// ends the loop quietly, leaving the shortfall to readToArray.
			final long n1 = is.skip(n);
			if (n1 > 0) {
				n -= n1;
			} else if (n1 == 0) {
				if (is.read() == -1) {
					break;
				} else {
					n--;
				}
			} else {
				throw new IOException("skip() returned a negative value - this should never happen");
			}
		}
	}

	public void deleteAllFiles() throws IOException {
		delete(this.rootFile);
	}

	/**
	 * Children go before their directory, since File.delete fails on non-empty ones; a path that
	 * is already gone is not an error.
	 */
	void delete(final File f) throws IOException {
		if (f.isDirectory()) {
			final File[] listing = f.listFiles();
			if (listing != null) {
				for (final File f2 : f.listFiles()) {
					delete(f2);
				}
			}
		}
		if (f.exists() && !f.delete()) {
			throw new IOException("Failed to delete file: " + f);
		}
	}
}
