package calradex.gui.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

import calradex.Common;
import calradex.domain.User;
import calradex.gui.subelements.TextAndIcon;

/*
 * The friends table of the main window. The rows are repainted every second, so a friend's online state shows as it changes.
 */
@SuppressWarnings("serial")
public class UsersTableModel extends AbstractTableModel {
	private String[] columns = { "Friend", "Address and storage", "Last activity" };
	private List<User> users;

	public UsersTableModel(List<User> users) {
		this.users = users;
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
		return users.size();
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
	public Object getValueAt(int row, int column) {
		User user = users.get(row);
		switch (column) {
		case 0:
			return new TextAndIcon(user.name, user.getIcon(), false);
		case 1:
			String s = user.ip + ":" + user.port;
			s += ", I use there " + Common.bytesToString(user.bytesUsedRemote) + " of " + Common.bytesToString(user.bytesAllowedRemote);
			s += ", allowed here " + Common.bytesToString(user.bytesAllowed);
			if (user.bytesUsed >= 0)
				s += " (used " + Common.bytesToString(user.bytesUsed) + ")";
			return s;
		default:
			return Common.elapsedTimeToStr(user.lastActivity);
		}
	}
}
