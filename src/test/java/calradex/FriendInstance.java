/*
 * Sets up two instances that know only each other. Both data folders are deleted and then seeded
 * with settings and one friend entry, id 1, that points at the other instance's loopback port. The
 * friend's JVM is started and awaited before this JVM's program starts. The static fields keep the
 * ports, the friend's process and my entry of the friend for the tests, and stop ends the process.
 */
package calradex;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import calradex.cryptography.PasswordEncrypter;
import calradex.domain.Settings;
import calradex.domain.User;
import liststore2.ListStore;

/*
 * Test helper: this JVM runs the program as "me" (Main.startApp, data in target/calradex-appdata),
 * a second JVM runs a copy of target/classes in target/friend as my friend, on a loopback port of its own.
 */
public class FriendInstance {
	/**
	 * The key the friend holds for me; the two sides match only when start's myKeyForFriend equals
	 * it.
	 */
	public static final String accessKey = "our shared secret";
	public static int myPort;
	public static int friendPort;
	public static Process friend;
	public static User friendUser;

	public static void start(long friendAllowsMeBytes, String myKeyForFriend) throws Exception {
		myPort = freePort();
		friendPort = freePort();
		new Common(new String[0]);
		// PasswordEncrypter is initialized before seed, since setAccessKey encrypts through it.
		PasswordEncrypter.init();
		// Both data folders are wiped, so each run starts from the seeded entities alone.
		Common.deletePath(Common.appDataFolder);
		File friendFolder = new File(Common.appFolder, "friend");
		Common.deletePath(friendFolder.getPath());
		// Files.copy throws when a target file already exists, and the deletion just above ensures
		// none does.
		copy(new File(Common.appFolder, "classes"), new File(friendFolder, "classes"));

		seed(Common.appDataFolder, myPort, "my friend", friendPort, myKeyForFriend, 1024L * 1024 * 1024);
		seed(new File(friendFolder, Common.appFolderName).getPath(), friendPort, "me", myPort, accessKey, friendAllowsMeBytes);

		// The copied classes come first, so the friend loads them ahead of the same classes on the
		// test class path; surefire's class path is preferred when it is set.
		String classPath = new File(friendFolder, "classes") + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		friend = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath, "calradex.Main")
				.redirectErrorStream(true).redirectOutput(new File(friendFolder, "out.txt")).start();
		// The friend's stdout and stderr go to out.txt; the friend counts as ready once that file
		// holds the server's start line, polled for up to 60 s.
		waitFor("the friend's server", 60, () -> String.join("\n", lines(new File(friendFolder, "out.txt"))).contains("Server started on port"));

		// My instance starts only after the friend listens, and its entry of the friend is read
		// back as user id 1, as seeded.
		Main.startApp(new String[0]);
		friendUser = calradex.storage.DomainRepository.instance.getUserById(1);
	}

	/**
	 * Does nothing when start never launched the friend; otherwise it waits at most 20 s after
	 * destroying the process.
	 */
	public static void stop() throws Exception {
		if (friend != null) {
			friend.destroy();
			friend.waitFor(20, TimeUnit.SECONDS);
		}
	}

	// an instance's first start finds its settings and its friend in the entity files
	static void seed(String appDataFolder, int port, String friendName, int friendPort, String key, long bytesAllowed) throws Exception {
		Settings settings = new Settings();
		settings.guid = Common.newGuid();
		settings.serverPort = port;
		settings.backupDataLocation = "." + File.separator + Common.appFolderName;
		settings.lastVersionCheck = System.currentTimeMillis();
		User user = new User();
		user.id = 1;
		user.name = friendName;
		user.setHostAndPort("127.0.0.1", friendPort);
		user.setAccessKey(key);
		user.bytesAllowed = bytesAllowed;
		ListStore listStore = ListStore.Create(new File(appDataFolder, "entities").getPath());
		listStore.saveSingle(settings);
		listStore.save(new ArrayList<User>(Arrays.asList(user)), User.class);
		listStore.close();
	}

	/**
	 * The condition is checked before each 200 ms sleep, so a condition that is already true
	 * returns at once; the deadline is tested only after a false result, and exceptions from the
	 * condition propagate.
	 */
	public static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(200);
		}
	}

	public static File writeFile(File folder, String name, byte[] data) throws Exception {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return file;
	}

	static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket closes on return, so the port is
		// only known to have been free at that moment.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void copy(File from, File to) throws Exception {
		if (from.isDirectory()) {
			to.mkdirs();
			for (String name : from.list())
				copy(new File(from, name), new File(to, name));
		} else {
			Files.copy(from.toPath(), to.toPath());
		}
	}

	public static List<String> lines(File file) throws Exception {
		// A missing file reads as no lines, so callers can poll a log or out.txt before it exists.
		return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
	}
}
