/*
 * Hosts a live log panel for one backup setting in a 600x400 window; show passes the setting to
 * the panel before the window appears, and closing the window closes the panel.
 */
package calradex.gui;

import java.awt.BorderLayout;

import calradex.domain.BackupSetting;
import calradex.gui.other.Images;
import calradex.gui.panels.PanelBackupCurrentLog;
import calradex.gui.subelements.NewFrame;

public class FrameLiveLog extends NewFrame {
	private final PanelBackupCurrentLog pnl = new PanelBackupCurrentLog();
	BackupSetting bs;

	public FrameLiveLog() {
		super(true);
		getContentPane().add(this.pnl, BorderLayout.CENTER);
	}


	public void show(BackupSetting bs, int x, int y) {
		setTitle("Live log : " + bs.getNameForRecoverList());
		this.bs = bs;
		// The panel is prepared before setVisible, so it already holds this setting's log when the
		// window opens.
		this.pnl.init(bs);
		setIconImage(Images.logo);
		setSize(600, 400);
		setLocation(x, y);
		setVisible(true);
	}
	
	@Override
	public void beforeClosingWindows() {
		pnl.close();
	}
}
