/*
 * Shows each friend as a row: the name with its status icon, the address with storage figures in
 * both directions, and the time since the last activity.
 */
package calradex.gui.models;

import java.util.List;

import calradex.Common;
import calradex.domain.User;
import calradex.gui.subelements.TextAndIcon;

/*
 * The friends table of the main window.
 */
@SuppressWarnings("serial")
public class UsersTableModel extends ListTableModel<User> {

	public UsersTableModel(List<User> users) {
		super(users, "Friend", "Address and storage", "Last activity");
	}

	@Override
	public Object getValueAt(int row, int column) {
		User user = rows.get(row);
		switch (column) {
		case 0:
			return new TextAndIcon(user.name, user.getIcon(), false);
		case 1:
			// Shows ip as stored, which may be a dyn- id rather than a resolved address.
			String s = user.ip + ":" + user.port;
			s += ", I use there " + Common.bytesToString(user.bytesUsedRemote) + " of " + Common.bytesToString(user.bytesAllowedRemote);
			s += ", allowed here " + Common.bytesToString(user.bytesAllowed);
			// bytesUsed stays -1 until counted, so the used figure is left out until then.
			if (user.bytesUsed >= 0)
				s += " (used " + Common.bytesToString(user.bytesUsed) + ")";
			return s;
		default:
			return Common.elapsedTimeToStr(user.lastActivity);
		}
	}
}
