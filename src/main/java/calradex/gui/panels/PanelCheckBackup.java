/*
 * Runs one check at a time through a FileDownloaderSingleCheck. Progress shows as timestamped
 * lines, and each check's outcome becomes one entry in the results list. The checker reports from
 * its own thread through the IDownloadListener methods, and each method hands its work to the
 * event dispatch thread. There, a result, an error or an abort re-enables the button and stops the
 * checker. The decrypted path list comes back through pathsReady and is passed to later checks of
 * the same backup.
 */
package calradex.gui.panels;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Format;
import java.text.SimpleDateFormat;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;

import calradex.Common;
import calradex.Log;
import calradex.domain.BackupSetting;
import calradex.gui.subelements.JTextFieldBytes;
import calradex.recover.FileDownloaderSingleCheck;
import calradex.recover.IDownloadListener;
import calradex.recover.PathsDecrypter;

/*
 * Downloads a random completed file of the backup from the friend and compares it with the local file.
 */
public class PanelCheckBackup extends JPanel implements IDownloadListener {
	private BackupSetting backupSetting;
	private PathsDecrypter pathsDecrypter; // kept so the paths are only downloaded and decrypted once
	/**
	 * Set while a check runs and cleared by checkEnded; the button is disabled for that same span.
	 */
	private FileDownloaderSingleCheck checker;
	JButton btnCheck = new JButton("Check a random file");
	private final JLabel lblMaxDownload = new JLabel("Max download");
	// a file larger than this is only partly downloaded and will not compare equal
	JTextFieldBytes txtMaxBytes = new JTextFieldBytes(100 * 1024 * 1024, Long.MAX_VALUE);
	JTextArea txtMessages = new JTextArea();
	private final JLabel lblResults = new JLabel("Results");
	DefaultListModel<String> resultsModel = new DefaultListModel<String>();
	JList<String> lstResults = new JList<String>(resultsModel);
	/**
	 * SimpleDateFormat is not thread-safe; it is used only from addText, which runs on the event
	 * dispatch thread.
	 */
	Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public PanelCheckBackup() {
		txtMaxBytes.setColumns(10);
		txtMessages.setEditable(false);
		JScrollPane spMessages = new JScrollPane(txtMessages);
		JScrollPane spResults = new JScrollPane(lstResults);

		btnCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startCheck();
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnCheck)
							.addGap(18)
							.addComponent(lblMaxDownload)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(txtMaxBytes, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE))
						.addComponent(spMessages, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE)
						.addComponent(lblResults)
						.addComponent(spResults, GroupLayout.DEFAULT_SIZE, 430, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnCheck)
						.addComponent(lblMaxDownload)
						.addComponent(txtMaxBytes, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(spMessages, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblResults)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(spResults, GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE)
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	/**
	 * The comparison is by reference, so passing a different object for the same backup also drops
	 * the cached paths.
	 */
	public void init(BackupSetting bs) {
		// the paths belong to the backup they were read for
		if (backupSetting != bs)
			pathsDecrypter = null;
		backupSetting = bs;
	}

	private void startCheck() {
		// Disabling the button first keeps a second click from starting another checker while this
		// one runs.
		btnCheck.setEnabled(false);
		// pathsDecrypter is null on the first check of a backup; the byte limit is read from the
		// Max download field at the moment of the click.
		checker = new FileDownloaderSingleCheck(backupSetting, this, pathsDecrypter, txtMaxBytes.getBytes());
		checker.start();
	}

	// called on the EDT when a check has ended: result, abort or error
	private void checkEnded() {
		btnCheck.setEnabled(true);
		// A second end notice for the same check finds checker already null and only re-enables
		// the button.
		if (checker == null)
			return;
		try {
			checker.kill(); // stops listening for more chunks
		} catch (InterruptedException e) {
			Log.write(e);
		}
		checker = null;
	}

	private void addText(String str) {
		String dateStr = formatter.format(Common.getNow());
		txtMessages.append(dateStr + " " + str + '\n');
		// Moving the caret to the end of the document scrolls the message area to the newest line.
		txtMessages.setCaretPosition(txtMessages.getDocument().getLength());
	}

	/**
	 * The listener methods are called from the checker's thread, and Swing components may only be
	 * touched on the event dispatch thread, hence invokeLater.
	 */
	@Override
	public void sendMessage(final String message) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				addText(message);
			}
		});
	}

	@Override
	public void sendError(final String message) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				addText("ERROR: " + message);
				// An error ends the check just as a result does, so the button becomes usable
				// again.
				checkEnded();
			}
		});
	}

	@Override
	public void fileComparedStatus(final String status) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				resultsModel.addElement(status);
				// Scrolls the results list to the entry just added.
				lstResults.ensureIndexIsVisible(resultsModel.size() - 1);
				checkEnded();
			}
		});
	}

	@Override
	public void downloadAborted() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				checkEnded();
			}
		});
	}

	@Override
	public void pathsReady(final PathsDecrypter paths) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Stored on the event dispatch thread, which is also the thread on which
				// startCheck reads the field.
				pathsDecrypter = paths;
			}
		});
	}

	@Override
	public void userOnlineStatus(boolean online) {
		// not used in this case
	}

	@Override
	public void chunckRecieved(String path, int index, int retry, int chunckBytes) {
		// not used in this case
	}

	@Override
	public void fileDownloadCompleted(String path) {
		// not used in this case
	}

	@Override
	public void done() {
		// not used in this case
	}
}
