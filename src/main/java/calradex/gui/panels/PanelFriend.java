package calradex.gui.panels;

import javax.swing.JPanel;

import calradex.domain.User;

public class PanelFriend extends JPanel {
	public void init(User user) {
	}

	public boolean doValidate() {
		return true;
	}

	public void updateDomain(User user) {
	}
}
