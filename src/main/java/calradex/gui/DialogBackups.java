/*
 * Edits one backup setting in a tabbed dialog and saves, clones or deletes it through the shared
 * DomainRepository. The constructor lays out the tabs and buttons and wires every listener, and
 * initAndShow then supplies the setting (or null for a new one) and shows the window. Save copies
 * both editing panels into backupSetting and then inserts or flushes it. Delete can first send a
 * DeleteBackup packet to the backup host and only then removes or resets the setting locally. The
 * Log, Failing files and Check Backup panels are filled only when their tab is selected.
 */
package calradex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import calradex.Common;
import calradex.Log;
import calradex.communication.Connection;
import calradex.communication.ConnectionManager;
import calradex.communication.packets.DeleteBackup;
import calradex.communication.packets.PacketError;
import calradex.communication.packets.SocketPacket;
import calradex.domain.AppException;
import calradex.domain.BackupSetting;
import calradex.gui.other.Images;
import calradex.gui.panels.PanelBackupAdvanced;
import calradex.gui.panels.PanelBackupFailing;
import calradex.gui.panels.PanelBackupLog;
import calradex.gui.panels.PanelBackupSettings;
import calradex.gui.panels.PanelCheckBackup;
import calradex.gui.subelements.NewDialog;
import calradex.storage.DomainRepository;

public class DialogBackups extends NewDialog {
    /**
     * Assigned in initAndShow and read by every button and tab handler when it fires, so
     * initAndShow must run before the user can act on the dialog.
     */
    BackupSetting backupSetting;
    private final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    private final PanelBackupSettings pnlSettings = new PanelBackupSettings();
    private final PanelBackupAdvanced pnlAdvanced = new PanelBackupAdvanced();
    private final PanelBackupLog pnlLog = new PanelBackupLog();
    private final PanelBackupFailing pnlFailing = new PanelBackupFailing();
    private final PanelCheckBackup pnlCheck = new PanelCheckBackup();
    private final JPanel panel = new JPanel();
    private final JButton btnSave = new JButton("Save");
    private final JButton btnDelete = new JButton("Delete");
    private final JButton btnCancel = new JButton("Cancel");
    private final JButton btnClone = new JButton("Clone");

    /**
     * The two editing panels are initialised with bs before the null check, so for a new backup
     * they receive null and the BuildNew instance replaces it only afterwards.
     */
    public void initAndShow(BackupSetting bs) {
        backupSetting = bs;
        pnlSettings.init(backupSetting);
        pnlAdvanced.init(backupSetting);
        tabbedPane.addTab("Settings", null, pnlSettings, null);
        tabbedPane.addTab("Advanced", null, pnlAdvanced, null);
        if (backupSetting==null){
            backupSetting = BackupSetting.BuildNew();
            // A new setting has nothing stored yet to delete or clone.
            btnDelete.setEnabled(false);
            btnClone.setEnabled(false);
        } else {
            // These tabs follow Settings and Advanced, so they sit at indices 2, 3 and 4, which
            // the tab change listener relies on.
            tabbedPane.addTab("Log", null, pnlLog, null);
            tabbedPane.addTab("Failing files", null, pnlFailing, null);
            tabbedPane.addTab("Check Backup", null, pnlCheck, null);
        }
        
        pack();
        setIconImage(Images.logo);
        // A null name yields the title "New backup"; otherwise the name is appended, e.g. "Backup
        // Photos".
        String title = backupSetting.name==null ? "New backup" : "Backup " + backupSetting.name;
		setTitle(title);
		// Called after pack, so the packed size is replaced by a fixed 600x400 start size.
		setSize(600, 400);
        setResizable(true);
        showCentered(true);
    }

    /**
     * Create the dialog.
     */
    public DialogBackups() {
        
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        // The tabbed pane takes all spare width and height, and the button panel stays at its
        // preferred height below it with a 12-pixel bottom gap.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addComponent(panel, GroupLayout.DEFAULT_SIZE, 447, Short.MAX_VALUE)
                        .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 447, Short.MAX_VALUE))
                    .addContainerGap())
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 286, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGap(12))
        );
        
        panel.add(btnSave);

        btnClone.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // On any exception the clone is logged and reported, and the dialog stays
                    // open; only success closes it.
                    if (!Common.confirm("Clone this backup?")) return;

                    BackupSetting clone =  backupSetting.cloneNew();
                    DomainRepository.instance.addBackupSettings(clone);
                    closeWindow();

                } catch (Exception ex) {
                    Log.write(ex);
                    JOptionPane.showMessageDialog(null, "Clone failed "+ ex.getMessage(), "Warning", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });
        panel.add(btnClone);
        
        panel.add(btnDelete);
        panel.add(btnCancel);
        btnSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Both panels must validate before the domain object is touched, so a rejected
                // input leaves backupSetting unchanged.
                if (!pnlSettings.validateInput()) return;
                if (!pnlAdvanced.validateInput()) return;
                
                try {
                    // An id of 0 marks a setting not yet stored; it is read before updateDomain so
                    // both panels and the branch below agree on insert versus update.
                    boolean isInsert = backupSetting.id==0;
                    // build domain
                    pnlSettings.updateDomain(isInsert, backupSetting);
                    pnlAdvanced.updateDomain(isInsert, backupSetting);
    
                    // An existing setting was edited in place, so flushing the repository is
                    // enough to persist it, while a new one must be added first.
                    if (isInsert){
                        DomainRepository.instance.addBackupSettings(backupSetting);
                    } else
                        DomainRepository.instance.flushBackupSettings();
                    
                    closeWindow();
                } catch (Exception ex) {
                    Log.write(ex);
                    JOptionPane.showMessageDialog(null, "Saved failed " + ex.getMessage(), "Warning", JOptionPane.INFORMATION_MESSAGE);
                }

            }
        });

        btnDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The index returned by showOptionDialog matches this array: 0 deletes both
                    // sides, 1 only remote, 2 only local, 3 cancels; closing the box gives
                    // CLOSED_OPTION.
                    String[] buttons = {"Delete", "Only delete remote", "Only delete local", "Cancel"};
                    String str = "Delete backup \"" + backupSetting.name + "\"?";
                    if (!backupSetting.isCreatedRemote)
                        str += "\n\n(this backup has never been started)";
                    int rc = JOptionPane.showOptionDialog(null, str, "Confirmation",
                            JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons , buttons[3]);
                    if (rc==3 || rc==JOptionPane.CLOSED_OPTION)
                        return;
                    
                    if (!Common.confirm("Really delete?")) return;
                    
                    // Remote deletion is skipped for "Only delete local" and for a full delete of
                    // a backup never created remotely. Example: isCreatedRemote false and rc 0
                    // skips, but isCreatedRemote false and rc 1 still contacts the host.
                    boolean skipRemoteDelete = (!backupSetting.isCreatedRemote && rc==0) || rc==2; 
                    if (!skipRemoteDelete && backupSetting.backupHost != null) {
                        // Any exception from here on is caught below, so a failed remote step
                        // aborts before the local setting is removed or reset.
                        Connection connection = ConnectionManager.instance.getOnlineConnectionOrThrow(backupSetting.backupHost);
                        DeleteBackup del = new DeleteBackup();
                        del.backupGuid = backupSetting.guid;
                        
                        SocketPacket response = null;
                        try {
                            // A missing response is logged on the setting as a possible deletion
                            // and turned into a failure, so nothing local changes.
                            response = connection.sendOnceAwaitResponseOrThrow(del, 60);
                            backupSetting.log("Deleted remote");
                        } catch (AppException ex) {
                            backupSetting.log("Maybe deleted remote(!)");
                            throw new Exception("Host did not respond on delete command");
                        }

                        if (response instanceof PacketError) {
                            PacketError packetError = (PacketError)response; 
                            // A backup already absent on the host counts as deleted; any other
                            // PacketError aborts with the host's error text.
                            if (packetError.code == PacketError.CODE_BACKUP_NOT_FOUND){
                                ; // ok, the backup was not found remote
                            }
                            else throw new Exception("Remote host returned: " + packetError.errorText);
                        }

                    }
                    // Choices 0 and 2 remove the setting locally; choice 1 keeps it but clears
                    // lastStart and lastFullBackup and flushes, so the next run starts without
                    // that history.
                    if (rc==0 || rc==2){
                        DomainRepository.instance.removeBackupSettings(backupSetting);
                    }
                    if (rc==1){
                        backupSetting.lastStart = null;
                        backupSetting.lastFullBackup = null;
                        DomainRepository.instance.flushBackupSettings();
                    }
                    
                    Common.infoBox("Delete done", "Info");
                    
                    closeWindow();
                } catch (Exception e1) {
                    Log.write(e1);
                    Common.infoBox("Delete failed!\n\n"+e1.getMessage(), "Warning");
                }
            }
        });
        
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeWindow();
            }
        });;
        getContentPane().setLayout(groupLayout);
        // Each selection re-runs init, so the Log, Failing files and Check Backup panels reload
        // every time their tab is shown; indices 2 to 4 exist only for an existing setting.
        tabbedPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() instanceof JTabbedPane )
                {
                    JTabbedPane pane = (JTabbedPane)e.getSource();
                    if (pane.getSelectedIndex()==2)
                        pnlLog.init(backupSetting);
                    if (pane.getSelectedIndex()==3)
                        pnlFailing.init(backupSetting);
                    if (pane.getSelectedIndex()==4)
                        pnlCheck.init(backupSetting);
                }
            }
        });
    }

}
