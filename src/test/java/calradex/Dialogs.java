package calradex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/*
 * Test helper: answers the message boxes (JOptionPane) that an action opens, as a person would.
 */
public class Dialogs {
	public static List<String> messages = new ArrayList<String>();

	// runs the action, answering each box with the next answer: an option's text, or null for OK / Yes
	public static <T> T answering(Callable<T> action, String... answers) throws Exception {
		messages.clear();
		final List<String> next = new ArrayList<String>(Arrays.asList(answers));
		final HashSet<JOptionPane> answered = new HashSet<JOptionPane>();
		Thread person = new Thread(() -> {
			while (!Thread.interrupted()) {
				for (Window window : Window.getWindows()) {
					JOptionPane pane = window instanceof JDialog && window.isShowing() ? find(window) : null;
					if (pane != null && answered.add(pane)) {
						messages.add(String.valueOf(pane.getMessage()));
						String answer = next.isEmpty() ? null : next.remove(0);
						SwingUtilities.invokeLater(() -> pane.setValue(answer != null ? answer : (Object) JOptionPane.YES_OPTION));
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
