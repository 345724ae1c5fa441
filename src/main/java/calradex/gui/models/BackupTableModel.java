/*
 * Maps each BackupSetting of the list to a table row and computes every cell from the setting on
 * each call, so the one-second repaint of ListTableModel shows live status and progress.
 */
package calradex.gui.models;

import java.util.List;

import calradex.Common;
import calradex.domain.BackupSetting;
import calradex.gui.subelements.TextAndIcon;

/*
 * The backups table of the main window. Column 0 is the Start/Stop button.
 */
@SuppressWarnings("serial")
public class BackupTableModel extends ListTableModel<BackupSetting> {
	public List<BackupSetting> backups;

	public BackupTableModel(List<BackupSetting> backups) {
		super(backups, "", "Name", "Status", "Progress", "Last completed", "Files / Size");
		// The same list is given to the superclass, so the row count and the cell values come from
		// one list.
		this.backups = backups;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only the Start/Stop column accepts edits; the other cells are display only.
		return column == 0;
	}

	@Override
	public Object getValueAt(int row, int column) {
		BackupSetting bs = backups.get(row);
		switch (column) {
		case 0:
			return bs.buttonText;
		case 1:
			return new TextAndIcon(bs.name, bs.getIcon(), bs.onlyRestore);
		case 2:
			return bs.getStatus();
		case 3:
			// currentProgress is scaled by 100 for a percentage; the cell is empty while the
			// backup is not running.
			return bs.isRunning ? Common.doubleToStr(bs.currentProgress * 100, 1) + "%" : "";
		case 4:
			return Common.elapsedTimeToStr(bs.lastFullBackup);
		default:
			// A negative file count leaves the cell empty.
			if (bs.getFiles() < 0)
				return "";
			return Common.longToStr(bs.getFiles()) + " / " + Common.bytesToString(bs.getSize());
		}
	}
}
