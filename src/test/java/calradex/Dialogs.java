package calradex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/*
 * Test helper: reads and closes the message boxes (JOptionPane) that an action opens, as a person would.
 */
public class Dialogs {
	/**
	 * Filled by the polling thread. Read it only after answering returns; the join there makes the
	 * additions visible.
	 */
	public static List<String> messages = new ArrayList<String>();

	// runs the action, answering each box it opens with OK
	public static <T> T answering(Callable<T> action) throws Exception {
		// Cleared per call, so it holds only the boxes of this action.
		messages.clear();
		final HashSet<JOptionPane> seen = new HashSet<JOptionPane>();
		Thread person = new Thread(() -> {
			while (!Thread.interrupted()) {
				for (Window window : Window.getWindows()) {
					JOptionPane pane = window instanceof JDialog && window.isShowing() ? find(window) : null;
					if (pane == null)
						continue;
					if (seen.add(pane)) {
						// read now, answered from the next look on: a box resets its value once it has shown
						messages.add(String.valueOf(pane.getMessage()));
					} else {
						// Swing state is changed on the EDT. Hiding the dialog ends its modal
						// show, so the action can go on.
						SwingUtilities.invokeLater(() -> {
							pane.setValue(JOptionPane.OK_OPTION);
							window.setVisible(false);
						});
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		person.start();
		try {
			return action.call();
		} finally {
			// Joined so that no poller from this call is left to answer the boxes of a later one.
			person.interrupt();
			person.join();
		}
	}

	private static JOptionPane find(Component c) {
		if (c instanceof JOptionPane)
			return (JOptionPane) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				JOptionPane pane = find(child);
				if (pane != null)
					return pane;
			}
		return null;
	}
}
