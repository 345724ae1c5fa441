package calradex.gui.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import calradex.Common;
import calradex.domain.BackupSetting;
import calradex.gui.subelements.TextAndIcon;

/*
 * The backups table of the main window. Column 0 is the Start/Stop button.
 * The rows are repainted every second, so a running backup's status and progress show as they change.
 */
@SuppressWarnings("serial")
public class BackupTableModel extends AbstractTableModel {
	private String[] columns = { "", "Name", "Status", "Progress", "Last completed", "Files / Size" };
	public List<BackupSetting> backups;

	public BackupTableModel(List<BackupSetting> backups) {
		this.backups = backups;
		new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getRowCount() > 0)
					fireTableRowsUpdated(0, getRowCount() - 1);
			}
		}).start();
	}

	public void RowsHasChanged() {
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return backups.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column];
	}

	@Override
	public boolean isCellEditable(int row, int column) {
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
			return bs.isRunning ? Common.doubleToStr(bs.currentProgress * 100, 1) + "%" : "";
		case 4:
			return Common.elapsedTimeToStr(bs.lastFullBackup);
		default:
			if (bs.getFiles() < 0)
				return "";
			return Common.longToStr(bs.getFiles()) + " / " + Common.bytesToString(bs.getSize());
		}
	}
}
