/*
 * Builds and runs the application's main Swing window, a tabbed pane holding backup jobs, friends,
 * file restore and settings. start() creates the frame on the event dispatch thread and builds the
 * components in initialize(). It then fills the backup and user tables from the DomainRepository
 * lists and restores the saved window size, registers the tray icon, shows the frame or minimizes
 * it to the tray, and starts a MonitorThread. Buttons and double-clicks open dialogs on repository
 * entries and afterwards call RowsHasChanged on the static table models. Window size and maximized
 * state live in the shared Settings object, which is flushed when the user confirms quitting.
 */
package calradex.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.MouseInfo;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import liststore2.ListStoreException;

import calradex.Common;
import calradex.Log;
import calradex.backupengine.BackupManager;
import calradex.domain.BackupSetting;
import calradex.domain.Settings;
import calradex.domain.User;
import calradex.gui.models.BackupTableModel;
import calradex.gui.models.UsersTableModel;
import calradex.gui.other.Images;
import calradex.gui.other.TrayIconManager;
import calradex.gui.panels.PanelRecoverFiles;
import calradex.gui.panels.PanelSettings;
import calradex.gui.subelements.ButtonColumn;
import calradex.gui.subelements.IconTextCellRenderer;
import calradex.gui.subelements.NewFrame;
import calradex.gui.subelements.NewTable;
import calradex.storage.DomainRepository;

/**
 * Main window; closeWindow overrides the NewFrame hook so quitting asks first and saves the window
 * settings.
 */
public class FrameMainWindow extends NewFrame {
    /**
     * Same Settings instance the repository holds, so size and maximized changes made here are
     * what closeWindow flushes.
     */
    private Settings settings = DomainRepository.instance.settings;
    private NewFrame frame;
    private JTextField textField;
    private JTable tBackups = new NewTable();
    private JTable tUsers = new NewTable();
    /**
     * Public static and replaced on every loadBackups/loadUsers call; the listeners read these
     * fields at event time, so they always use the most recent model.
     */
    public static BackupTableModel backupsModel;
    public static UsersTableModel usersModel;

    /**
     * Both panels are built with the frame but only initialized when their tab is selected.
     */
    PanelRecoverFiles pRecoverFiles = new PanelRecoverFiles();
    PanelSettings pSettings = new PanelSettings();

    public FrameMainWindow() {
        super(false);
    }

    /**
     * invokeAndWait blocks the caller until the window is set up; exceptions inside the Runnable
     * are logged rather than rethrown, so the caller only sees failures of invokeAndWait itself.
     */
    public static void start(final boolean startMinimized) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    FrameMainWindow frm = new FrameMainWindow();
                    frm.initialize();
                    // The loaders install models and then configure columns by index, so the
                    // backup model needs at least three columns and the user model at least two.
                    frm.loadUsers();
                    frm.loadBackups();
                    frm.setTitle(Common.programName + " " + Common.version);
                    frm.setIconImage(Images.logo);
                    // Sets the size at position 0,0 before center() runs.
                    frm.loadLastDimension();
                    frm.center();
                    TrayIconManager.init(frm);
                    // When starting minimized, setVisible is not called here; the tray manager
                    // takes over.
                    if (startMinimized)
                        TrayIconManager.minimizeWithTrayIcon(frm);
                    else
                        frm.setVisible(true);

                    // Started only after the frame is fully built, and it receives the frame.
                    new MonitorThread(frm).start();
                } catch (Exception ex) {
                    Log.write(ex);
                }
            }
        });
    }

    /**
     * A stored width of 0 means no saved size: the default is half the screen width and a height
     * of half that. For example, a 1920 wide screen gives 960 by 480. Both values are then raised
     * to at least 600 by 400, so a 1024 screen gives 512 raised to 600, and 256 raised to 400. The
     * clamped values are written back into settings.
     */
    private void loadLastDimension() {
        if (settings.mainWindowWidth == 0) {
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            settings.mainWindowWidth = (int) (dim.getWidth() / 2);
            settings.mainWindowHeight = settings.mainWindowWidth / 2;
        }
        if (settings.mainWindowWidth <= 600)
            settings.mainWindowWidth = 600;
        if (settings.mainWindowHeight <= 400)
            settings.mainWindowHeight = 400;

        this.setBounds(0, 0, settings.mainWindowWidth, settings.mainWindowHeight);
        // Applied after setBounds so the bounds stay as the restored size underneath the maximized
        // state.
        if (settings.mainWindowIsMaximized)
            this.setExtendedState(this.getExtendedState() | JFrame.MAXIMIZED_BOTH);
    }

    @Override
    public void closeWindow() {
        String[] ObjButtons = {"Yes", "No"};
        // showOptionDialog returns the index of the chosen button. Only 0 ("Yes") quits; "No" and
        // closing the dialog (-1) leave the window open.
        int PromptResult = JOptionPane.showOptionDialog(null, "Really quit?", "Info", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, ObjButtons, ObjButtons[1]);
        if (PromptResult == 0) {
            // The size is stored only when not maximized, so the saved size stays the restored
            // size rather than the full screen.
            if (!this.isMaximized()) {
                settings.mainWindowWidth = this.getWidth();
                settings.mainWindowHeight = this.getHeight();
            }
            // A failed save is reported, but the program still exits afterwards.
            try {
                DomainRepository.instance.flushSettings();
            } catch (ListStoreException e) {
                Common.infoBox("Could not save the settings: " + e.getMessage(), "Error");
            }
            System.exit(0);
        }
    }

    public void loadBackups() throws Exception {
        List<BackupSetting> backups = DomainRepository.instance.backupSettings;
        backupsModel = new BackupTableModel(backups);
        tBackups.setModel(backupsModel);

        // Column 1 gets the icon renderer and 140 px, and column 2 gets 180 px; column 0 becomes
        // the button column below.
        tBackups.getColumnModel().getColumn(1).setPreferredWidth(140);
        tBackups.getColumnModel().getColumn(2).setPreferredWidth(180);

        tBackups.getColumnModel().getColumn(1).setCellRenderer(new IconTextCellRenderer());


        Action action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The action command carries the row number as text, parsed and used as an index
                // into the model's backups list.
                int modelRow = Integer.parseInt(e.getActionCommand());
                BackupSetting bs = backupsModel.backups.get(modelRow);
                // When startBackup returns false, the same button marks the setting "Stopped by
                // user" and stops it, so one button both starts and stops a backup.
                if (!BackupManager.instance.startBackup(bs, false)) {
                    bs.setStatus("Stopped by user");
                    BackupManager.instance.stopBackup(bs);
                }
            }
        };
        new ButtonColumn(tBackups, action, 0);
    }

    /**
     * Column 0 shows icon and text, and column 1 (300 px) is widened.
     */
    private void loadUsers() throws Exception {
        List<User> users = DomainRepository.instance.users;
        usersModel = new UsersTableModel(users);
        tUsers.setModel(usersModel);

        tUsers.getColumnModel().getColumn(1).setPreferredWidth(300);
        tUsers.getColumnModel().getColumn(0).setCellRenderer(new IconTextCellRenderer());
    }

    private void initialize() {
        frame = this;

        // Keeps settings in sync on every state change. The size is recorded only in the normal
        // state, so maximizing does not overwrite the restored size.
        frame.addWindowStateListener(new WindowStateListener() {
            @Override
            public void windowStateChanged(WindowEvent e) {
                settings.mainWindowIsMaximized = FrameMainWindow.this.isMaximized();
                if (!settings.mainWindowIsMaximized) {
                    settings.mainWindowWidth = FrameMainWindow.this.getWidth();
                    settings.mainWindowHeight = FrameMainWindow.this.getHeight();
                }
            }
        });

        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
        tabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Indexes follow the addTab order (0 Backups, 1 Friends, 2 Restore Files, 3
                // Settings); reordering the tabs changes which panel gets init. init runs again
                // each time the tab is reselected.
                if (!(e.getSource() instanceof JTabbedPane))
                    return;
                JTabbedPane pane = (JTabbedPane) e.getSource();
                if (pane.getSelectedIndex() == 2)
                    pRecoverFiles.init();
                if (pane.getSelectedIndex() == 3)
                    pSettings.init();
            }
        });
        frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);


        JPanel pBackups = new JPanel();
        tabbedPane.addTab("Backups", null, pBackups, null);

        JPanel panel_1 = new JPanel();

        JPanel panel_3 = new JPanel();
        // Both inner panels stretch to the same width between container gaps. Vertically, the
        // table panel grows while the button panel stays fixed at 46 px, with 5 px above and 7 px
        // below.
        GroupLayout gl_pBackups = new GroupLayout(pBackups);
        gl_pBackups.setHorizontalGroup(
                gl_pBackups.createParallelGroup(Alignment.TRAILING)
                        .addGroup(gl_pBackups.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(gl_pBackups.createParallelGroup(Alignment.LEADING)
                                        .addComponent(panel_1, GroupLayout.DEFAULT_SIZE, 521, Short.MAX_VALUE)
                                        .addComponent(panel_3, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 521, Short.MAX_VALUE))
                                .addContainerGap())
        );
        gl_pBackups.setVerticalGroup(
                gl_pBackups.createParallelGroup(Alignment.LEADING)
                        .addGroup(gl_pBackups.createSequentialGroup()
                                .addGap(5)
                                .addComponent(panel_1, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(panel_3, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                .addGap(7))
        );


        JButton btnNewBackupSetting = new JButton("Add Backup", Images.add);
        btnNewBackupSetting.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passing null asks the dialog for a new backup setting; the model is refreshed
                // once initAndShow returns.
                DialogBackups frame = new DialogBackups();
                frame.initAndShow(null);
                backupsModel.RowsHasChanged();
            }
        });
        panel_3.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        panel_3.add(btnNewBackupSetting);


        panel_1.setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane_2 = new JScrollPane();
        scrollPane_2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        panel_1.add(scrollPane_2);

        tBackups.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                int row = table.rowAtPoint(me.getPoint());
                // Only double-clicks act. The column comes from the table selection, not the click
                // point, and column 0 (the start/stop button) is ignored so the button does not
                // also open an editor.
                if (me.getClickCount() == 2) {
                    int column = tBackups.getSelectedColumn();
                    if (column == 0)
                        return;
                    // The view row is used directly as an index into backupSettings, the list the
                    // model was built from.
                    BackupSetting bs = DomainRepository.instance.backupSettings.get(row);
                    // Columns 2 and 3 open the live log at the current mouse pointer position; any
                    // other column opens the editor for that setting.
                    if (column == 2 || column == 3) {
                        Log.write("Open live log " + bs);
                        FrameLiveLog frm = new FrameLiveLog();
                        int x = MouseInfo.getPointerInfo().getLocation().x;
                        int y = MouseInfo.getPointerInfo().getLocation().y;
                        frm.show(bs, x, y);
                    } else {
                        Log.write("Open editor " + bs);
                        DialogBackups frame = new DialogBackups();
                        frame.initAndShow(bs);
                        backupsModel.RowsHasChanged();
                    }
                }
            }
        });
        scrollPane_2.setViewportView(tBackups);

        pBackups.setLayout(gl_pBackups);


        JPanel pUsers = new JPanel();
        tabbedPane.addTab("Friends", null, pUsers, null);

        JPanel pUsersTable = new JPanel();

        JPanel pUserButtons = new JPanel();
        GroupLayout gl_pUsers = new GroupLayout(pUsers);
        gl_pUsers.setHorizontalGroup(
                gl_pUsers.createParallelGroup(Alignment.TRAILING)
                        .addGroup(Alignment.LEADING, gl_pUsers.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(gl_pUsers.createParallelGroup(Alignment.LEADING)
                                        .addComponent(pUserButtons, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 521, Short.MAX_VALUE)
                                        .addComponent(pUsersTable, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 521, Short.MAX_VALUE))
                                .addContainerGap())
        );
        gl_pUsers.setVerticalGroup(
                gl_pUsers.createParallelGroup(Alignment.LEADING)
                        .addGroup(gl_pUsers.createSequentialGroup()
                                .addGap(5)
                                .addComponent(pUsersTable, GroupLayout.DEFAULT_SIZE, 216, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(pUserButtons, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                                .addGap(7))
        );

        // A fresh User is handed to the dialog for adding, unlike the backup dialog, which
        // receives null.
        JButton btnNewUser = new JButton("Add Friend", Images.add);
        btnNewUser.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                DialogFriends frame = new DialogFriends();
                frame.initAndShow(new User());
                usersModel.RowsHasChanged();
            }
        });
        pUserButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        pUserButtons.add(btnNewUser);
        pUsersTable.setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        pUsersTable.add(scrollPane, BorderLayout.CENTER);

        tUsers.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent me) {
                JTable table = (JTable) me.getSource();
                int row = table.rowAtPoint(me.getPoint());
                // A double-click on any column edits the user at the clicked row, looked up by the
                // same index in the repository's users list.
                if (me.getClickCount() == 2) {
                    User user = DomainRepository.instance.users.get(row);
                    DialogFriends frame = new DialogFriends();
                    frame.initAndShow(user);
                    usersModel.RowsHasChanged();
                }
            }
        });
        scrollPane.setViewportView(tUsers);
        pUsers.setLayout(gl_pUsers);


        // These two tabs get indexes 2 and 3, which the change listener relies on to call init.
        tabbedPane.addTab("Restore Files", null, pRecoverFiles, null);

        tabbedPane.addTab("Settings", null, pSettings, null);

        textField = new JTextField();
        textField.setColumns(10);
    }
}
