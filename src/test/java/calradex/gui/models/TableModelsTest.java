/*
 * Checks the Swing table models of the backups and friends tables, and the button column that
 * starts a backup. Each test builds a real NewTable and renders cells through
 * IconTextCellRenderer, so icons and text are checked as the table would paint them. The backup
 * settings point at one shared friend User, so changing that friend's state changes both its row
 * and the backup rows. JUnit builds a new instance for each test, so these fields start over every
 * time.
 */
package calradex.gui.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.Test;

import calradex.domain.BackupSetting;
import calradex.domain.User;
import calradex.gui.other.Images;
import calradex.gui.subelements.ButtonColumn;
import calradex.gui.subelements.IconTextCellRenderer;
import calradex.gui.subelements.NewTable;

public class TableModelsTest {
	/**
	 * Created before docs and photos, because backup() sets it as their backupHost.
	 */
	User friend = friend();
	BackupSetting docs = backup("docs", false);
	/**
	 * Row 1, restore-only, which is why its status column reads "Only for restoring".
	 */
	BackupSetting photos = backup("photos", true);
	BackupTableModel backups = new BackupTableModel(new ArrayList<BackupSetting>(Arrays.asList(docs, photos)));
	JTable table = new NewTable();

	@Test
	public void backupsTableShowsARunningBackupAsItChanges() {
		table.setModel(backups);
		assertEquals("Start", backups.getValueAt(0, 0));
		assertEquals("docs", rendered(0, 1).getText());
		// The backup row takes its icon from the host's state, so it shows offline until
		// friend.isOnline is set.
		assertSame(Images.offline, rendered(0, 1).getIcon());
		assertEquals("Only for restoring", backups.getValueAt(1, 2));

		// With 1000 bytes in total and 250 backed up, the percent column is 250 / 1000 = 25%.
		docs.totalSizeInBytes = 1000;
		docs.backupStarted();
		docs.addToBytesBackedUp(250);
		friend.isOnline = true;
		assertEquals("Stop", backups.getValueAt(0, 0));
		assertSame(Images.online, rendered(0, 1).getIcon());
		// The status counts files done and bytes uploaded, so the 250 bytes backed up above do not
		// show in it.
		assertEquals("0 files done / 0 bytes uploaded", backups.getValueAt(0, 2));
		assertEquals("25%", backups.getValueAt(0, 3));

		// The button column goes back to "Start" once the backup ends.
		docs.backupEnded();
		assertEquals("Start", backups.getValueAt(0, 0));
	}

	@Test
	public void friendsTableShowsOnlineAndWrongKey() {
		UsersTableModel users = new UsersTableModel(new ArrayList<User>(Arrays.asList(friend)));
		table.setModel(users);
		assertSame(Images.offline, rendered(0, 0).getIcon());
		assertTrue(users.getValueAt(0, 1).toString().startsWith("friend.example:41600"));

		// A failed login with the wrong access key turns the status icon to error.
		friend.logonInfo.loginFailed(User.wrongAccessKey);
		assertSame(Images.error, rendered(0, 0).getIcon());
		friend.isOnline = true;
		// Being online takes precedence over the error icon.
		assertSame(Images.online, rendered(0, 0).getIcon());
	}

	@Test
	public void startButtonRunsTheActionWithItsModelRow() {
		table.setModel(backups);
		final String[] command = new String[1];
		// Makes column 0 a button column that runs the given action with the model row as its
		// command.
		new ButtonColumn(table, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				command[0] = e.getActionCommand();
			}
		}, 0);
		// Editing row 1 puts its button into the table as the editor component, which is then
		// clicked.
		table.editCellAt(1, 0);
		((JButton) table.getEditorComponent()).doClick();
		assertEquals("1", command[0]);
		// The click also stops editing, so the cell returns to its renderer.
		assertEquals(false, table.isEditing());
	}

	private JLabel rendered(int row, int column) {
		// Renders a cell unselected and unfocused, with the value the table model gives for that
		// row and column.
		return (JLabel) new IconTextCellRenderer().getTableCellRendererComponent(table, table.getValueAt(row, column), false, false, row, column);
	}

	private User friend() {
		User user = new User();
		user.name = "Bob";
		user.setHostAndPort("friend.example", 41600);
		return user;
	}

	private BackupSetting backup(String name, boolean onlyRestore) {
		BackupSetting bs = BackupSetting.BuildNew();
		bs.name = name;
		bs.onlyRestore = onlyRestore;
		bs.backupHost = friend;
		return bs;
	}
}
