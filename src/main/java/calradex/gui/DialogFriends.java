/*
 * A dialog for adding or editing a friend, shown as a User, with a Main tab and a Backups tab.
 * initAndShow loads the user into the main panel. Save validates the form, copies the form into
 * the same User object, and then either adds a new user (id 0) or saves all users and reconnects
 * to an existing one. Delete is refused while one of the local backup settings points at this
 * user. Otherwise it asks for confirmation, naming how many of the friend's backups are stored
 * locally, and then marks the user for deletion and disconnects. The Backups tab is loaded from
 * the current user each time it is opened.
 */
package calradex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import calradex.Common;
import calradex.Log;
import calradex.UserBackupManager;
import calradex.communication.ConnectionManager;
import calradex.domain.Backup;
import calradex.domain.BackupSetting;
import calradex.domain.User;
import calradex.gui.other.Images;
import calradex.gui.panels.PanelFriend;
import calradex.gui.panels.PanelFriendBackups;
import calradex.gui.subelements.NewDialog;
import calradex.storage.DomainRepository;

public class DialogFriends extends NewDialog {
	/**
	 * Set by initAndShow and read by every button and the tab listener, so initAndShow must run
	 * before the dialog is used.
	 */
	private User user;
	JButton btnSave = new JButton("Save");
	JButton btnDelete = new JButton("Delete");
	JButton btnCancel = new JButton("Cancel");
	PanelFriend pnlFriend = new PanelFriend();
	PanelFriendBackups pnlFriendBackups = new PanelFriendBackups();
	private final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
	private final JPanel pnlButtons = new JPanel();
	
	public void initAndShow(User user) {
		this.user = user;
		this.pnlFriend.init(user);
		
		// An id of 0 marks a user that has never been saved, so there is nothing to delete yet.
		if (user.id == 0) {
			this.btnDelete.setEnabled(false);
		}
		pack();
		setIconImage(Images.logo);
		String title = user.name == null ? "Add Friend" : "Edit " + user.name;
		setTitle(title);
		setResizable(true);		
		showCentered(true);
	}
	
	private void delete() {
		try {		
			// A friend who still holds one of the local backups cannot be removed. The exception
			// carries that backup's name into the error box shown by the catch below.
			for (BackupSetting bs : DomainRepository.instance.backupSettings) {
				if (bs.userId == user.id) {
					throw new Exception("Cannot delete Friend. First delete your backup : " + bs.name);
				}
			}
			
			ArrayList<Backup> backups = DomainRepository.instance.getBackupsByUserId(this.user.id);
			String msg = "Friend has no backup on you computer.\n\n" + "Continue and delete?";
			
			if (backups.size() > 0) {
				// With backups present the default text is replaced, for example "This Friend has
				// 3 backups located on your computer".
				msg = "This Friend has " + backups.size() + " backups located on your computer";
				msg += "\n\n" + "Continue and delete these backups?";
			}
			
			if (Common.confirm(msg)) {			
				UserBackupManager.markUserForDeleteAndDisconnect(this.user);
				// The dialog closes only after confirmation; declining leaves it open.
				closeWindow();
			} 
		} catch (Exception e) {
			Common.infoBox(e.getMessage(), "Delete failed");
		} 
	}	
	
	private void save() {		
		// When validation fails the dialog stays open and nothing is written.
		if (!this.pnlFriend.doValidate()) {
			return;
		}
		
		try {
			this.pnlFriend.updateDomain(this.user);
			
			// A new user is added to the repository. For an existing user, the form values are
			// already on the same object, so flushing the users saves them, and the connection to
			// that user is restarted.
			if (this.user.id == 0) {				
				DomainRepository.instance.addUser(this.user);				
			} else {
				DomainRepository.instance.flushUsers();
				this.restartConnectionOnUser(this.user);
			}
			
			closeWindow();		
		} catch (Exception e1) {
			// On failure the error is logged and shown, and the dialog stays open so the user can
			// try again.
			Log.write(e1);
			JOptionPane.showMessageDialog(this,
					"Saved failed " + e1.getMessage(), "Error",
					JOptionPane.INFORMATION_MESSAGE);
		} 
	}

	private void restartConnectionOnUser(User user) throws InterruptedException {
		ConnectionManager.instance.reconnect(user);
	}		
	
	public DialogFriends() {
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		
		btnCancel.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});
		
		btnDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				delete();
			}
		});
		this.tabbedPane.addTab("Main", null, this.pnlFriend, null);
		this.tabbedPane.addTab("Backups", null, this.pnlFriendBackups, null);
		this.pnlButtons.add(this.btnSave);
		this.pnlButtons.add(this.btnDelete);
		this.pnlButtons.add(this.btnCancel);

		// Index 1 is the Backups tab; it is reloaded with the current user each time it is
		// selected.
		this.tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {				
				if (e.getSource() instanceof JTabbedPane) {
					JTabbedPane pane = (JTabbedPane) e.getSource();
					if (pane.getSelectedIndex() == 1) {
						pnlFriendBackups.init(user);
					}
				}
			}
		});
		// The tab pane keeps a fixed size of 472 by 222, with the button row below it, indented by
		// 26.
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(this.tabbedPane, GroupLayout.PREFERRED_SIZE, 472, GroupLayout.PREFERRED_SIZE)
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(26)
							.addComponent(this.pnlButtons, GroupLayout.PREFERRED_SIZE, 334, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(this.tabbedPane, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(this.pnlButtons, GroupLayout.DEFAULT_SIZE, 30, Short.MAX_VALUE)
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
	}
}
