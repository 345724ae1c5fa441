/*
 * Puts the program in the system tray with Open and Quit entries and hides the main window there
 * on minimize. init must run first: minimizeWithTrayIcon hides the window only when init stored a
 * tray icon, and otherwise iconifies it. Both tray actions and the menu entry share one listener
 * that brings the window back.
 */
package calradex.gui.other;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import calradex.Common;
import calradex.Log;
import calradex.gui.FrameMainWindow;

public class TrayIconManager {
	/**
	 * Stays null when the tray is unsupported or adding the icon failed.
	 */
	private static TrayIcon trayIcon;

	public static void init(final FrameMainWindow frm) {
		if (!SystemTray.isSupported()) {
			Log.write("System tray is not supported");
			return;
		}

		ActionListener open = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frm.setVisible(true);
				// Clears only the iconified bit, so a maximized window comes back maximized.
				frm.setExtendedState(frm.getExtendedState() & ~Frame.ICONIFIED);
				frm.toFront();
			}
		};

		PopupMenu popup = new PopupMenu();
		MenuItem itemOpen = new MenuItem("Open");
		itemOpen.addActionListener(open);
		popup.add(itemOpen);
		MenuItem itemQuit = new MenuItem("Quit");
		itemQuit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frm.closeWindow();
			}
		});
		popup.add(itemQuit);

		try {
			TrayIcon icon = new TrayIcon(Images.logo, Common.programName, popup);
			icon.setImageAutoSize(true);
			// An action on the tray icon itself opens the window like the Open entry.
			icon.addActionListener(open);
			SystemTray.getSystemTray().add(icon);
			// Set only after add succeeds, so a failed add leaves minimize falling back to
			// iconify.
			trayIcon = icon;
		} catch (Exception ex) {
			Log.write("Tray icon not added", ex);
		}
	}

	public static void minimizeWithTrayIcon(FrameMainWindow frm) {
		if (trayIcon != null) {
			frm.setVisible(false);
			return;
		}

		// no tray: minimize, the window stays reachable from the task bar
		frm.setExtendedState(Frame.ICONIFIED);
		frm.setVisible(true);
	}
}
