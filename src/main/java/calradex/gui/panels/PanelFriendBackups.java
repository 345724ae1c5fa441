package calradex.gui.panels;

import javax.swing.JPanel;

import calradex.domain.User;

public class PanelFriendBackups extends JPanel {
	public void init(User user) {
	}
}
