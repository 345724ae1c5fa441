/*
 * Background thread that performs deferred deletions. Callers flag a user or backup, persist the
 * flag and push a token onto the shared static queue. Each loop pass takes one token, deletes
 * every flagged user with all its backups, then every flagged backup, and finally reconnects the
 * owners of the removed backups. A failed pass sleeps 10 seconds and queues another token, so the
 * work is retried.
 */
package calradex;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

import calradex.communication.ConnectionManager;
import calradex.domain.Backup;
import calradex.domain.User;
import calradex.storage.DomainRepository;

public class UserBackupManager extends InterruptibleThread
{
	/**
	 * Tokens only signal that a pass is due; their value is never read, and extra tokens just
	 * cause extra passes.
	 */
	static LinkedBlockingQueue<Boolean> jobs = new LinkedBlockingQueue<Boolean>();
	
	public UserBackupManager()
	{
		super("UserBackupManager", false);
		delayStartInSeconds = 10;
		// Queues an initial token so that one pass runs once the thread starts, even if nothing is
		// marked afterwards.
		workToBeDone();
	}
	
	@Override
	public void loopImpl() throws Exception
	{
		jobs.take();
		Log.write("Start working");
		// Delete users
		for (User user : DomainRepository.instance.users)
		{
			if (user.markedForDelete)
			{
				for (Backup backup : DomainRepository.instance.getBackupsByUserId(user.id))
				{
					Log.write("Deleting " + backup);
					backup.deleteResources();
					DomainRepository.instance.deleteBackup(backup);
				}
				Log.write("Deleting User " + user);
				DomainRepository.instance.deleteUser(user);
			}
		}

		// Delete backups
		HashSet<User> toReconnect = new HashSet<User>();
		for (Backup backup : DomainRepository.instance.backups)
		{
			if (backup.markedForDelete)
			{
				Log.write("Deleting " + backup);
				backup.deleteResources();
				DomainRepository.instance.deleteBackup(backup);
				User user = DomainRepository.instance.getUserById(backup.userId);
				// The owner's storage is marked for recomputation and the owner goes into a set,
				// so each user is reconnected once even when several of its backups were deleted.
				user.recalculateBytesUsedOnNextLogon();
				toReconnect.add(user);
			}
		}

		for (User user : toReconnect)
		{
			ConnectionManager.instance.reconnect(user);
		}

		Log.write("All done");
	}
	
	@Override
	public void onException()
	{
		// When there is an exception then wait 10 sec and try again
		Common.trySleep(10000);
		jobs.add(true);
	}
	
	public static void workToBeDone()
	{
		// There is a possibilty that two jobs is added at same time.
		// this is OK because then loop will be reran twise instead of
		// once
		jobs.add(true);
	}

	static public void markBackupForDeletion(Backup backup) throws Exception
	{
		backup.markedForDelete = true;
		DomainRepository.instance.flushBackups();
		workToBeDone();
	}
	
	static public void markUserForDeleteAndDisconnect(User user) throws Exception
	{
		
		user.markedForDelete = true;
		DomainRepository.instance.flushUsers();
		ConnectionManager.instance.removeConnection(user);
		workToBeDone();
	}
	
	static public void calculateBytesUsed(User user, boolean force) throws SQLException, Exception
	{
		synchronized (user)
		{
			// A bytesUsed of -1 or less means not yet computed; with force false an existing value
			// is kept. Holding the user's monitor keeps two callers from summing at once.
			if (user.bytesUsed > -1 && force == false) // Already calculated, return
				return;

			if (force)
				Log.write("Start recalculating used bytes. Before: " + bytesToString(user.bytesUsed));
			long bytes = 0;
			
			for (Backup backup : DomainRepository.instance.getBackupsByUserId(user.id))
			{
				bytes += backup.getHashStore().getSumSize();
			}
			
			Log.write("User " + user.id + " used storage is " + bytesToString(bytes));
			user.bytesUsed = bytes;
		}
	}

	private static String bytesToString(long bytes)
	{
		return bytes + " bytes (" + Common.bytesToString(bytes) + ")";
	}
}
