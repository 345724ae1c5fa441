/*
 * Runs on its own thread to download a set of backed-up files through the connection to the backup
 * host and rebuild them under an output folder. Callers fill foldersToMake and add jobs before
 * startDownloading, because run creates the folders and requests the jobs then. Once the remote
 * user is online, run makes the folders, sends one batch request, then loops every 10 seconds and
 * re-requests unfinished jobs when data seems to have stalled. Chunks arrive in readResponse, and
 * the jobs map is locked on itself wherever that method, the stall check or done touch the jobs.
 * done stops the loops and closes every job.
 */
package calradex.recover;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import calradex.Common;
import calradex.Log;
import calradex.communication.Connection;
import calradex.communication.ConnectionManager;
import calradex.communication.IResponseReader;
import calradex.communication.packets.FileDownloadAbort;
import calradex.communication.packets.FileDownloadAwaiting;
import calradex.communication.packets.FileDownloadChunkTransfer;
import calradex.communication.packets.FileDownloadRequest;
import calradex.communication.packets.FileDownloadRequests;
import calradex.communication.packets.PacketError;
import calradex.communication.packets.SocketPacket;
import calradex.cryptography.FileHashAndDecrypter;
import calradex.domain.AppException;
import calradex.domain.BackupSetting;
import calradex.domain.User;

public class FileDownloader extends Thread implements IResponseReader {

	private int correlationId;
	private BackupSetting backupSetting;
	private IDownloadListener listener;
	private Connection connection;
	/**
	 * One id for the whole download; abort packets extend it with the download id and retry number
	 * so that a single stream can be stopped.
	 */
	private String downloadSession = Common.newGuid();
	private volatile boolean running = true;
	/**
	 * Set on every packet received; the stall check does nothing until 60 seconds pass without
	 * one.
	 */
	private volatile long lastPacket = System.currentTimeMillis();
	/**
	 * Starts at zero, so the first stall check is not held back by this field.
	 */
	private volatile long lastCheck;
	/**
	 * Keyed by uniqueNo, which is sent as downloadId and comes back in chunk and error packets.
	 */
	private Map<Integer, FileDownloaderJob> jobs = new HashMap<>();
	public HashSet<String> foldersToMake = new HashSet<>();
	private int serverBackupId;
	private String outputFolder;
	public int filesWithoutContent;
	private int counter;
	private String password;

	public FileDownloader(BackupSetting backupSetting, IDownloadListener listener, int serverBackupId) {
		setName("FileDownloader");
		this.backupSetting = backupSetting;
		this.listener = listener;
		this.serverBackupId = serverBackupId;

		password = backupSetting.getCleanTextPassword();
	}

	public void add(int[] hashes, String path) {
		if (hashes == null) {
			// A file with no hashes gets no job and is only counted.
			filesWithoutContent++;
			return;
		}

		FileDownloaderJob job = new FileDownloaderJob();
		// Ids run 0, 1, 2, ... in the order files are added.
		job.uniqueNo = counter++;
		job.path = path;
		job.hashes = hashes;
		jobs.put(job.uniqueNo, job);
	}

	public void startDownloading(String outputFolder) {
		this.outputFolder = outputFolder;
		start();
	}

	public void done() {
		if (connection != null)
			connection.unregisterReponseReader(this);

		// Clearing running ends the wait and monitor loops, and the interrupt wakes a pending
		// sleep at once.
		running = false;
		interrupt();
		synchronized (jobs) {
			for (FileDownloaderJob job : jobs.values())
				job.close();
		}
	}

	public void abortDownloading(String error) {
		Log.write("Abort downloading: " + error);
		listener.sendError(error);
		done();
	}

	@Override
	public void run() {
		try {
			connection = ConnectionManager.instance.getConnection(backupSetting.backupHost);
			User user = connection.user;
			if (!user.isOnline) {
				listener.userOnlineStatus(false);
				listener.sendMessage("Awaiting online remote host");

				// Polls every 5 seconds; done ends the wait through running or the interrupt.
				while (running && !user.isOnline)
					Thread.sleep(5000);
			}

			if (!running)
				return;

			makeFolderStructure();
			Log.write("makeFolderStructure is done");

			if (!running)
				return;

			requestAllFiles();
			Log.write("requestAllFiles is done");

			// Ends only when done interrupts the sleep or an exception escapes; it never exits on
			// its own when all jobs finish.
			while (running) {
				Thread.sleep(10000);
				listener.userOnlineStatus(user.isOnline);
				checkIfServerIsStillSendingData();
			}
		} catch (InterruptedException e) {
			Log.write("Interrupted");
		} catch (Exception ex) {
			listener.sendError("Unexpected error: " + ex.getMessage());
			Log.write("Unexpected error", ex);
		} finally {
			Log.write("Ending thread");
		}
	}

	private void checkIfServerIsStillSendingData() throws InterruptedException {
		// Example: last packet 90 s ago but last check 30 s ago gives a return, so the server is
		// queried at most once per 60 s of silence.
		if (Common.secsSince(lastPacket) < 60 || Common.secsSince(lastCheck) < 60)
			return;
		lastCheck = System.currentTimeMillis();

		try {
			FileDownloadAwaiting r = (FileDownloadAwaiting) connection.sendOnceAwaitResponseOrThrow(new FileDownloadAwaiting(), 60);
			// Files still queued on the server mean it is busy rather than stalled, so nothing is
			// re-requested.
			if (r.inQueue > 0) {
				listener.sendMessage("Download seems slow. " + r.inQueue + " file(s) in queue");
				return;
			}
		} catch (AppException e) {
			// A failed query is ignored; the next attempt follows 60 s later.
			return;
		}

		if (!running)
			return;

		ArrayList<FileDownloaderJob> toRequest = new ArrayList<>();
		synchronized (jobs) {
			for (FileDownloaderJob job : jobs.values()) {
				// Jobs aborted by the server are never requested again.
				if (!job.isDone() && !job.isNotPossibleToDownload) {
					job.prepareForNewRequest();
					toRequest.add(job);
				}
			}
		}

		if (!running)
			return;

		if (toRequest.size() > 0) {
			if (requestJobs(toRequest)) {
				String msg = toRequest.size() + " files requested again";
				listener.sendMessage(msg);
				Log.write(msg);
			}
		} else
			listener.sendMessage("Unexpected 0 files to request");

	}

	public void makeFolderStructure() {
		listener.sendMessage("Making " + Common.longToStr(foldersToMake.size()) + " directories");
		for (String folder : foldersToMake) {
			String fullPath = Common.makeRelativePath(folder, outputFolder);
			new File(fullPath).mkdirs();
		}

	}

	public void requestAllFiles() throws Exception {
		listener.sendMessage("Requesting " + Common.longToStr(jobs.size()) + " files");
		if (requestJobs(jobs.values()))
			listener.sendMessage("All files have been requested");
	}

	@Override
	public void readResponse(SocketPacket sp) {
		lastPacket = System.currentTimeMillis();

		if (sp instanceof PacketError) {
			PacketError error = (PacketError) sp;
			// ABORT marks the job as impossible to download; any other error leaves it eligible
			// for the next stall re-request.
			boolean abort = error.cmd.equals(PacketError.ABORT);
			Log.write("Remote error: " + error.errorText);
			synchronized (jobs) {
				FileDownloaderJob job = jobs.get(error.id);
				if (job != null) {
					listener.sendMessage(job.path + " is failing remote with error \"" + error.errorText + "\"");
					listener.sendMessage(job.getDownloadedState());
					if (abort)
						listener.sendMessage("File cannot be downloaded");
					else
						listener.sendMessage("Download will be restarted");

					job.isNotPossibleToDownload = abort;
					job.markWithError();
				}
			}
		} else if (sp instanceof FileDownloadChunkTransfer) {
			FileDownloadChunkTransfer chunk = (FileDownloadChunkTransfer) sp;
			try {
				synchronized (jobs) {
					FileDownloaderJob job = jobs.get(chunk.downloadId);
					// The retry number ties a chunk to the request it answers, so chunks from an
					// older request are dropped.
					if (job.isDone() || job.ignore || job.retryNo != chunk.retryNo)
						return;

					// A chunk out of order means the stream is broken: the job is marked failed
					// and the server is told to stop that stream, leaving the stall check to
					// request it again.
					if (chunk.index != job.currentIndex) {
						job.markWithError();
						listener.sendMessage("Unexpected chunck index. Aborting and sending new request");
						
						FileDownloadAbort abort = new FileDownloadAbort();
						abort.downloadSession = downloadSession + "-" + chunk.downloadId + "-" + chunk.retryNo;
						connection.sendNoQueueWait(abort);
					} else {
						String path = job.getOutputPath(outputFolder);

						// The decrypter is created at the first accepted chunk; the last argument
						// is true when that chunk is not index 0, so the download continues a
						// partly written file.
						if (job.decrypter == null) {
							new File(path).getParentFile().mkdirs();
							job.decrypter = new FileHashAndDecrypter(new File(path), password, chunk.index > 0);
						}

						job.decrypter.appendToFile(chunk.data);
						job.chunckAdded();
						listener.chunckRecieved(path, chunk.index, job.retryNo, chunk.data.length);
						if (job.isDone())
							listener.fileDownloadCompleted(path);
					}
					return;
				}
			} catch (Exception e) {
				listener.sendError(e.getMessage());
				Log.write("Unexpeced error", e);
			}
		}
	}

	/**
	 * Packs all given jobs into one packet; fromIndex lets the server resume each file at the
	 * job's current chunk, and registering this object routes the chunks to readResponse.
	 */
	private boolean requestJobs(Collection<FileDownloaderJob> jobs) throws InterruptedException {
		FileDownloadRequests requests = new FileDownloadRequests();
		requests.downloadSession = downloadSession;
		requests.backupId = serverBackupId;
		for (FileDownloaderJob job : jobs) {
			FileDownloadRequest request = requests.newRequest();
			request.downloadId = job.uniqueNo;
			request.hashes = job.hashes;
			request.fromIndex = job.currentIndex;
			request.retryNo = job.retryNo;
		}
		return connection.sendExpectResponseTimeout(this, requests, 60);
	}

	@Override
	public int getCorrelationId() {
		return correlationId;
	}

	@Override
	public void setCorrelationId(int correlationId) {
		this.correlationId = correlationId;
	}

	public int getSize() {
		return jobs.size();
	}

}
