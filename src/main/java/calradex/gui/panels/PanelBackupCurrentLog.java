package calradex.gui.panels;

import javax.swing.JPanel;

import calradex.domain.BackupSetting;

public class PanelBackupCurrentLog extends JPanel {
	public void init(BackupSetting bs) {
	}

	public void close() {
	}
}
