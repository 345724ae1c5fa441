package calradex.gui.panels;

import java.io.File;

import calradex.FriendInstance;
import calradex.domain.BackupSchedule;
import calradex.domain.BackupSetting;
import calradex.domain.User;
import calradex.storage.DomainRepository;

/*
 * Test helper: fills the panels as a person does in the program's windows.
 */
public class PanelsDriver {

	// Add Backup: the two editors of DialogBackups, then Save
	public static BackupSetting addBackup(String name, File folder, String password, User friend, BackupSchedule schedule) throws Exception {
		PanelBackupSettings settings = new PanelBackupSettings();
		PanelBackupAdvanced advanced = new PanelBackupAdvanced();
		// Both panels are initialised before any field is set, so whatever init puts into the
		// controls is replaced by the values below.
		settings.init(null);
		advanced.init(null);
		settings.txtName.setText(name);
		settings.cbbFriend.setSelectedItem(friend);
		settings.txtPaths.setText(folder.getAbsolutePath());
		settings.txtPassword.setText(password);
		advanced.cbbSchedule.setSelectedItem(schedule);
		// A refusal throws before anything is written to bs or the repository. With ||, the
		// advanced panel is not validated once the settings panel refuses.
		if (!settings.validateInput() || !advanced.validateInput())
			throw new AssertionError("refused");
		BackupSetting bs = BackupSetting.BuildNew();
		// Both panels write into the same new setting before it is added to the repository.
		settings.updateDomain(true, bs);
		advanced.updateDomain(true, bs);
		DomainRepository.instance.addBackupSettings(bs);
		return bs;
	}

	// Check Backup tab: one check of a random file, returns its result line
	public static String checkBackup(PanelCheckBackup panel, BackupSetting bs) throws Exception {
		panel.init(bs);
		// Counted before the click. The wait ends only when this check has added a line and the
		// button is enabled again.
		int results = panel.resultsModel.size();
		panel.btnCheck.doClick();
		FriendInstance.waitFor("the check", 60, () -> panel.btnCheck.isEnabled() && panel.resultsModel.size() > results);
		// The last element is the line this check added.
		return panel.resultsModel.lastElement();
	}

	// Check Backup tab: the "Max download" field
	public static void maxDownload(PanelCheckBackup panel, String bytes) {
		panel.txtMaxBytes.setText(bytes);
	}

	public static String liveLog(PanelBackupCurrentLog panel) {
		return panel.txtLog.getText();
	}
}
