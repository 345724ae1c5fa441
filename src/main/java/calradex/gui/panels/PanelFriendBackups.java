/*
 * Lists, in a read-only table, the backups the repository holds for one user, one row per backup
 * with its computer name, the elapsed-time text for its last start and its stored size. The
 * constructor only builds the layout. init fills the table and replaces any earlier rows, so it is
 * called again each time a different user is shown.
 */
package calradex.gui.panels;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.DefaultTableModel;

import calradex.Common;
import calradex.Log;
import calradex.domain.Backup;
import calradex.domain.User;
import calradex.gui.subelements.NewTable;
import calradex.storage.DomainRepository;

/*
 * The backups a friend keeps on my computer, tab "Backups" of DialogFriends.
 */
public class PanelFriendBackups extends JPanel {
	private final JLabel lblInfo = new JLabel("Backups this friend keeps on your computer");
	JTable tBackups = new NewTable();
	/**
	 * isCellEditable returns false for every cell, which keeps the table read-only; the model
	 * starts with three columns and zero rows.
	 */
	DefaultTableModel backupsModel = new DefaultTableModel(new Object[] { "Computer", "Last start", "Stored" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public PanelFriendBackups() {
		tBackups.setModel(backupsModel);
		JScrollPane scrollPane = new JScrollPane(tBackups);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblInfo)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblInfo)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	public void init(User user) {
		// Clearing first means a second call shows only the new user's backups instead of
		// appending them to the previous list.
		backupsModel.setRowCount(0);
		// a new friend has none
		if (user.id == 0)
			return;

		for (Backup backup : DomainRepository.instance.getBackupsByUserId(user.id)) {
			String stored;
			// A failure while reading the hash store's size is logged and the cell shows "?", so
			// one broken backup does not stop the remaining rows from being added.
			try {
				stored = Common.bytesToString(backup.getHashStore().getSumSize());
			} catch (Exception ex) {
				Log.write(ex);
				stored = "?";
			}
			backupsModel.addRow(new Object[] { backup.computerName, Common.elapsedTimeToStr(backup.lastStart), stored });
		}
	}
}
