/*
 * Drives a file restore through a FileDownloader and shows its progress. initAndShow stores the
 * downloader, reads its total file count and restores the last output folder. Start checks or
 * creates that folder, saves it to the settings and starts downloading; the same button then
 * becomes Stop, which aborts. The downloader reports back through IDownloadListener callbacks.
 * Each one that updates the window or counters hands its work to EventQueue.invokeLater, so those
 * updates run on the event dispatch thread.
 */
package calradex.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import calradex.Common;
import calradex.gui.other.Images;
import calradex.gui.subelements.NewFrame;
import calradex.recover.FileDownloader;
import calradex.recover.IDownloadListener;
import calradex.recover.PathsDecrypter;
import calradex.storage.DomainRepository;

public class DialogDownloader extends NewFrame implements IDownloadListener {
	/**
	 * The files, chunks and bytes counters change only inside invokeLater runnables and feed
	 * buildInfo.
	 */
	private int files;
	private int chuncks;
	private long bytes;
	private FileDownloader fileDownloader;
	JLabel lblInfo;
	private final JPanel contentPanel = new JPanel();
	private JCheckBox chkUseOrgPath;
	JTextArea txtStatus;
	private JTextField txtOutput;

	/**
	 * Taken from fileDownloader.getSize(); when files reaches it, the download is treated as
	 * complete.
	 */
	private int total;
	private JButton okButton;
	private boolean isOnline = true;
	/**
	 * Label of the last file logged, so consecutive chunks of the same file add only one status
	 * line.
	 */
	private String currentFile;
	Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Must be called before Start or closing the window, since both use fileDownloader.
	 */
	public void initAndShow(FileDownloader fileDownloader) {

		txtOutput.setText(DomainRepository.instance.settings.restoreOutputFolder);
		
		this.fileDownloader = fileDownloader;
		total = fileDownloader.getSize();
		// Files counted as missing from the backup are reported first, ahead of any timestamped
		// status lines.
		if (fileDownloader.filesWithoutContent>0){
			txtStatus.setText("Files missing in backup: " + fileDownloader.filesWithoutContent + '\n');
		}

		txtStatus.setLineWrap(true);
		lblInfo.setText(buildInfo());
		setIconImage(Images.logo);
		setSize(700, 500);
		setResizable(true);
		showCentered();
	}
	
	@Override
	public void beforeClosingWindows(){
		// Closing the window aborts any running download.
		fileDownloader.abortDownloading("window closed");
	}
	
	/**
	 * Prefixes each status line with a "yyyy-MM-dd HH:mm:ss" timestamp.
	 */
	private void addText(String str){
        String dateStr = formatter.format(Common.getNow());
		txtStatus.append(dateStr + " " + str + '\n');
	}
	
	@Override
    public void sendMessage(final String msg){
		EventQueue.invokeLater(new Runnable() {
            public void run() {
                addText(msg);
            }});
	}
	
	@Override
    public void sendError(final String msg){
		EventQueue.invokeLater(new Runnable() {
            public void run() {
                addText("ERROR: " + msg);
            }});
	}	
	
	public DialogDownloader() {
		super(false);
		
		setTitle("Recover ");
		setBounds(100, 100, 681, 413);
		getContentPane().setLayout(new BorderLayout());
		
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(4, 4, 4, 4));
		getContentPane().add(panel, BorderLayout.NORTH);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		JLabel lblNewLabel = new JLabel("Output folder ");

		panel.add(lblNewLabel);
		
		txtOutput = new JTextField();
		panel.add(txtOutput);
		txtOutput.setColumns(200);
		
		{
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(contentPanel, BorderLayout.CENTER);
			contentPanel.setLayout(new BorderLayout(0, 0));
			
			     txtStatus = new JTextArea();
			    JScrollPane sp = new JScrollPane( txtStatus );
				contentPanel.add(sp);
				
				
			chkUseOrgPath = new JCheckBox("Write files to original location (any local file will be overwritten)");
			// With the original location chosen the folder field is disabled, and Start leaves
			// outputFolder null for startDownloading.
			chkUseOrgPath.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e) {
			        if (e.getStateChange() == ItemEvent.SELECTED)
			        	txtOutput.setEnabled(false);
			        else
			        	txtOutput.setEnabled(true);
				}});
			contentPanel.add(chkUseOrgPath, BorderLayout.NORTH);
			lblInfo = new JLabel("New label");
			contentPanel.add(lblInfo, BorderLayout.SOUTH);
		}

		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				okButton = new JButton("Start");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						try {
							String outputFolder = null;
							// The button label serves as the state: "Start" launches, anything
							// else stops.
							if (okButton.getText().equals("Start")){
								if (!chkUseOrgPath.isSelected()){
									outputFolder = txtOutput.getText();
									File file = new File(outputFolder);
									// mkdir creates only the last path level, so a missing parent
									// or an existing plain file ends in the "Not a directory"
									// error below.
									if (!file.exists())
										file.mkdir();
									if (!file.isDirectory()){
										txtOutput.requestFocus();
										throw new Exception("Not a directory: " + outputFolder); 
									}
									// The folder is remembered in the settings only after it
									// checks out as a directory.
									DomainRepository.instance.settings.restoreOutputFolder = outputFolder;
									DomainRepository.instance.flushSettings();
								}

								txtOutput.setEnabled(false);
								okButton.setText("Stop");
								fileDownloader.startDownloading(outputFolder);
							} else {
								txtOutput.setEnabled(true);
								// After Stop the button is disabled, so a download cannot be
								// restarted from the same window.
								okButton.setEnabled(false);
								fileDownloader.abortDownloading("Stopped by user");
							}
						} catch (Exception e) {
							// An error raised before the label switch keeps the button on "Start",
							// so the user can correct the folder and retry.
							Common.infoBox(e.getMessage(), "Error");
						}
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
			}
			{
				JButton btnClose = new JButton("Close");
				btnClose.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						closeWindow();
					}
				});
				btnClose.setActionCommand("Cancel");
				buttonPane.add(btnClose);
			}
		}
	}
	private String buildTitle(){
	    String s = "Recover";
	    if (!isOnline)
	        s += " (OFFLINE)"; 
	    return s;
	}
	
	/**
	 * Example: 3 of 10 files, 42 chunks and the received bytes give "3 out of 10 downloaded.
	 * Chunks: 42. Recieved: ..." in the formats of Common.
	 */
	private String buildInfo(){
		return Common.longToStr(files) + " out of " + Common.longToStr(total) + " downloaded. Chunks: " 
                + Common.longToStr(chuncks) 
				+ ". Recieved: " + Common.bytesToString(bytes); 
	}
	
	@Override
	public void fileDownloadCompleted(String file){
        EventQueue.invokeLater(new Runnable() {
            public void run() {
        		files++;
        		lblInfo.setText(buildInfo());
        		if (files==total){
        			addText("All is done");
        			okButton.setEnabled(false);
        	    	// On the last file the window also tells the downloader it is finished.
        	    	fileDownloader.done();
        		}
            }});
	
	}
	
	@Override 
	public void fileComparedStatus(String status){
		// not used in this case
	};
	
	@Override
	public void downloadAborted(){
		// not used in this case
	}
	
	@Override
	public void pathsReady(PathsDecrypter pd){
		// not used in this case
	}
	
	@Override
	public void done(){
        EventQueue.invokeLater(new Runnable() {
            public void run() {
        		addText("All is done");
    			okButton.setEnabled(false);
            }});
	}

	@Override
	public void userOnlineStatus(final boolean newIsOnline) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                isOnline = newIsOnline;
                setTitle(buildTitle());
            }});
	}

	@Override
	public void chunckRecieved(String path, int index, int retry, final int chunckBytes) {
	    // A retried chunk gets a suffix, e.g. retry 2 gives "path (retry 2)", which differs from
	    // currentFile and so logs a new line.
	    final String file = retry==0 ? path : path + " (retry " + retry + ")";
	    EventQueue.invokeLater(new Runnable() {
            public void run() {
                bytes += chunckBytes;
                chuncks++;
                lblInfo.setText(buildInfo());
                if (!file.equals(currentFile))
                    addText(file);
                currentFile = file;
            }});
	}
}
