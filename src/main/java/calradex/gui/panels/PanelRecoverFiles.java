package calradex.gui.panels;

import javax.swing.JPanel;

public class PanelRecoverFiles extends JPanel {
	public void init() {
	}
}
