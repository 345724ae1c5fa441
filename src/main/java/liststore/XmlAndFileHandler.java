/*
 * Stores a list as UTF-8 XML records appended to rolling files and reads the most recent valid
 * record back. Each record is the data, a four-byte sync marker and a four-byte big-endian length,
 * so a reader finds the last record through the file's final eight bytes. load tries the newest
 * file first and falls back to older ones. Inside a damaged file it scans markers backwards for
 * one whose record parses.
 */
package liststore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.SyncFailedException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

class XmlAndFileHandler {
	static byte[] synchheader = { -1, -1, 3, 1 };

	OutputStream os;
	public int fileWrites;
	JAXBContext jaxb;
	RollingFileHandler fileHandler;
	public byte[] lastStoredState;

	public XmlAndFileHandler(String rootPath, Class clazz) throws JAXBException {
		jaxb = JAXBContext.newInstance(Wrapper.class, clazz);
		fileHandler = new RollingFileHandler(rootPath, clazz.getSimpleName());
	}

	public void close() throws IOException {
		fileHandler.close();
	}

	public void fsync() throws SyncFailedException, IOException {
		fileHandler.fsync();
	}
 

	public Path getPath() {
		return fileHandler.paths[0];
	}

	public boolean write(byte[] data, Settings settings) throws IOException {

		// An unchanged list, whether just written or just loaded, returns false and leaves the
		// file untouched.
		if (lastStoredState != null && Arrays.equals(data, lastStoredState)) {
			return false;
		}

		OutputStream os = fileHandler.getOutputStream(settings);
		os.write(data);
		os.write(synchheader);
		os.write(toByteArray(data.length));
		os.flush();

		// The eight extra bytes are the marker plus the length, so 100 data bytes add 108 to the
		// newest file's count.
		fileHandler.bytesAdded(data.length + 8);
		fileWrites++;
		lastStoredState = data;
		return true;
	}

	public <T> List<T> load() throws ListStoreException, IOException {

		int fileNotFoundCount = 0;
		for (int i = 0; i < fileHandler.paths.length; i++) {
			try {
				RandomAccessFile raf = fileHandler.getReadFile(i);
				long length = raf.length();
				// Only index 0 is kept; it seeds the byte count used for rollover.
				fileHandler.reportFileLength(i, length);
				return loadDataFromLastSynchHeader(raf, length);
			} catch (FileNotFoundException exFileNotFound) {
				fileNotFoundCount++;
				continue;
			} catch (Exception ex) {

				// file is probably corrupted
				// try to find the last or previous synchheader that has length
				// that matches

				Path path = fileHandler.paths[i];
				// Any failure other than a missing file lands here, such as a short file, no
				// trailing marker, a bad length or unparsable XML. The whole file is then
				// rescanned, newest marker first.
				byte[] allbytes = Files.readAllBytes(path);
				int[] indexOfSynchHeaders = findAllSyncHeadersReversed(allbytes);

				for (int index : indexOfSynchHeaders) {
					// skip headers whose length field is cut off
					if (isSyncHeader(allbytes, index) && index + 8 <= allbytes.length) {
						int length = readInt(allbytes, index + 4);
						// The record must fit before its marker. A marker at index 500 with length
						// 420 takes bytes 80 to 499, while length 600 is skipped.
						if (length < 0 || length > index) {
							continue;
						}

						int startPos = index - length;
						byte[] bytes = new byte[length];
						System.arraycopy(allbytes, startPos, bytes, 0, length);

						try {
							return byteToXml(bytes);
						} catch (Exception ex2) {
							continue;
						}
					}
				}
			}
		}

		// An empty list is returned only when all three files are missing. A mix of missing and
		// unreadable files ends in the exception below.
		if (fileNotFoundCount == fileHandler.paths.length) {
			// no file found. and we tried to load them all. Probably first time
			return new ArrayList<T>();
		}

		throw new ListStoreException(getPath() + " is corrupted");
	}

	/**
	 * Reads the trailing eight bytes as marker plus length, then the record just before them. The
	 * file is closed on every path, including when this throws.
	 */
	public <T> List<T> loadDataFromLastSynchHeader(RandomAccessFile raf, long fileLength) throws ListStoreException, IOException, JAXBException {

		try {

			byte[] metadata = new byte[8];

			raf.seek(fileLength - metadata.length);
			fillArray(raf, metadata, metadata.length);

			if (!isSyncHeader(metadata, 0)) {
				throw new ListStoreException("no synch header");
			}

			byte[] data = readData(raf, metadata, fileLength);
			return byteToXml(data);

		} finally {
			if (raf != null) {
				raf.close();
			}
		}
	}

	/**
	 * Unmarshals with Base64Adapter set and records the bytes as lastStoredState, so an unchanged
	 * list is not rewritten.
	 */
	private <T> List<T> byteToXml(byte[] data) throws JAXBException {

		String xml = new String(data, StandardCharsets.UTF_8);

		StreamSource source = new StreamSource(new StringReader(xml));
		Unmarshaller unmarshaller = jaxb.createUnmarshaller();
		unmarshaller.setAdapter(new Base64Adapter());

		Wrapper<T> wrapper = (Wrapper<T>) unmarshaller.unmarshal(source, Wrapper.class).getValue();
		lastStoredState = data;
		return wrapper.getItems();
	}

	private int[] findAllSyncHeadersReversed(byte[] data) {

		ArrayList<Integer> list = new ArrayList<Integer>();

		for (int i = 0; i < data.length - 4; i++) {
			if (isSyncHeader(data, i)) {
				list.add(i);
			}
		}

		int size = list.size();
		if (size == 0) {
			return new int[0];
		}

		int[] arr = new int[size];
		for (int i = 0; i < size; i++) {
			// The list is reversed so load tries the marker nearest the end, the most recent
			// record, first.
			arr[i] = list.get(size - 1 - i);
		}

		return arr;
	}

	private byte[] readData(RandomAccessFile raf, byte[] metadata, long fileLength) throws IOException {

		int length = readInt(metadata, 4);
		// A 1000-byte file with length 200 gives start 792, placing the data just before the eight
		// trailing bytes.
		long startPos = fileLength - length - metadata.length;

		if (startPos < 0) {
			throw new IOException("length + header > file size : " + length);
		}

		raf.seek(startPos);

		byte[] data = new byte[length];
		fillArray(raf, data, data.length);

		return data;
	}

	private boolean isSyncHeader(byte[] data, int offset) {

		if (data[offset] == synchheader[0]) {
			if (data[offset + 1] == synchheader[1]) {
				if (data[offset + 2] == synchheader[2]) {
					if (data[offset + 3] == synchheader[3]) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * ByteBuffer is big-endian by default, which matches readInt.
	 */
	byte[] toByteArray(int value) {
		return ByteBuffer.allocate(4).putInt(value).array();
	}

	int readInt(byte[] bytes, int offset) {
		return ByteBuffer.wrap(bytes, offset, 4).getInt();
	}

	public static void fillArray(RandomAccessFile raf, byte[] buffer, int length) throws IOException {
		int index = 0;
		int tryRead;
		int read;
		while (index != length) {
			// Reads at most 128 KiB per call and loops, since read may return fewer bytes than
			// requested.
			tryRead = Math.min(131072, length - index);
			read = raf.read(buffer, index, tryRead);
			if (read == -1)
				throw new IOException("EOF detected before " + length + " bytes was read");
			index += read;
		}
	}
}
