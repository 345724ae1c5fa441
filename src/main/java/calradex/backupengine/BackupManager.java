/*
 * Tracks at most one BackupThread per backup setting guid in a shared static map, and starts,
 * stops and attaches listeners by that guid. A thread is registered before it starts and leaves
 * the map only through remove, so startWhenReady retries every five seconds until the earlier
 * entry is gone.
 */
package calradex.backupengine;

import java.util.concurrent.ConcurrentHashMap;

import calradex.Common;
import calradex.Log;
import calradex.domain.BackupSetting;

public class BackupManager
{
	static ConcurrentHashMap<String, BackupThread> backupThreads = new ConcurrentHashMap<String, BackupThread>();
	public static BackupManager instance;
	
	
	public static void init() throws Exception
	{
		BackupManager.instance = new BackupManager();
	}

	
	public boolean startBackup(BackupSetting bs, boolean scheduled)
	{
		BackupThread thread = new BackupThread(bs, this, scheduled);
		// putIfAbsent checks and registers in one atomic step, so two concurrent starts for one
		// guid cannot both launch; the losing thread object is never started.
		if (backupThreads.putIfAbsent(bs.guid, thread) != null)
			return false;

		Log.write("added backupThreads");
		thread.start();
		return true;
	}
	
	public void stopBackup(BackupSetting bs)
	{
		BackupThread thread = backupThreads.get(bs.guid);
		if (thread == null)
			return;
		thread.stopAndWait();
	}

	
	public BackupThread remove(String guid)
	{
		BackupThread t = backupThreads.remove(guid);
		if (t != null)
			Log.write("removed backupThreads " + guid);
		else
			Log.write("Cannot remove, not found in backupThreads");
		return t;
	}

	public boolean addListener(BackupSetting bs, IBackupListener listener)
	{
		BackupThread thread = backupThreads.get(bs.guid);
		if (thread == null)
			return false;
		thread.setListener(listener);
		return true;
	}
	
	public void removeListener(BackupSetting bs)
	{
		BackupThread thread = backupThreads.get(bs.guid);
		if (thread == null)
			return;
		thread.setListener(null);
	}

	public void startWhenReady(final BackupSetting bs)
	{
		new Thread(new Runnable(){ @Override public void run()
		{
			do {
				Common.trySleep(5000);
				if (BackupManager.instance.startBackup(bs, false))
					break;
			} while (true);
		}}).start();
	}


}
