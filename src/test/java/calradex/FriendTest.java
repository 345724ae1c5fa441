/*
 * The tests run in name order and build on each other through the static fields. a logs on, b
 * creates docs, c adds one, d creates big, e and f remove and restore backups held by the friend,
 * and g adds a scheduled backup; h and i need no friend. Backups are added through PanelsDriver
 * and run through BackupManager. Most waits poll the backup's log file, a listener count or a
 * flag, up to a time limit.
 */
package calradex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.esotericsoftware.kryo.io.Input;

import calradex.backupengine.BackupManager;
import calradex.communication.Connection;
import calradex.communication.ConnectionManager;
import calradex.communication.packets.BackupList;
import calradex.communication.packets.BackupListRequest;
import calradex.communication.packets.DeleteBackup;
import calradex.communication.packets.PacketAck;
import calradex.communication.packets.PacketBackup;
import calradex.communication.packets.RequestBackup;
import calradex.communication.streams.InputStreamMonitor;
import calradex.cryptography.FileHashAndEncrypter;
import calradex.cryptography.Murmur3;
import calradex.domain.AppException;
import calradex.domain.BackupSchedule;
import calradex.domain.BackupSetting;
import calradex.domain.FileTreeNode;
import calradex.domain.Hash;
import calradex.domain.User;
import calradex.gui.other.Images;
import calradex.gui.panels.PanelBackupCurrentLog;
import calradex.gui.panels.PanelCheckBackup;
import calradex.gui.panels.PanelsDriver;
import calradex.recover.FileDownloader;
import calradex.recover.IDownloadListener;
import calradex.recover.PathsDecrypter;
import calradex.storage.DomainRepository;

/*
 * Two instances of the program on loopback, each the other's friend: logon, backups and their schedule, restore, check, recovery and upkeep;
 * then a connection's sockets and the resume of a large file, on their own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendTest {
	static File work;
	static BackupSetting docs;
	static BackupSetting big;
	static String[] docsFiles = { "big.bin", "sub/same1.bin", "sub/same2.bin", "small.txt" };

	@BeforeClass
	public static void startBoth() throws Exception {
		// the friend allows me 4 MB; my entry of the friend starts with a wrong key
		FriendInstance.start(4 * 1024 * 1024, "not our key");
		// Source files and restored copies live under friendtest, which is cleared once for the
		// whole class.
		work = new File(Common.appFolder, "friendtest");
		Common.deletePath(work.getPath());
	}

	@AfterClass
	public static void stopFriend() throws Exception {
		FriendInstance.stop();
	}

	@Test
	public void a_wrongAccessKeyIsRefusedAndShownThenTheRightOneLogsOn() throws Exception {
		final User user = FriendInstance.friendUser;
		// My entry holds "not our key", so the first logon must fail with the wrong-key reason,
		// which getIcon turns into the error icon.
		FriendInstance.waitFor("the refusal", 60, () -> User.wrongAccessKey.equals(user.logonInfo.getLoginFailInfo()));
		assertSame(Images.error, user.getIcon());

		user.setAccessKey(FriendInstance.accessKey);
		DomainRepository.instance.flushUsers();
		ConnectionManager.instance.reconnect(user);
		FriendInstance.waitFor("the logon", 60, () -> user.isOnline);
		assertSame(Images.online, user.getIcon());
		assertEquals(null, user.logonInfo.getLoginFailInfo());
	}

	@Test
	public void b_backupIsStoredByTheFriendOnlyChangesAreSentAgainAndFilesRestore() throws Exception {
		File source = new File(work, "docs");
		byte[] bigData = random(1536 * 1024); // two chunks
		// same1 and same2 get identical bytes; four files are written, yet the first run expects 3
		// uploaded.
		byte[] same = random(20000);
		FriendInstance.writeFile(source, "big.bin", bigData);
		FriendInstance.writeFile(source, "sub/same1.bin", same);
		FriendInstance.writeFile(source, "sub/same2.bin", same);
		File small = FriendInstance.writeFile(source, "small.txt", "version 1".getBytes());

		docs = addBackup("docs", source, "secret");
		assertEquals("Done. 3 files uploaded", runBackup(docs));

		Files.write(small.toPath(), "version 2".getBytes());
		// Moves the modification time 5 s past its current value, so the rewritten file differs in
		// time as well as content; the second run expects only this file to be uploaded.
		small.setLastModified(small.lastModified() + 5000);
		assertEquals("Done. 1 file uploaded", runBackup(docs));

		File output = new File(work, "restored");
		restore(docs, "secret", output);
		for (String name : docsFiles) {
			File original = new File(source, name);
			// The restored copy sits under output at the original's full absolute path.
			assertArrayEquals(name, Files.readAllBytes(original.toPath()), Files.readAllBytes(new File(output, original.getAbsolutePath()).toPath()));
		}
	}

	@Test
	public void c_checkOfABackupComparesARandomFileWithTheLocalOne() throws Exception {
		PanelCheckBackup panel = new PanelCheckBackup();
		String result = PanelsDriver.checkBackup(panel, docs);
		// The unchanged files compare OK, and the result names the checked path under docs.
		assertTrue(result, result.startsWith("OK: " + new File(work, "docs")));

		// Every file gets bytes appended, so whichever file the random pick lands on must differ.
		for (String name : docsFiles)
			Files.write(new File(work, "docs/" + name).toPath(), "changed".getBytes(), StandardOpenOption.APPEND);
		result = PanelsDriver.checkBackup(panel, docs);
		assertTrue(result, result.startsWith("FAILED: "));

		// a backup of one file of two chunks, larger than Max download: only its first chunk is compared
		File large = FriendInstance.writeFile(new File(work, "one"), "large.bin", random(600 * 1024));
		BackupSetting one = addBackup("one", large.getParentFile(), "secret");
		assertEquals("Done. 1 file uploaded", runBackup(one));
		PanelsDriver.maxDownload(panel, "1 MB");
		result = PanelsDriver.checkBackup(panel, one);
		assertTrue(result, result.startsWith("OK: "));

		byte[] data = Files.readAllBytes(large.toPath());
		// Offset 100 lies at the start of the file, inside the part that is compared, so the check
		// must now fail.
		data[100]++;
		Files.write(large.toPath(), data);
		result = PanelsDriver.checkBackup(panel, one);
		assertTrue(result, result.startsWith("FAILED: "));
	}

	@Test
	public void d_friendPastItsAllowanceRefusesMyChunks() throws Exception {
		File source = new File(work, "big");
		// 6 MB is more than the 4 MB the friend allows me in startBoth, so the run's status
		// carries the friend's refusal.
		FriendInstance.writeFile(source, "huge.bin", random(6 * 1024 * 1024));
		big = addBackup("big", source, "other");
		String status = runBackup(big);
		assertTrue(status, status.contains("Max space 4 MB exceeded"));
	}

	@Test
	public void e_myBackupsAreFoundOnTheFriendWithTheirPassword() throws Exception {
		// The friend holds three of my backups: docs, one and big. With docs removed here, two are
		// still known locally, and docs comes back as the one not found locally, with its name and
		// guid and marked onlyRestore.
		DomainRepository.instance.removeBackupSettings(docs);
		BackupRestoreManager restore = new BackupRestoreManager();
		restore.start(FriendInstance.friendUser, "secret");
		assertEquals(3, restore.totalBackups);
		assertEquals(2, restore.totalBackupsPresent);
		assertEquals(0, restore.totalBackupsWithWrongPassword);
		assertEquals(1, restore.backupsNotFoundLocal.size());
		BackupSetting found = restore.backupsNotFoundLocal.get(0);
		assertEquals("docs", found.name);
		assertEquals(docs.guid, found.guid);
		assertTrue(found.onlyRestore);

		// With big removed as well, only one backup is present; big was made with "other", so
		// "secret" does not open it and it counts under the wrong password.
		DomainRepository.instance.removeBackupSettings(big);
		restore = new BackupRestoreManager();
		restore.start(FriendInstance.friendUser, "secret");
		assertEquals(1, restore.totalBackupsPresent);
		assertEquals(1, restore.totalBackupsWithWrongPassword);
		// Both are added back, so the local list is as before for the later tests.
		DomainRepository.instance.addBackupSettings(restore.backupsNotFoundLocal.get(0));
		DomainRepository.instance.addBackupSettings(big);
	}

	@Test
	public void f_backupDeletedRemotelyIsRemovedByTheFriend() throws Exception {
		final Connection connection = ConnectionManager.instance.getOnlineConnectionOrThrow(FriendInstance.friendUser);
		DeleteBackup delete = new DeleteBackup();
		delete.backupGuid = big.guid;
		assertTrue(connection.sendOnceAwaitResponseOrThrow(delete, 60) instanceof PacketAck);
		// the friend reconnects after a deletion: a request sent meanwhile gets no answer
		FriendInstance.waitFor("the deletion", 90, () -> {
			BackupList list;
			try {
				list = (BackupList) ConnectionManager.instance.getOnlineConnectionAndWait(FriendInstance.friendUser).sendOnceAwaitResponseOrThrow(new BackupListRequest(), 10);
			} catch (AppException ex) {
				return false;
			}
			for (PacketBackup backup : list.backups)
				if (backup.backupGuid.equals(big.guid))
					return false;
			// The wait ends only when big is absent and the friend lists two backups, docs and
			// one.
			return list.backups.size() == 2;
		});
	}

	@Test
	public void g_scheduledBackupStartsAndTheLiveLogFollowsIt() throws Exception {
		File source = new File(work, "sched");
		FriendInstance.writeFile(source, "photo.jpg", random(2 * 1024 * 1024));
		// At 1 MB/s, the 2 MB file takes about two seconds to read.
		DomainRepository.instance.settings.throttleHashing = 1024 * 1024; // read at 1 MB/s: the backup takes a while
		final BackupSetting sched = PanelsDriver.addBackup("sched", source, "secret", FriendInstance.friendUser, BackupSchedule.EveryHour);
		// Created two hours ago with an hourly schedule, the backup is already due when the
		// scheduler looks at it.
		sched.created = new Date(System.currentTimeMillis() - 2 * 3600 * 1000); // due
		PanelBackupCurrentLog live = new PanelBackupCurrentLog();
		live.init(sched);

		final File log = new File(Common.backupLogsFolder, sched.guid + ".log");
		FriendInstance.waitFor("the scheduled backup", 120, () -> count(log, "Finished.") == 1);
		// Exactly one scheduled start is expected, so the due backup must not be started twice.
		assertEquals(1, count(log, "Starting (scheduled)"));
		// the live log gets its lines on the EDT, the log file at once
		FriendInstance.waitFor("the live log", 10, () -> PanelsDriver.liveLog(live).contains("Finished. 1 files uploaded"));
		live.close();
	}

	@Test(timeout = 60000)
	public void h_aConnectionWaitsForItsNextSocketAfterAKillOrAReplacement() throws Exception {
		// A bare connection with an empty User; no friend is involved here.
		Connection connection = new Connection(new User());
		connection.killSocket(null); // a reconnect with no socket set yet
		// A backlog of 5 lets all three clients connect before any accept.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			Socket first = new Socket(server.getInetAddress(), server.getLocalPort());
			Socket second = new Socket(server.getInetAddress(), server.getLocalPort());
			Socket third = new Socket(server.getInetAddress(), server.getLocalPort());
			server.accept();
			server.accept();
			Socket peerOfThird = server.accept();
			connection.setSocket(first);
			connection.setSocket(second); // the friend logs on again while the first socket is still set
			assertTrue(first.isClosed());
			// After a kill, getInput must block until the next socket arrives; the 2 s wait shows
			// that it has not returned.
			connection.killSocket(null);
			FutureTask<Input> next = new FutureTask<Input>(connection::getInput);
			new Thread(next).start();
			Thread.sleep(2000);
			assertFalse(next.isDone());
			connection.setSocket(third);
			assertNotNull(next.get(10, TimeUnit.SECONDS));

			// a read timeout below the dead-connection threshold is no data byte
			third.setSoTimeout(200);
			// With a 200 ms timeout and the byte sent after 700 ms, about three timeouts pass
			// before the read returns 42.
			new Thread(() -> {
				Common.trySleep(700);
				try {
					peerOfThird.getOutputStream().write(42);
				} catch (IOException e) {
				}
			}).start();
			assertEquals(42, new InputStreamMonitor(third.getInputStream()).read());
		}
	}

	@Test
	public void i_aResumedFileOver2GBIsReadFromItsChunksOffset() throws Exception {
		File huge = new File(work, "huge.img");
		int index = 1025; // its chunk starts past 2 GB
		// The long cast keeps the multiplication out of int arithmetic, which cannot hold an
		// offset past 2 GB.
		long offset = FileHashAndEncrypter.CHUNK_SIZE_FIRST + (index - 1) * (long) FileHashAndEncrypter.CHUNK_SIZE;
		byte[] tail = random(1000);
		work.mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(huge, "rw")) {
			// setLength followed by seek places the 1000 tail bytes at the offset without writing
			// any of the bytes before them.
			file.setLength(offset); // sparse
			file.seek(offset);
			file.write(tail);
		}
		FileHashAndEncrypter encrypter = new FileHashAndEncrypter("secret");
		encrypter.setFile(huge, index);
		// Reading from the chunk's offset finds only the tail, so the chunk holds 1000 bytes and
		// its hash equals Murmur3 of the tail with seed 0.
		assertTrue(encrypter.ReadNextChunk());
		encrypter.closeCurrentFile();
		huge.delete();
		assertEquals(tail.length, encrypter.bytesReadInCurrentChunk);
		long[] hash = Murmur3.hash128(tail, tail.length, 0);
		assertEquals(new Hash(hash[0], hash[1]), encrypter.currentHash);
	}

	// Add Backup in the backups window
	static BackupSetting addBackup(String name, File folder, String password) throws Exception {
		return PanelsDriver.addBackup(name, folder, password, FriendInstance.friendUser, BackupSchedule.Daily);
	}

	// runs the backup as the Start button does and returns its status when it has finished
	static String runBackup(BackupSetting bs) throws Exception {
		// Every run appends to the log, so the count of Finished lines before the start is the
		// baseline the wait must exceed.
		final File log = new File(Common.backupLogsFolder, bs.guid + ".log");
		final int finished = count(log, "Finished.");
		assertTrue(BackupManager.instance.startBackup(bs, false));
		FriendInstance.waitFor("the backup", 120, () -> count(log, "Finished.") > finished);
		// The Finished line alone does not end the wait; the status is read only once isRunning is
		// also false.
		FriendInstance.waitFor("the backup thread", 10, () -> !bs.isRunning);
		return bs.getStatus();
	}

	static void restore(BackupSetting bs, String password, File output) throws Exception {
		Connection connection = ConnectionManager.instance.getOnlineConnectionOrThrow(bs.backupHost);
		RequestBackup request = new RequestBackup();
		request.backupGuid = bs.guid;
		// The response carries the friend's id for this backup and the encrypted path list, which
		// the password decrypts.
		RequestBackup response = (RequestBackup) connection.sendOnceAwaitResponseOrThrow(request, 30);
		PathsDecrypter paths = new PathsDecrypter(response.backupIdOnServer);
		paths.readAndDecrypt(response.response, password, null);

		final AtomicInteger completed = new AtomicInteger();
		FileDownloader downloader = new FileDownloader(bs, new IDownloadListener() {
			public void userOnlineStatus(boolean online) {}
			public void sendMessage(String message) {}
			public void chunckRecieved(String path, int index, int retry, int chunckBytes) {}
			// Only errors are logged; the other callbacks are ignored except for completion, which
			// is counted per file.
			public void sendError(String message) { Log.write("Download error " + message); }
			public void downloadAborted() {}
			public void fileDownloadCompleted(String path) { completed.incrementAndGet(); }
			public void fileComparedStatus(String status) {}
			public void pathsReady(PathsDecrypter paths) {}
			public void done() {}
		}, response.backupIdOnServer);
		for (FileTreeNode node : paths.fileNodes)
			downloader.add(node.hashes, node.getFullPath());
		downloader.startDownloading(output.getPath());
		// The wait succeeds once every file node has completed; a file that never completes leaves
		// the count short, and the wait fails after 60 s.
		FriendInstance.waitFor("the download", 60, () -> completed.get() == paths.fileNodes.size());
		downloader.done();
	}

	/**
	 * Counts lines that contain the text, not the number of occurrences; a missing file counts as
	 * 0.
	 */
	static int count(File file, String text) throws Exception {
		int n = 0;
		for (String line : FriendInstance.lines(file))
			if (line.contains(text))
				n++;
		return n;
	}

	static byte[] random(int size) {
		byte[] data = new byte[size];
		// The generator is seeded with the size, so two calls with the same size give the same
		// bytes.
		new Random(size).nextBytes(data);
		return data;
	}
}
