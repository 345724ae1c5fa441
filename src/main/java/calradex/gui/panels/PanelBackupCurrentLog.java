/*
 * Shows a live view of one backup. init binds a BackupSetting and starts a one-second Swing timer
 * whose refresh fills the status labels and the recently changed files from the setting's
 * cycleList. The listener gets file and upload names from the backup thread, and addLine hands
 * them to the event thread, which appends them with a time stamp to a log capped at MAX_LINES.
 * close stops the timer and unregisters the listener; a later init reuses the same timer.
 */
package calradex.gui.panels;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.text.SimpleDateFormat;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;

import calradex.Common;
import calradex.backupengine.BackupManager;
import calradex.backupengine.IBackupListener;
import calradex.domain.BackupSetting;

/*
 * Live view of a running backup: the files and uploads as they come, and its status refreshed every second.
 */
public class PanelBackupCurrentLog extends JPanel {
	/**
	 * Upper bound of lines kept in txtLog; the oldest lines are cut from the top.
	 */
	private static final int MAX_LINES = 1000;
	private BackupSetting bs;
	/**
	 * Created by the first init and reused by later ones, so repeated init calls never stack
	 * timers.
	 */
	Timer timer;
	private final JLabel lblStatus = new JLabel("Status");
	JLabel lblStatusValue = new JLabel("");
	private final JLabel lblCurrentFile = new JLabel("Current file");
	JLabel lblCurrentFileValue = new JLabel("");
	private final JLabel lblServer = new JLabel("Server");
	JLabel lblServerValue = new JLabel("");
	private final JLabel lblChanged = new JLabel("Recently changed files");
	JTextArea txtChanged = new JTextArea();
	private final JLabel lblLog = new JLabel("Log");
	JTextArea txtLog = new JTextArea();
	/**
	 * Formats log time stamps as 24-hour hours, minutes and seconds; used only inside the queued
	 * runnable on the event thread.
	 */
	Format formatter = new SimpleDateFormat("HH:mm:ss");

	// called from the backup thread
	IBackupListener listener = new IBackupListener() {
		@Override
		public void currentFile(String name) {
			addLine(name);
		}

		@Override
		public void uploading(String name) {
			// The two-space indent sets uploads apart from the file lines added by currentFile.
			addLine("  " + name);
		}
	};

	public PanelBackupCurrentLog() {
		// Both text areas are read-only views; their text can be selected but not changed.
		txtChanged.setEditable(false);
		txtLog.setEditable(false);
		JScrollPane spChanged = new JScrollPane(txtChanged);
		JScrollPane spLog = new JScrollPane(txtLog);

		// Status, current file and server form a label column and a stretching value column, with
		// the two scrolling areas below taking extra width and height.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblStatus)
								.addComponent(lblCurrentFile)
								.addComponent(lblServer))
							.addGap(18)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblStatusValue, 0, 100, Short.MAX_VALUE)
								.addComponent(lblCurrentFileValue, 0, 100, Short.MAX_VALUE)
								.addComponent(lblServerValue, 0, 100, Short.MAX_VALUE)))
						.addComponent(lblChanged)
						.addComponent(spChanged, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
						.addComponent(lblLog)
						.addComponent(spLog, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblStatus)
						.addComponent(lblStatusValue))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblCurrentFile)
						.addComponent(lblCurrentFileValue))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblServer)
						.addComponent(lblServerValue))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(lblChanged)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(spChanged, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(lblLog)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(spLog, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	public void init(BackupSetting bs) {
		this.bs = bs;
		// A later init for another setting keeps this timer, and refresh then reads the new bs
		// field.
		if (timer == null) {
			timer = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refresh();
				}
			});
		}
		// Refreshes at once so the view is filled before the first tick a second later.
		refresh();
		timer.start();
	}

	public void close() {
		if (timer != null)
			timer.stop();
		// Drops the listener registration that refresh makes for this setting.
		BackupManager.instance.removeListener(bs);
	}

	// on the EDT, every second
	private void refresh() {
		// false while the backup is not running. Set again on every tick, as a restarted backup runs in a new thread
		BackupManager.instance.addListener(bs, listener);

		String status = bs.getStatus();
		// An idle backup with no status text shows "Not running"; a running one keeps its status
		// even when empty.
		if (!bs.isRunning && Common.isNullOrEmpty(status))
			status = "Not running";
		lblStatusValue.setText(status);
		String currentFile = bs.cycleList.getCurrentFile();
		lblCurrentFileValue.setText(currentFile);
		// The tool tip shows the full current file when the label is too narrow for a long path.
		lblCurrentFileValue.setToolTipText(currentFile);
		lblServerValue.setText(bs.cycleList.getStatusFromServer());

		StringBuilder sb = new StringBuilder();
		for (String file : bs.cycleList.get())
			sb.append(file).append('\n');
		String changed = sb.toString();
		// The area is rewritten only when the list changed, not on every tick.
		if (!changed.equals(txtChanged.getText()))
			txtChanged.setText(changed);
	}

	private void addLine(final String line) {
		// Swing components must be changed on the event thread, so the append is queued there from
		// the backup thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				txtLog.append(formatter.format(Common.getNow()) + " " + line + '\n');
				// keep a bounded number of lines
				int lines = txtLog.getLineCount();
				if (lines > MAX_LINES) {
					try {
						txtLog.replaceRange("", 0, txtLog.getLineEndOffset(lines - MAX_LINES - 1));
					} catch (BadLocationException e) {
					}
				}
				// Moving the caret to the end scrolls the area to the newest line.
				txtLog.setCaretPosition(txtLog.getDocument().getLength());
			}
		});
	}
}
