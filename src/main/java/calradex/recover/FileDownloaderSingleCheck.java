/*
 * Checks a backup by downloading one randomly chosen, fully stored file and comparing it byte for
 * byte with the local copy. Without a PathsDecrypter, run first fetches and decrypts the backup's
 * path list and hands it to the listener. run sends the request and ends; chunks then arrive in
 * readResponse, which decrypts them into a temporary file and compares once the last requested
 * chunk is in. When the file's chunks exceed the byte budget, only the first ones are requested
 * and the temporary file is compared as a prefix of the local file. kill unregisters, interrupts
 * and waits for the thread.
 */
package calradex.recover;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import calradex.Common;
import calradex.Log;
import calradex.SocketHelper;
import calradex.StringFunc;
import calradex.communication.Connection;
import calradex.communication.ConnectionManager;
import calradex.communication.IResponseReader;
import calradex.communication.packets.FileDownloadChunkTransfer;
import calradex.communication.packets.FileDownloadRequest;
import calradex.communication.packets.FileDownloadRequests;
import calradex.communication.packets.PacketError;
import calradex.communication.packets.RequestBackup;
import calradex.communication.packets.SocketPacket;
import calradex.cryptography.FileHashAndDecrypter;
import calradex.cryptography.FileHashAndEncrypter;
import calradex.domain.BackupSetting;
import calradex.domain.FileTreeNode;

public class FileDownloaderSingleCheck extends Thread implements IResponseReader {

	int correlationId;
	BackupSetting backupSetting;
	IDownloadListener listener;
	Connection connection;
	String orgPath;
	String downloadSession;
	FileHashAndDecrypter decrypter;
	/**
	 * Holds the decrypted download; deleted before each request and after the comparison.
	 */
	String fileToCheckPath = StringFunc.pathCombine(Common.appDataFolder, "temp", "single-file-to-compare");
	PathsDecrypter pd;
	/**
	 * Index of the last chunk requested; its arrival starts the comparison.
	 */
	int lastIndex;
	long maxbytes;
	/**
	 * True when only a prefix of the file was requested, which changes how the comparison is done.
	 */
	boolean partial;

	public FileDownloaderSingleCheck(BackupSetting backupSetting, IDownloadListener listener, PathsDecrypter pathsDecrypter, long maxbytes) {
		pd = pathsDecrypter;
		this.backupSetting = backupSetting;
		this.listener = listener;
		this.maxbytes = maxbytes;
	}

	public void kill() throws InterruptedException {
		if (connection != null)
			connection.unregisterReponseReader(this);
		interrupt();
		join();
	}

	@Override
	public void run() {
		try {
			downloadSession = Common.newGuid();
			connection = ConnectionManager.instance.getOnlineConnectionOrThrow(backupSetting.backupHost);
			if (pd == null) {
				RequestBackup req = new RequestBackup();
				req.backupGuid = backupSetting.guid;
				listener.sendMessage("Requesting backup paths");
				RequestBackup res = (RequestBackup) connection.sendOnceAwaitResponseOrThrow(req, 30);
				listener.sendMessage("Decrypting backup paths");
				String pass = backupSetting.getCleanTextPassword();
				pd = new PathsDecrypter(res.backupIdOnServer);
				pd.readAndDecrypt(res.response, pass, null);
				listener.pathsReady(pd);
			}

			FileTreeNode f = null;
			// Scanning starts at a random node and wraps around; with 5 nodes and start 3 the
			// order is 3, 4, 0, 1, 2, stopping at the first fully stored file. An empty list skips
			// the loop and leaves f null.
			int rndIndex = pd.fileNodes.isEmpty() ? 0 : new Random().nextInt(pd.fileNodes.size());
			for (int i = 0; i < pd.fileNodes.size(); i++) {
				int index = rndIndex + i;
				if (index >= pd.fileNodes.size())
					index -= pd.fileNodes.size();
				f = pd.fileNodes.get(index);
				if (f.getStoragePercent() == 1)
					break;
			}

			// If no node is complete, f holds the last node visited, so its percentage is tested
			// again.
			if (f == null || f.getStoragePercent() != 1) {
				listener.sendMessage("No completed files in backup");
				listener.downloadAborted();
				return;
			}

			orgPath = f.getFullPath();
			listener.sendMessage("Random File : " + orgPath);

			File orgFile = new File(orgPath);

			if (!orgFile.exists()) {
				listener.sendMessage("File in backup is missing on local disk");
				listener.downloadAborted();
				return;
			}
			// The decrypter appends, so a temporary file left from an earlier check must go first.
			Files.deleteIfExists(Paths.get(fileToCheckPath));

			long size = new File(orgPath).length();
			listener.sendMessage("Requesting " + Common.bytesToString(size) + " data");
			FileDownloadRequests requests = new FileDownloadRequests();
			requests.downloadSession = downloadSession;
			requests.backupId = pd.serverBackupId;
			FileDownloadRequest request = requests.newRequest();
			request.downloadId = f.id;
			int[] hashes = f.hashes;

			int hashcount = calculateHashesToRequest(hashes);
			if (hashes.length > hashcount) {
				listener.sendMessage("Will only request " + hashcount + " out ouf " + hashes.length);
				partial = true;
				// Keeps only the first hashcount hashes, so the server sends the start of the
				// file.
				hashes = new int[hashcount];
				System.arraycopy(f.hashes, 0, hashes, 0, hashcount);
			}
			request.hashes = hashes;
			lastIndex = hashes.length - 1;
			connection.sendExpectResponse(this, requests);
		} catch (Exception e) {
			listener.sendError(e.getMessage());
		}
	}

	// always at least one chunk, plus as many further chunks as the byte budget allows
	private int calculateHashesToRequest(int[] hashes) {
		int hashcount = 1;
		if (hashes.length > 1) {
			// Example: a budget of CHUNK_SIZE_FIRST plus 2.5 times CHUNK_SIZE leaves room for 2
			// more whole chunks, giving 3; the result never exceeds the number of hashes.
			long bytesLeft = maxbytes - FileHashAndEncrypter.CHUNK_SIZE_FIRST;
			hashcount += bytesLeft / FileHashAndEncrypter.CHUNK_SIZE;
		}

		return Math.min(hashcount, hashes.length);
	}

	@Override
	public void readResponse(SocketPacket sp) {
		if (sp instanceof PacketError) {
			PacketError error = (PacketError) sp;
			// A failed download leaves a partial temporary file, which is closed and removed.
			if (decrypter != null) {
				decrypter.close();
				new File(fileToCheckPath).delete();
			}
			listener.sendError(error.errorText);
			listener.fileComparedStatus(error.errorText + ": " + orgPath);
		} else if (sp instanceof FileDownloadChunkTransfer) {
			try {
				FileDownloadChunkTransfer chunk = (FileDownloadChunkTransfer) sp;
				File file = new File(fileToCheckPath);
				file.getParentFile().mkdirs();
				// Chunks are appended in arrival order; only the chunk whose index equals
				// lastIndex is treated specially.
				if (decrypter == null)
					decrypter = new FileHashAndDecrypter(file, backupSetting.getCleanTextPassword());
				decrypter.appendToFile(chunk.data);

				listener.sendMessage("Recieved chunck " + Common.bytesToString(chunk.data.length));
				if (chunk.index == lastIndex) {
					listener.sendMessage("Comparing...");
					decrypter.close();
					boolean check;
					if (partial) {
						// only the first chunks were requested: they must match as many bytes at the start of the local file
						long mismatch = Files.mismatch(Paths.get(fileToCheckPath), Paths.get(orgPath));
						// -1 means no difference at all; a mismatch at the temporary file's length
						// means it is an exact prefix. Example: 1000 downloaded bytes matching the
						// start of a 5000-byte local file give 1000 and pass.
						check = mismatch == -1 || mismatch == new File(fileToCheckPath).length();
					} else
						check = SocketHelper.binaryEquals(fileToCheckPath, orgPath);
					if (check) {
						listener.sendMessage("OK. Files are identical");
						listener.fileComparedStatus("OK: " + orgPath);
					} else {
						listener.sendMessage("Failed! Downloaded file is not identical to local file");
						listener.fileComparedStatus("FAILED: " + orgPath);
					}
					// Removed whatever the result, so the next check starts without it.
					Files.deleteIfExists(Paths.get(fileToCheckPath));
				}
			} catch (Exception ex) {
				if (decrypter != null)
					decrypter.close();
				Log.write(ex);
				listener.sendError(ex.getMessage());
			}
		}
	}

	@Override
	public int getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(int correlationId) {
		this.correlationId = correlationId;
	}

}
