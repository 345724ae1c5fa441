/*
 * Edits one BackupSetting: its name, the friend who keeps it, the folders and the password. init
 * fills the friend list from DomainRepository and loads the setting's values, validateInput checks
 * the fields in order and focuses the first empty one, and updateDomain writes them back.
 * updateDomain relies on validateInput having passed, since it reads the id of the selected
 * friend.
 */
package calradex.gui.panels;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import calradex.Common;
import calradex.domain.BackupSetting;
import calradex.domain.User;
import calradex.storage.DomainRepository;

public class PanelBackupSettings extends JPanel {
	private final JLabel lblName = new JLabel("Name");
	private final JLabel lblFriend = new JLabel("Friend");
	private final JLabel lblFolders = new JLabel("Folders");
	private final JLabel lblOneFolderA = new JLabel("(one folder a line)");
	private final JLabel lblPassword = new JLabel("Password");
	private final JScrollPane scrollPaths = new JScrollPane();
	JTextField txtName = new JTextField();
	JComboBox<User> cbbFriend = new JComboBox<User>();
	JTextArea txtPaths = new JTextArea();
	/**
	 * JPasswordField hands the password out as a char array, read in validateInput and
	 * updateDomain.
	 */
	JPasswordField txtPassword = new JPasswordField();

	public PanelBackupSettings() {
		txtName.setColumns(10);
		txtPassword.setColumns(10);
		txtPassword.setToolTipText("Your files are encrypted with this password. Without it the backup cannot be restored");
		scrollPaths.setViewportView(txtPaths);
		// show the friend's name, not User.toString
		cbbFriend.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The superclass sets colours, border and a text from toString; only the text is
				// replaced, and a null value keeps the empty text the superclass sets.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof User) {
					setText(((User) value).name);
				}
				return this;
			}
		});

		// Labels sit in one column and inputs in a second after an 18-pixel gap; name and folders
		// stretch, while the friend box and the password keep a fixed width of 220.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblName)
						.addComponent(lblFriend)
						.addComponent(lblFolders)
						.addComponent(lblOneFolderA)
						.addComponent(lblPassword))
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtName, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
						.addComponent(cbbFriend, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE)
						.addComponent(scrollPaths, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
						.addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		// The folders row is top-aligned so both labels sit beside the folder area, which starts
		// at 120 pixels high and takes any extra height.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblName)
						.addComponent(txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFriend)
						.addComponent(cbbFriend, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblFolders)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblOneFolderA))
						.addComponent(scrollPaths, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblPassword)
						.addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	public void init(BackupSetting bs) {
		// The model is rebuilt on every init, so friends added since the last opening appear.
		cbbFriend.setModel(new DefaultComboBoxModel<User>(DomainRepository.instance.users.toArray(new User[0])));
		// A new DefaultComboBoxModel selects its first item, so this clears it; a new backup
		// starts with no friend and validateInput forces a choice.
		cbbFriend.setSelectedItem(null);
		// For a new backup the fields keep what they hold.
		if (bs == null) 
			return;
		
		txtName.setText(bs.name);
		// A non-editable JComboBox only selects an item found in its model by equals, which for
		// User is identity, so a backupHost object not in the list leaves the selection empty.
		cbbFriend.setSelectedItem(bs.backupHost);
		txtPaths.setText(bs.paths);
		// Shows the clear text password, which updateDomain writes back on save.
		txtPassword.setText(bs.getCleanTextPassword());
	}

	public boolean validateInput() {
		// The checks run top to bottom and stop at the first missing input, showing a message and
		// moving focus there.
		if (Common.isNullOrEmpty(txtName.getText())) {
			Common.infoBox("Please enter a name for the backup", "Missing input");
			txtName.requestFocus();
			return false;
		}
		if (cbbFriend.getSelectedItem() == null) {
			Common.infoBox("Please choose the friend who keeps the backup", "Missing input");
			cbbFriend.requestFocus();
			return false;
		}
		if (Common.isNullOrEmpty(txtPaths.getText())) {
			Common.infoBox("Please enter at least one folder to back up", "Missing input");
			txtPaths.requestFocus();
			return false;
		}
		// Checked by the length of the char array, so the test makes no String of the password.
		if (txtPassword.getPassword().length == 0) {
			Common.infoBox("Please enter a password", "Missing input");
			txtPassword.requestFocus();
			return false;
		}
		return true;
	}

	public void updateDomain(boolean isInsert, BackupSetting bs) {
		// The cast and user.id need a selected friend, which validateInput ensures.
		User user = (User) cbbFriend.getSelectedItem();
		bs.name = txtName.getText();
		bs.backupHost = user;
		// userId is set with backupHost, so both name the same friend.
		bs.userId = user.id;
		bs.paths = txtPaths.getText();
		// new String copies the typed characters into the String passed to the setting.
		bs.setCleanTextPassword(new String(txtPassword.getPassword()));
	}
}
