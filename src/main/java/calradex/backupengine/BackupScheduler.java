/*
 * Thread that, about once a minute, checks for a new version at most once a week. It then starts
 * each backup setting whose schedule interval has elapsed since its last scheduled start, or since
 * its creation if it has never had one.
 */
package calradex.backupengine;

import java.io.IOException;
import java.util.Date;

import liststore2.ListStoreException;

import calradex.Common;
import calradex.InterruptibleThread;
import calradex.Log;
import calradex.VersionManager;
import calradex.domain.BackupSchedule;
import calradex.domain.BackupSetting;
import calradex.domain.Settings;
import calradex.storage.DomainRepository;

public class BackupScheduler extends InterruptibleThread
{
	public BackupScheduler()
	{
		super("BackupScheduler", false);
	}
	
	@Override
	public void loopImpl() throws Exception
	{ 
		Thread.sleep(60000); 
		alsoCheckForNewVersion();
		for (BackupSetting bs : DomainRepository.instance.backupSettings)
		{
			BackupSchedule schedule = bs.schedule;
			Date lastScheduledStart = bs.lastScheduledStart;
			if (lastScheduledStart == null)
				lastScheduledStart = bs.created;
			
			// have schedule
			if (schedule.getValue() > BackupSchedule.Inactive.getValue())
			{
				long msDifference = Common.getNow().getTime() - lastScheduledStart.getTime();
				// Elapsed time in hours: a Daily setting last started 25 hours ago gives 25 > 24
				// and starts, while exactly 24 hours does not.
				double hours = msDifference / 1000.0 / 60.0 / 60.0;
				boolean start = (schedule == BackupSchedule.Daily && hours > 24) ||
						(schedule == BackupSchedule.Weekly && hours > 24 * 7) ||				
						(schedule == BackupSchedule.EveryHour && hours > 1) ||
						(schedule == BackupSchedule.EverySecondDay && hours > 24 * 2) ||
						(schedule == BackupSchedule.Monthly && hours > 24 * 30);
				
				// startBackup is called only once the interval has passed, and a false result from
				// it leaves nothing logged.
				boolean started = start && BackupManager.instance.startBackup(bs, true);
								
				if (started)
					Log.write("BackupScheduler started " + bs);
			}
		}
	}
	
	private void alsoCheckForNewVersion() throws ListStoreException, IOException
	{
		// Check for new version
		Settings set = DomainRepository.instance.settings;
		final int oneWeekInSeconds = 60*60*24*7;
		if (Common.secsSince(set.lastVersionCheck) < oneWeekInSeconds)
			return;
		
		// The check time is saved before the network call, so a check that throws is not retried
		// until another week has passed.
		set.lastVersionCheck = System.currentTimeMillis();
		DomainRepository.instance.flushSettings();
		VersionManager.checkForNewVersion();
		
	}
}
