/*
 * Same log view as PanelBackupLog, but it reads the backup's failing-files log from the backup
 * logs folder instead of its main log.
 */
package calradex.gui.panels;

import java.io.File;

import calradex.Common;
import calradex.domain.BackupSetting;

public class PanelBackupFailing extends PanelBackupLog {
	// the file BackupSetting.logFailingFiles writes
	@Override
	protected File getLogFile(BackupSetting bs) {
		return new File(Common.backupLogsFolder, bs.guid + "failing.log");
	}
}
