/*
 * Checks the entity files: the JSON ListStore, and the move of data from the older XML
 * ListStoreOld format. Each test uses its own folder under target/entitystoretest, which is
 * cleared once for the class. The tests check which fields survive a save and load, reading past a
 * damaged last record, id numbering after a load, and the move from the old format that
 * DomainRepository.init performs. The last two set Common.appDataFolder, because
 * DomainRepository.init reads the entities from there.
 */
package calradex.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import calradex.Common;
import calradex.cryptography.PasswordEncrypter;
import calradex.domain.Backup;
import calradex.domain.BackupSetting;
import calradex.domain.Settings;
import calradex.domain.User;
import liststore.ListStoreOld;
import liststore2.ListStore;

/*
 * The entity files: the JSON ListStore, and the move from the old XML format on the first start.
 */
public class EntityStoreTest {
	static File root = new File("target/entitystoretest");
	/**
	 * A fixed date that includes milliseconds (…123), so the load must keep millisecond precision
	 * to compare equal.
	 */
	static Date created = new Date(1500000000123L);

	@BeforeClass
	public static void init() throws Exception {
		Common.deletePath(root.getPath());
		PasswordEncrypter.init();
	}

	@Test
	public void listStoreKeepsTheExposedFieldsOfEachEntity() throws Exception {
		String path = new File(root, "json").getPath();
		ListStore store = ListStore.Create(path);
		store.saveSingle(settings());
		User user = user();
		// isOnline and buttonText are set to non-default values before the save, to see whether
		// they come back after loading.
		user.isOnline = true;
		store.save(list(user), User.class);
		BackupSetting bs = backupSetting();
		bs.buttonText = "Stop";
		store.save(list(bs), BackupSetting.class);
		store.save(list(backup()), Backup.class);
		// Closed and reopened, so the loads below read from the files and not from memory.
		store.close();

		store = ListStore.Create(path);
		assertEquals(41600, store.loadSingle(Settings.class).serverPort);
		user = store.loadSingle(User.class);
		assertEquals("our secret", user.getAccessKey());
		// isOnline is runtime state and comes back false even though it was true when saved.
		assertFalse(user.isOnline);
		// bytesUsed comes back as -1 after a load.
		assertEquals(-1, user.bytesUsed);
		bs = store.loadSingle(BackupSetting.class);
		assertEquals(created, bs.created);
		assertEquals("secret", bs.getCleanTextPassword());
		// "Stop" was saved but "Start" is loaded, so the button text is not kept between runs.
		assertEquals("Start", bs.buttonText);
		assertEquals("pc", store.loadSingle(Backup.class).computerName);
		store.close();
	}

	@Test
	public void aDamagedFileFallsBackToTheLastGoodRecord() throws Exception {
		String path = new File(root, "damaged").getPath();
		ListStore store = ListStore.Create(path);
		Settings settings = settings();
		// Two saves of the same single entity: the first with port 41600, the second with 41700.
		store.saveSingle(settings);
		settings.serverPort = 41700;
		store.saveSingle(settings);
		store.close();

		try (RandomAccessFile file = new RandomAccessFile(new File(path, "Settings.ls2"), "rw")) {
			// With the last byte gone the second record is unreadable, so the load falls back to
			// the first record's 41600.
			file.setLength(file.length() - 1); // the last write was cut short
		}
		assertEquals(41600, ListStore.Create(path).loadSingle(Settings.class).serverPort);

		// a last header whose length points before the file's start is passed over
		path = new File(root, "damaged-length").getPath();
		store = ListStore.Create(path);
		store.saveSingle(settings());
		store.close();
		try (RandomAccessFile file = new RandomAccessFile(new File(path, "Settings.ls2"), "rw")) {
			file.seek(file.length());
			// Extra bytes are appended after the one intact record.
			file.write(new byte[] { -1, -1, 3, 1, 0, 15, 66, 64, 10, 0 });
		}
		// The load ignores the trailing bytes and returns the intact record's port.
		assertEquals(41600, ListStore.Create(path).loadSingle(Settings.class).serverPort);
	}

	@Test
	public void aNewBackupSettingGetsAnIdAboveAllLoadedOnes() throws Exception {
		Common.appDataFolder = new File(root, "ids").getPath();
		// The logs folder is set to the same place, so this test writes nothing outside its own
		// folder.
		Common.backupLogsFolder = Common.appDataFolder;
		ListStore store = ListStore.Create(new File(Common.appDataFolder, "entities").getPath());
		store.saveSingle(settings());
		BackupSetting zeta = backupSetting();
		zeta.name = "zeta";
		BackupSetting alpha = backupSetting();
		// Saved in the order zeta (id 1) then alpha (id 2), so neither the name order nor the list
		// order matches an order by id.
		alpha.id = 2;
		alpha.name = "alpha";
		store.save(new ArrayList<BackupSetting>(Arrays.asList(zeta, alpha)), BackupSetting.class);
		store.close();

		DomainRepository.init();
		BackupSetting added = backupSetting();
		added.name = "middle";
		DomainRepository.instance.addBackupSettings(added);
		// The new id is the highest loaded id plus one: max(1, 2) + 1 = 3.
		assertEquals(3, added.id);
	}

	@Test
	public void entitiesOfTheOldXmlFormatMoveToTheJsonStoreOnTheFirstStart() throws Exception {
		Common.appDataFolder = new File(root, "appdata").getPath();
		Common.backupLogsFolder = new File(root, "appdata").getPath();
		// Writes the old format in the entities folder, where DomainRepository.init finds it on
		// its first start.
		ListStoreOld old = ListStoreOld.Create(new File(Common.appDataFolder, "entities").getPath());
		old.saveSingle(settings());
		old.save(list(user()), User.class);
		old.save(list(backupSetting()), BackupSetting.class);
		old.save(list(backup()), Backup.class);
		old.close();

		DomainRepository.init();
		DomainRepository repo = DomainRepository.instance;
		assertEquals(41600, repo.settings.serverPort);
		assertEquals("our secret", repo.users.get(0).getAccessKey());
		// The backup setting's userId 1 matches the user's id 1, so it is linked to the very same
		// loaded User object.
		assertSame(repo.users.get(0), repo.backupSettings.get(0).backupHost);
		assertEquals(created, repo.backupSettings.get(0).created);
		assertEquals("pc", repo.backups.get(0).computerName);
		// The move writes JSON store files such as User.ls2 into the same entities folder.
		assertTrue(new File(Common.appDataFolder, "entities/User.ls2").exists());
		// The old store reads an empty folder as null, not as an error.
		assertNull(ListStoreOld.Create(new File(root, "empty").getPath()).loadSingle(Settings.class));
	}

	private static <T> List<T> list(T entity) {
		// Wraps the entity in a new ArrayList, the list type the store calls here receive.
		return new ArrayList<T>(Arrays.asList(entity));
	}

	private static Settings settings() {
		Settings settings = new Settings();
		settings.guid = Common.newGuid();
		// 41600 is the port that the load assertions look for.
		settings.serverPort = 41600;
		return settings;
	}

	private static User user() {
		User user = new User();
		// Id 1 matches the userId set in backupSetting(), which links the two in the move test.
		user.id = 1;
		user.name = "Bob";
		user.setHostAndPort("friend.example", 41600);
		user.setAccessKey("our secret");
		return user;
	}

	private static BackupSetting backupSetting() {
		BackupSetting bs = BackupSetting.BuildNew();
		bs.id = 1;
		bs.name = "docs";
		bs.userId = 1;
		bs.created = created;
		// Stored through setCleanTextPassword and read back with getCleanTextPassword, so the test
		// compares the plain text on both sides.
		bs.setCleanTextPassword("secret");
		return bs;
	}

	private static Backup backup() {
		Backup backup = new Backup();
		backup.id = 1;
		backup.guid = Common.newGuid();
		backup.computerName = "pc";
		return backup;
	}
}
