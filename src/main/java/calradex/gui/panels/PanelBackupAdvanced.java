package calradex.gui.panels;

import javax.swing.JPanel;

import calradex.domain.BackupSetting;

public class PanelBackupAdvanced extends JPanel {
	public void init(BackupSetting bs) {
	}

	public boolean validateInput() {
		return true;
	}

	public void updateDomain(boolean isInsert, BackupSetting bs) {
	}
}
