/*
 * Keeps the application's settings, users, backup settings and backups in memory and persists them
 * through a ListStore in the entities folder under the app data folder. init loads the store, or
 * migrates from the older store format, or writes first-run defaults when no settings exist. It
 * then fills defaults on backup settings and publishes the result as the static instance. Users,
 * backup settings and backups live in copy-on-write lists. Add methods assign ids from counters
 * derived at load, and each flush method passes one whole list to the store.
 */
package calradex.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import liststore.ListStoreOld;

import liststore2.ListStore;
import liststore2.ListStoreException;

import calradex.Common;
import calradex.Log;
import calradex.StringFunc;
import calradex.cryptography.CryptoHelper;
import calradex.domain.Backup;
import calradex.domain.BackupSchedule;
import calradex.domain.BackupSetting;
import calradex.domain.BackupStrategy;
import calradex.domain.Settings;
import calradex.domain.User;

public class DomainRepository {

    public ListStore listStore;
    public Settings settings;
    public CopyOnWriteArrayList<BackupSetting> backupSettings;
    public CopyOnWriteArrayList<User> users;
    public CopyOnWriteArrayList<Backup> backups;
    public int nextUserId;
    public int nextBackupSettingsId;
    public int nextBackupId;
    public static DomainRepository instance;

    /**
     * Reads settings, backup settings, backups and users from the older store at the same path and
     * writes them into the new store. Returns the settings, or null when the old store has none.
     * Any Throwable, including a class-loading error, is logged and turns into null, so init then
     * falls through to a first run.
     */
    private static Settings tryConvertFromOldListStoreFormat(String path, ListStore newListStore) throws Exception {
    	try {
    		ListStoreOld oldListStore = ListStoreOld.Create(path);    	
        	Settings oldSettings = oldListStore.loadSingle(Settings.class);
        	if (oldSettings == null)
        		return null;
        	List<BackupSetting> oldBackupSettings = oldListStore.load(BackupSetting.class);
        	List<Backup> oldBackups = oldListStore.load(Backup.class);
        	List<User> oldUsers = oldListStore.load(User.class);
        	
        	newListStore.saveSingle(oldSettings);
        	newListStore.save( oldBackups, Backup.class);
        	newListStore.save(oldBackupSettings, BackupSetting.class);
        	newListStore.save(oldUsers, User.class);
        	return oldSettings;
    	} catch (Throwable ex) {
        	Log.write("JAXB is missing: " + ex.getMessage());
    	}
    	return null;
    }
    
    public static void init() throws Exception {
        long timing = Log.newTime(null);
        String path = StringFunc.pathCombine(Common.appDataFolder, "entities");
        ListStore listStore = ListStore.Create(path);
        Settings settings = listStore.loadSingle(Settings.class);
        // No settings in the new store means either an old-format store or a fresh install, so
        // conversion is tried first.
        if (settings == null) {
        	Log.write("Try converting from old ListStore format");
            settings = tryConvertFromOldListStoreFormat(path, listStore);
            if (settings != null) {
            	Log.write("Succeced converting from old ListStore format");
            }
        }
        // Still nothing: defaults are written, then the store is reopened and the settings
        // firstTimeRun just saved are read back.
        if (settings == null) {
            firstTimeRun(listStore);
            listStore.close();
            listStore = ListStore.Create(path);
            settings = listStore.loadSingle(Settings.class);
        }
        // The running version is stamped on every start and written by the flushSettings call at
        // the end of init.
        settings.version = Common.version;
        settings.updateEnvFromSettings();
        // A pending data location is applied once and cleared; the flushSettings call below
        // persists this, so it does not repeat on the next start.
        if (settings.newBackupDataLocation != null) {
            settings.backupDataLocation = settings.newBackupDataLocation;
            settings.newBackupDataLocation = null;
        }
        List<User> users = listStore.load(User.class);
        List<BackupSetting> backupSettings = listStore.load(BackupSetting.class);
        List<Backup> backups = listStore.load(Backup.class);
        for (User user : users) {
            Log.write("User loaded " + user.id + ", " + user.name);
        }
        // Sorted by name here; addBackupSettings inserts into this order, so the list stays sorted
        // for the whole run.
        Collections.sort(backupSettings, new Comparator<BackupSetting>() {
            @Override
            public int compare(BackupSetting o1, BackupSetting o2) {
                return o1.name.compareTo(o2.name);
            }
        });
        for (BackupSetting bs : backupSettings) {
            for (User user : users) {
                // Links the host user by id; if no user matches, backupHost keeps its loaded
                // value.
                if (bs.userId == user.id) {
                    bs.backupHost = user;
                }
            }
            if (bs.schedule == null) {
                bs.schedule = BackupSchedule.Inactive;
            }
            // strategi is defaulted before it is copied, so strategy is never null after this
            // loop. These defaults stay in memory only, since init flushes settings but not backup
            // settings.
            if (bs.strategi == null) {
                bs.strategi = BackupStrategy.hash2pct;
            }
            if (bs.strategy == null) {
                bs.strategy = bs.strategi;
            }
            if (bs.created == null) {
                bs.created = Common.getNow();
            }
        }
        DomainRepository repo = new DomainRepository();
        repo.listStore = listStore;
        repo.settings = settings;
        repo.users = new CopyOnWriteArrayList<User>(users);
        repo.backupSettings = new CopyOnWriteArrayList<BackupSetting>(backupSettings);
        repo.backups = new CopyOnWriteArrayList<Backup>(backups);
        repo.initNextCounters();
        repo.flushSettings();
        // Published last, so if counter setup or the settings flush throws, instance keeps its
        // earlier value.
        DomainRepository.instance = repo;
        Log.writeTiming("DomainRepository initialized", timing);
    }

    /**
     * Users and backups take the last element's id plus one, which relies on their lists being in
     * ascending id order, as addUser and getOrCreateBackupByGuid keep them. For example, user ids
     * 1, 2, 5 give 6, and an empty list gives 1. A last id of Integer.MAX_VALUE overflows to a
     * negative value and is rejected below.
     */
    public void initNextCounters() throws Exception {
        this.nextUserId = users.size() == 0 ? 1 : users.get(users.size() - 1).id + 1;
        // backupSettings are sorted by name, so the next id comes from the highest one
        this.nextBackupSettingsId = backupSettings.stream().mapToInt(bs -> bs.id).max().orElse(0) + 1;
        this.nextBackupId = backups.size() == 0 ? 1 : backups.get(backups.size() - 1).id + 1;
        if (this.nextUserId <= 0 || this.nextBackupSettingsId <= 0 || this.nextBackupId <= 0)
            throw new Exception("initNextCounters cannot be <= 0");
    }

    /**
     * Saves default settings: a new guid, server mode on the default port, a data folder relative
     * to the working directory and a hashing throttle of 2 MB cast to int. With --testing, the
     * throttle is 20 MB, and a user with id 1 pointing at the local host is saved along with one
     * backup setting with id 1 owned by it.
     */
    private static void firstTimeRun(ListStore listStore) throws Exception {
        Log.write("firstTimeRun");
        Settings settings = new Settings();
        settings.guid = Common.newGuid();
        settings.runAsServer = true;
        settings.serverPort = Common.defaultPort;
        settings.backupDataLocation = "." + System.getProperty("file.separator") + Common.appFolderName;
        settings.version = Common.version;
        settings.throttleHashing = (int) Common.bytesFromStringMinusOneIfUnParsable("2 MB");
        if (Common.isWindows) {
            settings.restoreOutputFolder = "c:\\temp";
        }
        if (Common.isFlagSet("--testing")) {
            settings.throttleHashing = (int) Common.bytesFromStringMinusOneIfUnParsable("20 MB");
        }
        listStore.saveSingle(settings);
        if (Common.isFlagSet("--testing")) {
            listStore.saveSingle(settings);
            User user = new User();
            user.id = 1;
            user.name = "my friend";
            user.setAccessKey("123");
            user.bytesAllowed = Common.bytesFromStringMinusOneIfUnParsable("10 GB");
            user.setHostAndPort("127.0.0.1", settings.serverPort);
            listStore.saveSingle(user);
            BackupSetting bs = BackupSetting.BuildNew();
            bs.id = 1;
            bs.created = Common.getNow();
            bs.name = "Mine dokumenter";
            bs.userId = 1;
            bs.paths = "C:\\temp\\backup-testing";
            bs.filterFile = "";
            bs.setCleanTextPassword("1234");
            listStore.saveSingle(bs);
        }
    }

    /**
     * Hashes the supplied salt together with each user's stored access key and compares the result
     * with the caller's value, so the caller must have hashed with the same salt. Returns the
     * first matching user or null, at the cost of one hash per user.
     */
    synchronized public User getUserByAccesskey(String salt, String accessKeySaltedAndHashed) throws Exception {
        for (User user : users) {
            String userKeySaltedAndHashed = CryptoHelper.getHash(salt + user.getAccessKey());
            if (userKeySaltedAndHashed.equals(accessKeySaltedAndHashed))
                return user;
        }
        return null;
    }

    /**
     * Users without a program guid are skipped, and a null argument matches no one.
     */
    synchronized public User getUserByProgramId(String programGuid) throws Exception {
        for (User user : users) {
            if (user.programGuid != null && user.programGuid.equals(programGuid))
                return user;
        }
        return null;
    }

    /**
     * Not synchronized; it walks a snapshot of the copy-on-write list.
     */
    public User getUserById(int userId) {
        for (User user : users) {
            if (user.id == userId)
                return user;
        }
        return null;
    }

    synchronized public void addBackupSettings(BackupSetting backupSetting) throws ListStoreException {
        Log.write("Inserting : " + backupSetting);
        backupSetting.id = nextBackupSettingsId++;
        // Finds the first entry whose name is not less than the new name and inserts before it,
        // keeping name order. With names A and C, a new B goes to index 1; a name equal to an
        // existing one goes before it.
        int index = 0;
        for (BackupSetting bs : backupSettings) {
            if (bs.name.compareTo(backupSetting.name) >= 0)
                break;
            index++;
        }
        backupSettings.add(index, backupSetting);
        flushBackupSettings();
        backupSetting.log("Created");
    }

    synchronized public void removeBackupSettings(BackupSetting backupSetting) throws ListStoreException {
        Log.write("Deleting :  " + backupSetting);
        // Removal uses equals; if the setting is not in the list, the unchanged list is still
        // passed to the store.
        backupSettings.remove(backupSetting);
        flushBackupSettings();
        backupSetting.log("Deleted");
    }

    synchronized public void addUser(User user) throws ListStoreException {
        // Appending with the next counter value keeps user ids ascending along the list, which
        // initNextCounters depends on.
        user.id = nextUserId++;
        this.users.add(user);
        flushUsers();
    }

    public void deleteBackup(Backup backup) throws ListStoreException {
        Log.write("Remove " + backup);
        this.backups.remove(backup);
        flushBackups();
    }

    synchronized public void deleteUser(User user) throws ListStoreException {
        Log.write("Remove " + user);
        this.users.remove(user);
        flushUsers();
    }

    synchronized public Backup getOrCreateBackupByGuid(String guid, User user) throws Exception {
        Backup backup = getBackupByGuid(guid);
        // A new backup is appended with the next id but is not written to the store here; it is
        // persisted by the next flushBackups.
        if (backup == null) {
            backup = new Backup();
            backup.id = nextBackupId++;
            backup.guid = guid;
            backup.userId = user.id;
            backups.add(backup);
            Log.write("New backup created : " + backup);
        }
        return backup;
    }

    /**
     * Returns a new list, so callers can change it without touching the repository.
     */
    synchronized public ArrayList<Backup> getBackupsByUserId(int userId) {
        ArrayList<Backup> list = new ArrayList<Backup>();
        for (Backup backup : backups) {
            if (backup.userId == userId)
                list.add(backup);
        }
        return list;
    }

    synchronized public BackupSetting getBackupSettingByGuid(String guid) {
        for (BackupSetting bs : backupSettings) {
            if (bs.guid.equals(guid))
                return bs;
        }
        return null;
    }

    synchronized public Backup getBackupByGuid(String guid) {
        for (Backup backup : backups) {
            if (backup.guid.equals(guid))
                return backup;
        }
        return null;
    }

    synchronized public Backup getBackupById(int id) {
        for (Backup backup : backups) {
            if (backup.id == id)
                return backup;
        }
        return null;
    }

    /**
     * somethingChanged is the value returned by the store's save call.
     */
    private void log(boolean somethingChanged, Class c) {
        Log.write("Flushed " + c.getSimpleName() + ", change detected: " + somethingChanged);
    }

    synchronized public void flushSettings() throws ListStoreException {
        log(listStore.saveSingle(settings), Settings.class);
    }

    synchronized public void flushBackupSettings() throws ListStoreException {    	 
        log(listStore.save(backupSettings, BackupSetting.class), BackupSetting.class);
    }

    synchronized public void flushUsers() throws ListStoreException {    	
        log(listStore.save(users, User.class), User.class);        
    }

    synchronized public void flushBackups() throws ListStoreException {       
        log(listStore.save(backups, Backup.class), Backup.class);
    }
}
