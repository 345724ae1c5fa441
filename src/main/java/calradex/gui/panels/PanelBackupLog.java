/*
 * Shows a backup's log file, read once in init as UTF-8, in a read-only scrolling area; a subclass
 * picks another file by overriding getLogFile.
 */
package calradex.gui.panels;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import calradex.Common;
import calradex.Log;
import calradex.domain.BackupSetting;

public class PanelBackupLog extends JPanel {
	private final JScrollPane scrollPane = new JScrollPane();
	JTextArea txtLog = new JTextArea();

	public PanelBackupLog() {
		setLayout(new BorderLayout(0, 0));
		txtLog.setEditable(false);
		scrollPane.setViewportView(txtLog);
		add(scrollPane, BorderLayout.CENTER);
	}

	// the file BackupSetting.log writes
	protected File getLogFile(BackupSetting bs) {
		return new File(Common.backupLogsFolder, bs.guid + ".log");
	}

	public void init(BackupSetting bs) {
		// Starts empty, so a missing file or a read error logged below both leave the area blank.
		String text = "";
		// The file is looked up through the overridable method, so PanelBackupFailing shows its
		// own file with the same code.
		File file = getLogFile(bs);
		try {
			if (file.exists())
				text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.write(e);
		}
		txtLog.setText(text);
		// scroll to the newest lines
		txtLog.setCaretPosition(txtLog.getDocument().getLength());
	}
}
