/*
 * Tracks one file's download as a run of chunk hashes: each chunckAdded advances currentIndex, and
 * the decrypter is closed when all chunks have arrived, on error, or before a retry.
 * prepareForNewRequest counts the retry and clears the ignore flag that markWithError sets.
 */
package calradex.recover;

import calradex.Common;
import calradex.cryptography.FileHashAndDecrypter;

class FileDownloaderJob {
	int uniqueNo;
	int[] hashes;
	String path;
	int currentIndex;
	boolean isNotPossibleToDownload;
	FileHashAndDecrypter decrypter;
	int retryNo;
	boolean ignore;

	public String getOutputPath(String outputFolder) {
		return Common.makeRelativePath(path, outputFolder);
	}

	void close() {
		if (decrypter != null) {
			decrypter.close();
			decrypter = null;
		}
	}

	void prepareForNewRequest() {
		close();
		retryNo++;
		ignore = false;
	}

	void markWithError() {
		close();
		ignore = true;
	}

	public boolean isDone() {
		if (currentIndex == hashes.length)
			return true;
		return false;

	}

	public String getDownloadedState() {
		return currentIndex + "/" + hashes.length + " chuncks downloaded";
	}

	void chunckAdded() {
		currentIndex++;
		if (isDone())
			close();
	}
}
