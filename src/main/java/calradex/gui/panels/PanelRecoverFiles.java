/*
 * Offers two ways to reach backups: a single-selection list of the repository's backup settings,
 * opened in a file viewer by the Open button or a double-click, and a search on a chosen friend
 * with a password. init reloads both the list and the friend combo box from the repository and
 * keeps the current selections, so it runs before first use and again after the repository
 * changes. search checks its input, disables Search and runs a BackupRestoreManager on a worker
 * thread. searchDone then runs on the event thread, stores the backups not found locally,
 * refreshes the main window's model and this panel, and reports the counts.
 */
package calradex.gui.panels;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;

import calradex.BackupRestoreManager;
import calradex.Common;
import calradex.Log;
import calradex.domain.BackupSetting;
import calradex.domain.User;
import calradex.gui.DialogFileViewer;
import calradex.gui.FrameMainWindow;
import calradex.storage.DomainRepository;

/*
 * Tab "Restore Files" of the main window: browse a backup, or find my backups on a friend after a reinstall.
 */
public class PanelRecoverFiles extends JPanel {
	private final JLabel lblBackups = new JLabel("Choose a backup to browse and restore files from");
	private final JLabel lblFind = new JLabel("Find your backups on a friend (e.g. after a reinstall), with the backup password");
	private final JLabel lblFriend = new JLabel("Friend");
	private final JLabel lblPassword = new JLabel("Password");
	DefaultListModel<BackupSetting> backupsModel = new DefaultListModel<BackupSetting>();
	JList<BackupSetting> lstBackups = new JList<BackupSetting>(backupsModel);
	JButton btnOpen = new JButton("Open");
	JComboBox<User> cbbFriends = new JComboBox<User>();
	JPasswordField txtPassword = new JPasswordField();
	JButton btnSearch = new JButton("Search");
	JLabel lblSearchResult = new JLabel(" ");

	public PanelRecoverFiles() {
		lstBackups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The default renderer sets colours and the focus border, then the text and icon are
		// replaced by the backup's recover-list name and icon; any value that is not a
		// BackupSetting keeps the default text.
		lstBackups.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof BackupSetting) {
					BackupSetting bs = (BackupSetting) value;
					setText(bs.getNameForRecoverList());
					setIcon(bs.getIcon());
				}
				return this;
			}
		});
		lstBackups.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent me) {
				// locationToIndex returns -1 when the list is empty, so a double-click on an empty
				// list opens nothing.
				if (me.getClickCount() == 2 && lstBackups.locationToIndex(me.getPoint()) >= 0)
					openBackup();
			}
		});
		JScrollPane scrollPane = new JScrollPane(lstBackups);

		// Friends are shown by name and icon instead of by User.toString.
		cbbFriends.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof User) {
					User user = (User) value;
					setText(user.name);
					setIcon(user.getIcon());
				}
				return this;
			}
		});
		txtPassword.setColumns(10);

		btnOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openBackup();
			}
		});
		btnSearch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				search();
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblBackups)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 521, Short.MAX_VALUE)
						.addComponent(btnOpen, Alignment.TRAILING)
						.addComponent(lblFind)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblFriend)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(cbbFriends, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
							.addGap(18)
							.addComponent(lblPassword)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, 140, GroupLayout.PREFERRED_SIZE)
							.addGap(18)
							.addComponent(btnSearch))
						.addComponent(lblSearchResult))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblBackups)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnOpen)
					.addGap(18)
					.addComponent(lblFind)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFriend)
						.addComponent(cbbFriends, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblPassword)
						.addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSearch))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblSearchResult)
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	public void init() {
		// The selection is saved before clear() because clearing the model drops it;
		// setSelectedValue restores it and scrolls to it if an equal element is still there,
		// otherwise the list ends up with no selection.
		BackupSetting selectedBackup = lstBackups.getSelectedValue();
		backupsModel.clear();
		for (BackupSetting bs : DomainRepository.instance.backupSettings) {
			backupsModel.addElement(bs);
		}
		lstBackups.setSelectedValue(selectedBackup, true);

		Object selectedUser = cbbFriends.getSelectedItem();
		// A fresh combo model replaces the old one and starts on its first user, so the previously
		// chosen user is put back afterwards when there was one.
		cbbFriends.setModel(new DefaultComboBoxModel<User>(DomainRepository.instance.users.toArray(new User[0])));
		if (selectedUser != null)
			cbbFriends.setSelectedItem(selectedUser);
	}

	private void openBackup() {
		BackupSetting bs = lstBackups.getSelectedValue();
		if (bs == null) {
			Common.infoBox("Choose a backup first", "Info");
			return;
		}

		// Errors from building or showing the viewer are reported to the user with the exception
		// message instead of escaping into the Swing event handler.
		try {
			Log.write("Open file viewer " + bs);
			new DialogFileViewer(bs).initAndShow(bs);
		} catch (Exception ex) {
			Common.infoBox("Cannot open backup " + bs.name + "\n\n" + ex.getMessage(), "Error");
		}
	}

	private void search() {
		// Both inputs are read here on the event thread, before the worker starts, because the
		// worker must not touch Swing components.
		final User user = (User) cbbFriends.getSelectedItem();
		final String password = new String(txtPassword.getPassword());
		if (user == null) {
			Common.infoBox("Choose a friend first", "Info");
			return;
		}
		if (password.length() == 0) {
			Common.infoBox("Password is missing", "Info");
			txtPassword.requestFocus();
			return;
		}

		// Disabling Search blocks a second search while one runs; searchDone enables it again
		// after both success and failure.
		btnSearch.setEnabled(false);
		lblSearchResult.setText("Searching for backups on " + user.name + " ...");

		// talks to the friend, so off the EDT
		Thread t1 = new Thread(new Runnable() {
			public void run() {
				final BackupRestoreManager brm = new BackupRestoreManager();
				// Any exception from brm.start is caught and kept, so searchDone is always called;
				// searchError is a final copy because the anonymous Runnable can only capture
				// final or effectively final locals.
				Exception error = null;
				try {
					brm.start(user, password);
				} catch (Exception ex) {
					Log.write("Search for backups failed: " + ex.getMessage());
					error = ex;
				}

				final Exception searchError = error;
				// invokeLater moves the result back to the event thread, where searchDone can
				// safely update the label, the button and the models.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						searchDone(user, brm, searchError);
					}
				});
			}
		}, "BackupRestoreManager");
		t1.start();
	}

	private void searchDone(User user, BackupRestoreManager brm, Exception error) {
		btnSearch.setEnabled(true);
		if (error != null) {
			lblSearchResult.setText("Search failed");
			Common.infoBox("Search for backups on " + user.name + " failed\n\n" + error.getMessage(), "Error");
			return;
		}

		// added counts only calls to addBackupSettings that returned; if one throws, the loop
		// stops and earlier backups stay added, e.g. with three found and a failure on the second,
		// added is 1.
		int added = 0;
		try {
			for (BackupSetting bs : brm.backupsNotFoundLocal) {
				DomainRepository.instance.addBackupSettings(bs);
				added++;
			}
		} catch (Exception ex) {
			Log.write(ex);
			Common.infoBox("Adding the backups failed\n\n" + ex.getMessage(), "Error");
		}

		// The main window's backups model and this panel are refreshed even after a partial
		// failure, so the backups already added appear.
		FrameMainWindow.backupsModel.RowsHasChanged();
		init();

		// The summary mixes brm's totals with the local count, e.g. "Found 4 backups on Ann: 2
		// added, 1 already here, 1 with another password".
		lblSearchResult.setText("Found " + brm.totalBackups + " backups on " + user.name + ": " + added + " added, "
				+ brm.totalBackupsPresent + " already here, " + brm.totalBackupsWithWrongPassword + " with another password");
	}
}
