/*
 * Base frame whose close button calls closeWindow, which runs the beforeClosingWindows hook, empty
 * here so subclasses can override it, and then disposes the frame. A static key dispatcher,
 * installed once when the class loads, tracks whether Ctrl+D is held in any window of the program.
 */
package calradex.gui.subelements;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/*
 * Base of the program's frames. Closing a frame goes through closeWindow().
 */
@SuppressWarnings("serial")
public class NewFrame extends JFrame {

	// true while Ctrl+D is held
	public static volatile boolean ctrldPressed;

	static {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent e) {
				// Pressing D while Ctrl is down sets the flag, and releasing either D or Ctrl
				// clears it; returning false lets every key event continue to its usual target.
				if (e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_D && e.isControlDown())
					ctrldPressed = true;
				else if (e.getID() == KeyEvent.KEY_RELEASED && (e.getKeyCode() == KeyEvent.VK_D || e.getKeyCode() == KeyEvent.VK_CONTROL))
					ctrldPressed = false;
				return false;
			}
		});
	}

	// the live log is a small window that stays above the others
	public NewFrame(boolean alwaysOnTop) {
		setAlwaysOnTop(alwaysOnTop);
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
	}

	public void closeWindow() {
		beforeClosingWindows();
		dispose();
	}

	public void beforeClosingWindows() {
	}

	public void showCentered() {
		center();
		setVisible(true);
	}

	public void center() {
		setLocationRelativeTo(null);
	}

	public boolean isMaximized() {
		// Both the horizontal and vertical maximized bits must be set, so a frame maximized in one
		// direction only counts as not maximized.
		return (getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH;
	}
}
