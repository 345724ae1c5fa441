/*
 * Checks the start of the program and the Settings tab, running as ordered steps named a_, b_ and
 * c_. The class setup clears the app data folder and seeds it with a friend and a server port.
 * Step a starts a second JVM on that folder and checks that an in-process start is then refused
 * with a message. Step b then starts the program here, and step c saves settings through the
 * Settings panel and reads them back from the entity store. Later steps rely on the static port,
 * the running program and its main window left by earlier ones.
 */
package calradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import calradex.communication.Server;
import calradex.cryptography.PasswordEncrypter;
import calradex.domain.Settings;
import calradex.gui.FrameMainWindow;
import calradex.gui.panels.PanelSettings;
import calradex.storage.DomainRepository;
import liststore2.ListStore;

/*
 * The start, and the Settings tab.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/**
	 * Server port written into the seeded folder; step a waits for the first process to report it,
	 * and step c saves it plus one.
	 */
	static int port;
	/**
	 * Separate JVM started by step a; kept static so the class teardown can end it.
	 */
	static Process first;

	@BeforeClass
	public static void prepare() throws Exception {
		// Built with no arguments before the folder is cleared, because deletePath and the seeding
		// below use Common.appDataFolder.
		new Common(new String[0]);
		PasswordEncrypter.init();
		// Removes data left by earlier runs, so only what the seed writes exists when Main starts.
		Common.deletePath(Common.appDataFolder);
		port = FriendInstance.freePort();
		// The friend gets a second free port so it cannot collide with the program's own server
		// port.
		FriendInstance.seed(Common.appDataFolder, port, "my friend", FriendInstance.freePort(), "our secret", 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		// Ends the first process in case step a stopped before destroying it.
		first.destroy();
	}

	@Test
	public void a_secondStartFromTheSameFolderSaysItIsAlreadyRunning() throws Exception {
		// The child's merged stdout and stderr go to this file, which is polled for the server
		// start line.
		File out = new File(Common.appFolder, "first-start.txt");
		// Runs calradex.Main with the same JVM and the test class path, so both starts use the
		// same appDataFolder.
		first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("surefire.test.class.path"), "calradex.Main")
				.redirectErrorStream(true).redirectOutput(out).start();
		// Only after this line appears is the folder surely taken, so the in-process start below
		// can meet an already running instance.
		FriendInstance.waitFor("the first start", 60, () -> FriendInstance.lines(out).toString().contains("Server started on port " + port));

		// Dialogs.answering records the message boxes that startApp raises, so the refusal can be
		// asserted instead of blocking the test.
		Dialogs.answering(() -> {
			Main.startApp(new String[0]);
			return null;
		});
		assertEquals(Arrays.asList("Mutual Backup is already running"), Dialogs.messages);
		// The refused start must not have started a server in this JVM, which would otherwise be
		// holding the port for step b.
		assertFalse(Server.running);
		// The first process is ended here so that step b can start the program on the same folder.
		first.destroy();
		assertTrue(first.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	public void b_startShowsTheMainWindowAndItsTabsMinimizedWithOsstart() throws Exception {
		// With --osstart the window comes up minimized.
		Main.startApp(new String[] { "--osstart" });
		FrameMainWindow window = mainWindow();
		JTabbedPane tabs = (JTabbedPane) window.getContentPane().getComponent(0);
		assertEquals(4, tabs.getTabCount());
		assertEquals("Backups Friends Restore Files Settings", tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2) + " " + tabs.getTitleAt(3));
		assertTrue(window.isVisible()); // no tray here: minimized to the task bar
		assertEquals(Frame.ICONIFIED, window.getExtendedState() & Frame.ICONIFIED);
		// The server starts after the window, so this polls for up to 30 seconds instead of
		// checking once.
		FriendInstance.waitFor("the server", 30, () -> Server.running);
		// Each named worker thread must be alive in this JVM; the name is the assertion message
		// when one is missing.
		for (String thread : new String[] { "ClientConnector", "KeepAlivePulse", "HashStoreChecker", "UserBackupManager", "BackupScheduler", "DynAddress", "MonitorThread" })
			assertTrue(thread, Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(thread)));
	}

	@Test
	public void c_settingsAreSavedAndApplied() throws Exception {
		// Reads the panel and its widgets through reflection, because the fields are not reachable
		// otherwise.
		PanelSettings panel = (PanelSettings) field(mainWindow(), "pSettings");
		panel.init();
		((JTextField) field(panel, "txtPort")).setText("" + (port + 1));
		((JCheckBox) field(panel, "chkEnableDynDns")).setSelected(true); // in the same Save as the port
		((JComboBox<?>) field(panel, "cbbFormats")).setSelectedItem("1,234.45");
		((JTextField) field(panel, "txtMaxUpload")).setText("1,5 MB"); // in the format shown until the save
		// Clicking Save shows the restart notice, which is captured here instead of blocking.
		Dialogs.answering(() -> {
			((JButton) field(panel, "btnSave")).doClick();
			return null;
		});
		assertEquals(Arrays.asList("You need to restart your program for the changes to take affect"), Dialogs.messages);

		Settings settings = DomainRepository.instance.settings;
		// Choosing the "1,234.45" format switches the locale to US as soon as the settings are
		// saved.
		assertEquals(Locale.US, Common.locale);
		// "1,5 MB" was parsed in the format shown before the save, with a decimal comma: 1.5 ×
		// 1024 × 1024 = 1572864 bytes.
		assertEquals(1572864, settings.throttleUpload);
		// Reads the settings straight from the entities folder, so the check covers what was
		// written to disk and not only the repository in memory.
		Settings saved = ListStore.Create(new File(Common.appDataFolder, "entities").getPath()).loadSingle(Settings.class);
		assertEquals(port + 1, saved.serverPort);
		assertTrue(saved.enableDynDns);
		// The DynDNS id is generated on save; the id itself is the assertion message.
		assertTrue(saved.dynDns, saved.dynDns.startsWith("dyn-"));
	}

	/**
	 * Returns the first FrameMainWindow among all frames of this JVM, and fails the test if step b
	 * opened none.
	 */
	private static FrameMainWindow mainWindow() {
		for (Frame frame : Frame.getFrames())
			if (frame instanceof FrameMainWindow)
				return (FrameMainWindow) frame;
		throw new AssertionError("no main window");
	}

	/**
	 * getDeclaredField looks only at the object's own runtime class, so the field must be declared
	 * there and not in a superclass.
	 */
	private static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
