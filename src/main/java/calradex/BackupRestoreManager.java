/*
 * Fetches the user's backup list over an online connection and turns each backup not already known
 * locally into a restore-only setting. start sends the request and hands the reply to
 * decryptBackupList, which fills the public counters and the backupsNotFoundLocal list.
 */
package calradex;

import java.util.ArrayList;

import calradex.communication.Connection;
import calradex.communication.ConnectionManager;
import calradex.communication.packets.BackupList;
import calradex.communication.packets.BackupListRequest;
import calradex.communication.packets.PacketBackup;
import calradex.cryptography.StringEncrypter;
import calradex.domain.BackupSchedule;
import calradex.domain.BackupSetting;
import calradex.domain.User;
import calradex.storage.DomainRepository;

public class BackupRestoreManager {

	public int totalBackups;
	public int totalBackupsPresent;
	public int totalBackupsWithWrongPassword;
	public ArrayList<BackupSetting> backupsNotFoundLocal = new ArrayList<BackupSetting>();
	
	public void start(User user,String password) throws Exception
	{
		Connection connection = ConnectionManager.instance.getOnlineConnectionOrThrow(user);
		BackupListRequest request = new BackupListRequest();
		// The reply is cast to BackupList, so any other response type throws out of start.
		BackupList list = (BackupList) connection.sendOnceAwaitResponseOrThrow(request, 30);
		decryptBackupList(user,list,password);
	}

	private void decryptBackupList(User user,BackupList list,String password)
	{
		totalBackups = list.backups.size();
		for ( PacketBackup backup : list.backups )
		{
			BackupSetting existing = DomainRepository.instance.getBackupSettingByGuid(backup.backupGuid);
			if ( existing != null )
			{
				totalBackupsPresent++;
				continue;
			}
			try
			{
				StringEncrypter dec = new StringEncrypter(password,false);
				String name = dec.decrypt(backup.encryptedName);
				if ( Common.isNullOrEmpty(name))
					name = "PREFIX[NO NAME]";
				// A decrypted name without the marker prefix counts as a wrong password, and an
				// empty name becomes a prefixed placeholder so that it passes.
				if ( ! name.startsWith("PREFIX"))
					throw new Exception("Wrong password");
				// Strips the 6-character marker, so "PREFIXHome" becomes "Home".
				name = name.substring(6);
				BackupSetting backupSetting = BackupSetting.BuildNew();
				backupSetting.guid = backup.backupGuid;
				backupSetting.setCleanTextPassword(password);
				backupSetting.name = name;
				backupSetting.backupHost = user;
				backupSetting.userId = user.id;
				backupSetting.onlyRestore = true;
				backupSetting.schedule = BackupSchedule.Inactive;
				backupSetting.isCreatedRemote = true;
				backupsNotFoundLocal.add(backupSetting);
			} catch (Exception ex) {
			
				Log.write("decryptBackupList error: " + ex.getMessage());
				// Any failure in the try block, including decryption errors, is counted here as a
				// wrong password.
				totalBackupsWithWrongPassword++;
			}
		}
	}

}
