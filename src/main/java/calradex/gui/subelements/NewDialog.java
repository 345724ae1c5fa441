package calradex.gui.subelements;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

/*
 * Base of the program's dialogs. Closing a dialog goes through closeWindow().
 */
@SuppressWarnings("serial")
public class NewDialog extends JDialog {

	public NewDialog() {
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
	}

	public void closeWindow() {
		dispose();
	}

	// a modal dialog returns when it is closed
	public void showCentered(boolean modal) {
		setModal(modal);
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
