/*
 * Entry point that starts the application. It reads the command-line flags, runs only the upgrade
 * if asked, and stops early if another instance holds the lock. Otherwise it sets up logging,
 * encryption, the repository and throttling from the loaded settings. It then registers a shutdown
 * hook that closes connections and storage, opens the main window and starts the background
 * threads.
 */
package calradex;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import calradex.backupengine.BackupManager;
import calradex.backupengine.BackupScheduler;
import calradex.communication.ClientConnector;
import calradex.communication.ConnectionManager;
import calradex.communication.KeepAlivePulse;
import calradex.communication.PortAdapter;
import calradex.communication.Server;
import calradex.cryptography.PasswordEncrypter;
import calradex.cryptography.Throttler;
import calradex.domain.Backup;
import calradex.domain.Settings;
import calradex.gui.FrameMainWindow;
import calradex.logging.MyLogManager;
import calradex.storage.DomainRepository;
import calradex.storage.HashStore;

public class Main {

	static {
		// this has to be before we use logging for the first time
		System.setProperty("java.util.logging.manager", MyLogManager.class.getName());
	}

	public static void main(String[] args) throws Exception {
		try {
			// Catching Throwable makes any startup failure end up in the log instead of escaping
			// main.
			startApp(args);
		} catch (Throwable ex) {
			Log.write("Error starting", ex);
		}
	}

	public static void startApp(String[] args) throws Exception {

		// Built from the arguments before any flag check below; the instance itself is not kept.
		new Common(args);

		if (Common.isFlagSet("--upgrade")) { // do upgrade
			// Upgrade mode returns before the lock, logging and services, so none of them start.
			VersionManager.upgradeApplicationJar();
			return;
		}

		if (Common.isFlagSet("--testing")) {
			PortAdapter.testPort = 50000;

		}

		SingleAppLock singleAppLock = new SingleAppLock();

		// A second instance only shows a message and returns without starting anything.
		if (!singleAppLock.gotLock()) {
			Common.infoBox(Common.programName + " is already running", "Info");
			return;
		}

		// File logging is turned on only once the single-instance lock is held.
		Log.EnableFileLogging();

		logSysInfo(args);

		PasswordEncrypter.init();

		DomainRepository.init();

		// Read only after DomainRepository.init, which fills the instance that Throttler and the
		// program guid depend on.
		Settings settings = DomainRepository.instance.settings;

		Throttler.init(settings);
		BackupManager.init();

		Common.programGuid = settings.guid;

		// clean up connections and storage on quit
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				setName("ShutdownHook");
				Log.write("Start");
				// Connections are cleaned up first, then each backup's stores are closed, then the
				// Derby database and the list store; the log manager is reset last so that the
				// earlier steps can still log.
				ConnectionManager.instance.cleanupBeforeExit();

				for (Backup b : DomainRepository.instance.backups) {
					Log.write("Closing storage for Backup " + b.guid);
					b.closeHashStoreAndPathStore();
				}
				HashStore.shutdownDerbyDb();
				try {
					DomainRepository.instance.listStore.close();
				} catch (IOException ex) {
				}
				MyLogManager.instance.resetFinally();
			}
		});

		// With --osstart the window opens minimized.
		boolean minimized = Common.isFlagSet("--osstart");
		FrameMainWindow.start(minimized);
		new Server().startIfEnabled();
		new ClientConnector().start();
		new KeepAlivePulse(singleAppLock).start();
		new HashStoreChecker(100).start();
		new UserBackupManager().start();
		new BackupScheduler().start();
		new DynDnsManager().start();
		NoSleep.startOrStop(settings);
	}

	private static void logSysInfo(String[] args) throws URISyntaxException {
		// Absolute path of the jar or class directory this class was loaded from.
		final String jarName = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		Log.write("Starting " + jarName + " " + Common.version + ", Args: " + String.join(",", args));
		Log.write("APPDATA is " + System.getenv("APPDATA"));
		Log.write("LOCALAPPDATA is" + System.getenv("LOCALAPPDATA"));
		Log.write("user.dir is " + System.getProperty("user.dir"));
		Log.write("user.home is " + System.getProperty("user.home"));
		Log.write("java.version is " + System.getProperty("java.version"));
		Log.write(new SystemInfo().Info());
	}

}
