package calradex.gui.panels;

import javax.swing.JPanel;

import calradex.domain.BackupSetting;

public class PanelBackupLog extends JPanel {
	public void init(BackupSetting bs) {
	}
}
