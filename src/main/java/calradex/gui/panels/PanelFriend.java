/*
 * Edits one friend: init copies a User into the fields, doValidate checks them and reports the
 * first problem, and updateDomain writes them back into the User. A User with id 0 gets the
 * default port and the default storage allowance instead of its own values. updateDomain parses
 * the port with Integer.parseInt, so it should run only after doValidate returned true, or a bad
 * port throws NumberFormatException.
 */
package calradex.gui.panels;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import calradex.Common;
import calradex.domain.User;
import calradex.gui.subelements.JTextFieldBytes;

/*
 * The fields of a friend, tab "Main" of DialogFriends.
 */
public class PanelFriend extends JPanel {
	// what a new friend may store on my computer
	private static final String defaultBytesAllowed = "10 GB";

	private final JLabel lblName = new JLabel("Name");
	private final JLabel lblHost = new JLabel("Host");
	private final JLabel lblPort = new JLabel("Port");
	private final JLabel lblAccessKey = new JLabel("Access key");
	private final JLabel lblBytesAllowed = new JLabel("Storage allowed here");
	JTextField txtName = new JTextField();
	JTextField txtHost = new JTextField();
	JTextField txtPort = new JTextField();
	JTextField txtAccessKey = new JTextField();
	JTextFieldBytes txtBytesAllowed = new JTextFieldBytes(0, Long.MAX_VALUE);

	public PanelFriend() {
		txtName.setColumns(10);
		txtHost.setColumns(10);
		txtPort.setColumns(10);
		txtAccessKey.setColumns(10);
		txtBytesAllowed.setColumns(10);
		lblHost.setToolTipText("Host name or IP address of your friend, or the dynamic DNS id of your friend (dyn-...)");
		// The text fields reuse the label tool tips, so hovering over either shows the same help.
		txtHost.setToolTipText(lblHost.getToolTipText());
		lblAccessKey.setToolTipText("A secret key you both enter: you here, your friend in the friend entry for you");
		txtAccessKey.setToolTipText(lblAccessKey.getToolTipText());
		lblBytesAllowed.setToolTipText("How much your friend may store on your computer, e.g. 10 GB or 500 MB");
		txtBytesAllowed.setToolTipText(lblBytesAllowed.getToolTipText());

		GroupLayout groupLayout = new GroupLayout(this);
		// Labels sit in one column and inputs in a second after an 18-pixel gap; name, host and
		// access key stretch with the panel, while port and storage keep a fixed width of 106.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblName)
						.addComponent(lblHost)
						.addComponent(lblPort)
						.addComponent(lblAccessKey)
						.addComponent(lblBytesAllowed))
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(txtName, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
						.addComponent(txtHost, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
						.addComponent(txtPort, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtAccessKey, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
						.addComponent(txtBytesAllowed, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		// The final gap may grow without limit, so extra height collects below the fields instead
		// of stretching them.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblName)
						.addComponent(txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblHost)
						.addComponent(txtHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblPort)
						.addComponent(txtPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAccessKey)
						.addComponent(txtAccessKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblBytesAllowed)
						.addComponent(txtBytesAllowed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	public void init(User user) {
		txtName.setText(user.name);
		// Shows ip as stored, which may be a dyn- id rather than a resolved address.
		txtHost.setText(user.ip);
		// The key comes from User.getAccessKey, which passes the stored encrypted value through
		// PasswordEncrypter.decrypt.
		txtAccessKey.setText(user.getAccessKey());
		// For id 0 the User's own port and bytesAllowed are not shown; the defaults replace them.
		if (user.id == 0) {
			// a new friend
			txtPort.setText("" + Common.defaultPort);
			// The default is parsed from its text form, the same form the user types.
			txtBytesAllowed.setBytes(Common.bytesFromStringMinusOneIfUnParsable(defaultBytesAllowed));
		} else {
			txtPort.setText("" + user.port);
			txtBytesAllowed.setBytes(user.bytesAllowed);
		}
	}

	public boolean doValidate() {
		if (Common.isNullOrEmpty(txtName.getText())) {
			return invalid(txtName, "Name is missing");
		}
		if (Common.isNullOrEmpty(txtHost.getText())) {
			return invalid(txtHost, "Host is missing");
		}
		// The port is trimmed both here and in updateDomain, so surrounding spaces neither fail
		// the check nor break Integer.parseInt.
		if (!Common.validatePort(txtPort.getText().trim())) {
			return invalid(txtPort, "Port must be an integer between 1025 and 65535");
		}
		if (Common.isNullOrEmpty(txtAccessKey.getText())) {
			return invalid(txtAccessKey, "Access key is missing");
		}
		return true;
	}

	/**
	 * Always returns false, so doValidate can return its result directly.
	 */
	private boolean invalid(JTextField field, String message) {
		Common.infoBox(message, "Info");
		field.requestFocus();
		return false;
	}

	public void updateDomain(User user) {
		// Name and host are trimmed; the access key is stored exactly as typed, spaces included.
		user.name = txtName.getText().trim();
		// setHostAndPort also drops the User's cached HostAndPort, so the next getHostAndPort
		// builds one from the new address.
		user.setHostAndPort(txtHost.getText().trim(), Integer.parseInt(txtPort.getText().trim()));
		user.setAccessKey(txtAccessKey.getText());
		// Replaces what this friend may store here; User.missingBytesInStorage measures bytesUsed
		// against it.
		user.bytesAllowed = txtBytesAllowed.getBytes();
	}
}
