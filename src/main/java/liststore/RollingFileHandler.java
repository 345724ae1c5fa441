/*
 * Keeps three generations of an entity's ".ls" file and hands out one append stream for the
 * newest. It tracks the newest file's byte count, seeded from disk or a reported length and
 * advanced by bytesAdded. When that count exceeds the configured maximum, getOutputStream closes
 * the stream and shifts each file one generation older, dropping the oldest.
 */
package liststore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RollingFileHandler {
	
	// path 0 : the newest
	// path 1 : one version old
	// path 2 : two version old
	// ect...
	public Path[] paths = new Path[3];
	/**
	 * -1 means not yet known, so getOutputStream reads the size from disk on first use.
	 */
	private long bytesInPath0 = -1;
	private FileOutputStream os;

	public RollingFileHandler(String rootPath, String entityName) {
		paths[0] = Paths.get(rootPath, entityName + ".ls");
		paths[1] = Paths.get(rootPath, entityName + "-1.ls");
		paths[2] = Paths.get(rootPath, entityName + "-2.ls");
	}

	public RandomAccessFile getReadFile(int index) throws FileNotFoundException {
		return new RandomAccessFile(paths[index].toFile(), "r");
	}

	public void reportFileLength(int index, long length) {
		if (index == 0) {
			bytesInPath0 = length;
		}
	}
	
	public void bytesAdded(int bytes) {
		bytesInPath0 += bytes;
	}

	public void fsync() throws SyncFailedException, IOException {
		if (os != null) {
			os.getFD().sync();
		}
	}
	
	public OutputStream getOutputStream(Settings settings) throws IOException {

		if (bytesInPath0 == -1) {
			if (Files.exists(paths[0])) {
				bytesInPath0 = Files.size(paths[0]);
			} else {
				// no file yet, start counting from zero
				bytesInPath0 = 0;
			}
		}

		// This check runs before each write, so the newest file can end up larger than the maximum
		// by up to one record.
		if (bytesInPath0 > settings.rollingFilesMaxSizeInBytes) {

			// close current output stream
			close();

			bytesInPath0 = 0;
			// With three paths this deletes "-2", moves "-1" to "-2", then moves the newest to
			// "-1", so the open below creates a fresh newest file.
			for (int i = paths.length - 1; i > 0; i--) {
				// remove the last file
				// move the one above one position down
				Files.deleteIfExists(paths[i]);
				if (Files.exists(paths[i - 1])) {
					Files.move(paths[i - 1], paths[i]);
				}
			}
		}
		
		if (os == null){
			File file = paths[0].toFile();
			os = new FileOutputStream(file, true);
		}

		return os;
	}

	public void close() throws IOException {
		 if (os != null){
			 os.close();
			 os = null;
		 }
	}
}
