/*
 * A Swing settings form that loads the shared Settings object from DomainRepository into its
 * fields and writes edited values back when Save is pressed. The constructor works out where the
 * OS startup shortcut lives, builds the components and their GroupLayout, and wires the listeners,
 * but it does not fill the fields; init() does that, and it runs again on Reset and after every
 * successful Save. Save applies the startup link, stages any backup-location change, validates the
 * port and decides whether a restart notice is needed. It then copies the remaining values,
 * flushes the settings and reapplies NoSleep. The install button downloads a new version on a
 * separate thread.
 */
package calradex.gui.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import mslinks.ShellLink;

import calradex.Common;
import calradex.Log;
import calradex.NoSleep;
import calradex.VersionManager;
import calradex.communication.Server;
import calradex.domain.Settings;
import calradex.gui.other.JTextPaneHttpLink;
import calradex.gui.subelements.JTextFieldBytes;
import calradex.storage.DomainRepository;

/**
 * Component fields are shared between the constructor's layout code, the anonymous listeners and
 * init(), so each field object must stay the same instance for the panel's lifetime.
 */
public class PanelSettings extends JPanel {
  /**
   * Base text for chkRunServer; init() appends the current server status in parentheses, so the
   * checkbox label is rebuilt on every init().
   */
  private final String                serverStartServerLabel = "Start server";
  private final JLabel                lblBackupLocation      = new JLabel("Backup data location");
  private final JTextField            txtBackupLocation      = new JTextField();
  private final JLabel                lblMaxDiskRead         = new JLabel("Max disk read/s");
  /**
   * Values in the JTextFieldBytes fields are read back with getBytes() and narrowed to int when
   * saved.
   */
  private final JTextFieldBytes       txtMaxMbPerSec         = new JTextFieldBytes(1024 * 1024, Integer.MAX_VALUE);
  private final JButton               btnSave                = new JButton("Save");
  private final JTextField            txtPort                = new JTextField();
  private final JLabel                lblPort                = new JLabel("Port");
  private final JCheckBox             chkRunServer           = new JCheckBox("Start server");
  private final JLabel                lblAppendToThreshold   = new JLabel("Append to threshold ");
  private final JTextFieldBytes       txtAppendToThreshold   = new JTextFieldBytes(1024 * 1024, Integer.MAX_VALUE);
  private final JButton               btnReset               = new JButton("Reset");
  private final JButton               btnInstall             = new JButton("Install new version");
  private final JCheckBox             chkNoSleep             = new JCheckBox("Prevent system sleep");
  private final JCheckBox             chkStartup             = new JCheckBox("Start CalraDex on startup");
  /**
   * Set once in the constructor and read by toggleStartup on every Save.
   */
  File                                startupFolder;
  File                                startupLinkFullPath;
  private final JLabel                lblDoNotChange         = new JLabel("do not change this");
  private JComboBox                   cbbFormats;
  private String[]                    formats                = { "1.234,45", "1,234.45" };
  private final JLabel                lblReleaseInfo         = new JLabel("Release info");
  private final JTextPaneHttpLink     htmlReleaseInfo        = new JTextPaneHttpLink("New label");
  private final JLabel                lblMaxUpload           = new JLabel("Max upload/s");
  private final JTextFieldBytes       txtMaxDownload         = new JTextFieldBytes(1024 * 1024, Integer.MAX_VALUE);
  private final JTextFieldBytes       txtMaxUpload           = new JTextFieldBytes(1024 * 1024, Integer.MAX_VALUE);
  private final JLabel                lblDynamicAddress      = new JLabel("Dynamic DNS");
  private final JCheckBox             chkEnableDynDns        = new JCheckBox("Enable");
  private final JCheckBox             chkPreferIpv6          = new JCheckBox("Prefer IPv6");
  private final JTextField            txtDynDns              = new JTextField();

  public PanelSettings() {
    startupFolder = resolveStartupFolder();
    // The link name embeds Common.appFolder.hashCode(), tying each link to one application folder
    // value.
    startupLinkFullPath = new File(startupFolder, "CalraDex" + Common.appFolder.hashCode() + ".lnk");
    // Runs before the existence check below, so a link with the older name never counts as an
    // enabled startup entry.
    deleteIfOldWrongNamedStatup();
    chkStartup.setEnabled(startupFolder.exists());
    // The checkbox mirrors whether the link exists now, so a Save without touching it recreates or
    // keeps that same state.
    chkStartup.setSelected(startupLinkFullPath.exists());
    txtAppendToThreshold.setColumns(10);
    txtPort.setColumns(10);
    txtMaxMbPerSec.setColumns(10);
    txtMaxUpload.setColumns(10);
    txtMaxDownload.setColumns(10);
    txtBackupLocation.setColumns(10);
    txtDynDns.setColumns(10);
    JLabel lblNumbersFormat = new JLabel("Numbers format");
    List<Locale> locales = Arrays.asList(Locale.getAvailableLocales());
    Collections.sort(locales, new Comparator<Locale>() {
      @Override
      public int compare(Locale o1, Locale o2) {
        return o1.toLanguageTag().compareTo(o2.toLanguageTag());
      }
    });
    cbbFormats = new JComboBox();
    // The combo starts on the first format until init() selects the stored decimalFormat.
    cbbFormats.setModel(new DefaultComboBoxModel<String>(formats));
    cbbFormats.setSelectedIndex(0);
    // Holds the Save, Reset and Install buttons in one horizontal row; see the BoxLayout set
    // further down.
    JPanel panel = new JPanel();
    JLabel lblMaxDownload = new JLabel("Max download/s");
    GroupLayout groupLayout = new GroupLayout(this);
    // Horizontal layout: a column of labels, an 18px gap, then the matching fields, with paired
    // fields such as max upload and the append threshold placed to the right on the same rows.
    groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(lblReleaseInfo).addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false).addComponent(lblBackupLocation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(lblMaxDiskRead).addComponent(lblPort, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE).addComponent(lblMaxDownload, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)).addComponent(lblNumbersFormat).addComponent(lblDynamicAddress, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)).addGap(18).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(txtBackupLocation, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 637, Short.MAX_VALUE).addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false).addComponent(txtMaxDownload, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE).addComponent(txtMaxMbPerSec, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false).addGroup(groupLayout.createSequentialGroup().addComponent(lblMaxUpload, GroupLayout.PREFERRED_SIZE, 99, GroupLayout.PREFERRED_SIZE).addGap(18).addComponent(txtMaxUpload, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGroup(groupLayout.createSequentialGroup().addComponent(lblAppendToThreshold, GroupLayout.PREFERRED_SIZE, 108, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED, 10, Short.MAX_VALUE).addComponent(txtAppendToThreshold, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(lblDoNotChange))).addGap(117))).addGap(10)).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addComponent(chkNoSleep, GroupLayout.PREFERRED_SIZE, 144, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(chkStartup)).addGroup(groupLayout.createSequentialGroup().addComponent(txtDynDns, GroupLayout.PREFERRED_SIZE, 174, GroupLayout.PREFERRED_SIZE).addGap(18).addComponent(chkEnableDynDns, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE).addPreferredGap(ComponentPlacement.RELATED).addComponent(chkPreferIpv6, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)).addGroup(groupLayout.createSequentialGroup().addGap(4).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(htmlReleaseInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(cbbFormats, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addComponent(panel, GroupLayout.PREFERRED_SIZE, 276, GroupLayout.PREFERRED_SIZE)).addGroup(groupLayout.createSequentialGroup().addComponent(txtPort, GroupLayout.PREFERRED_SIZE, 106, GroupLayout.PREFERRED_SIZE).addGap(18).addComponent(chkRunServer, GroupLayout.DEFAULT_SIZE, 275, Short.MAX_VALUE)))))));
    // Vertical layout: one baseline-aligned row per setting group, from backup location down to
    // the button panel, with a 41px gap at the bottom.
    groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblBackupLocation).addComponent(txtBackupLocation, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblMaxDiskRead).addComponent(txtMaxMbPerSec, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblAppendToThreshold).addComponent(lblDoNotChange).addComponent(txtAppendToThreshold, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(txtMaxDownload, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblMaxDownload).addComponent(lblMaxUpload).addComponent(txtMaxUpload, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(11).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblPort).addComponent(txtPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(chkRunServer)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(chkNoSleep).addComponent(chkStartup)).addGap(8).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblDynamicAddress).addComponent(txtDynDns, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(chkEnableDynDns).addComponent(chkPreferIpv6)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(cbbFormats, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(lblNumbersFormat)).addPreferredGap(ComponentPlacement.UNRELATED).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(lblReleaseInfo).addComponent(htmlReleaseInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(41)));
    // Also fires when init() calls setSelected with a changed state; any name generated here is
    // then overwritten by init() setting the text from settings.dynDns.
    chkEnableDynDns.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        txtDynDns.setEnabled(chkEnableDynDns.isSelected());
        if (txtDynDns.getText().length() < 1) {
          // An empty host name is replaced with "dyn-" plus 16 random characters so enabling
          // always leaves a name to save.
          txtDynDns.setText("dyn-" + Common.RndStr(16));
        }
      }
    });
    lblDynamicAddress.setToolTipText("If you have a dynamic IP address enable this. Friends connecting to you should use this host name instead");
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.add(btnSave);
    panel.add(btnReset);
    btnInstall.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent arg0) {
        // The button is disabled before the download starts and is re-enabled only if the download
        // throws.
        btnInstall.setEnabled(false);
        // The download runs on its own thread so the event thread is not blocked while it lasts.
        Thread t1 = new Thread(new Runnable() {
          public void run() {
            try {
              VersionManager.downloadNewVersion();
            } catch (Exception e) {
              btnInstall.setEnabled(true);
              Common.infoBox("Download error", "Info");
            }
          }
        });
        t1.start();
      }
    });
    panel.add(btnInstall);
    btnReset.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Reset discards unsaved edits by reloading every field from the in-memory Settings.
        init();
      }
    });
    btnSave.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          // Settings is changed in place; the later steps mutate this same object before it is
          // flushed.
          Settings settings = DomainRepository.instance.settings;
          String existingPath = settings.backupDataLocation;
          String newPath = txtBackupLocation.getText();
          // The startup link is applied before any validation, so it takes effect even if a later
          // step throws.
          toggleStartup(chkStartup.isSelected());
          // Three cases: a path different from both the current and the pending location triggers
          // the confirm-and-stage dialog; a path equal to the current one clears any pending
          // change; a path equal only to the pending one does nothing. Example: current "D:\a",
          // pending "E:\b", field "E:\b" shows no second dialog.
          if (!existingPath.equals(newPath) && !newPath.equals(settings.newBackupDataLocation)) {
            changeBackupDataLocation(settings, newPath);
          } else if (existingPath.equals(newPath)) {
            settings.newBackupDataLocation = null;
          }
          txtBackupLocation.setToolTipText(Common.relativeToAppFolder(txtBackupLocation.getText()));
          // The exception ends the Save with the message box below; by then the startup link and
          // any staged backup location have already been applied to settings.
          if (!Common.validatePort(txtPort.getText())) {
            txtPort.requestFocus();
            throw new Exception("Port must be an integer between 1025 and 65535");
          }
          // The threshold is compared here, before it is assigned further down; assigning first
          // would hide the change and skip the restart notice.
          boolean needsRestart = settings.setServer(chkRunServer.isSelected(), Integer.parseInt(txtPort.getText())) || settings.calviToAppendThreshold != (int) txtAppendToThreshold.getBytes();
          // setDynDns is placed before "|| needsRestart" so it is always called; with the operands
          // swapped, short-circuiting would skip saving the DNS values whenever a restart was
          // already needed.
          needsRestart = settings.setDynDns(txtDynDns.getText(), chkEnableDynDns.isSelected(), chkPreferIpv6.isSelected(), "") || needsRestart;
          // The byte fields' values are narrowed to int for Settings.
          settings.throttleHashing = (int) txtMaxMbPerSec.getBytes();
          settings.throttleDownload = (int) txtMaxDownload.getBytes();
          settings.throttleUpload = (int) txtMaxUpload.getBytes();
          settings.calviToAppendThreshold = (int) txtAppendToThreshold.getBytes();
          settings.noSleep = chkNoSleep.isSelected();
          settings.decimalFormat = (String) cbbFormats.getSelectedItem();
          if (needsRestart) { Common.infoBox("You need to restart your program for the changes to take affect", "Info"); }
          // Environment is updated and settings flushed before init() reloads the fields, so the
          // form shows what was stored.
          settings.updateEnvFromSettings();
          DomainRepository.instance.flushSettings();
          init();
          // Applies the new noSleep flag immediately.
          NoSleep.startOrStop(settings);
        } catch (Exception ex) {
          Common.infoBox(ex.getMessage(), "Save Error");
        }
      }

      // Confirms with the user, copies both paths to the clipboard, creates the target folder and
      // probes that it is writable; only after all of that succeeds is the path stored as
      // newBackupDataLocation, and any earlier failure aborts the whole Save.
      private void changeBackupDataLocation(Settings settings, String path) throws IOException, Exception {
        if (!Common.confirm("Warning: You are about to change backup data location!\nYou should manually move all files in existing location to the new location.\nAfter confirming this dialog you should:\n\n\t1. Exit this program\n\t2. Move the files\n\t3. Start the program again\n\nExisting path and new path will be copied to your clipboard.\nShould we continue?")) { throw new Exception("Aborting, nothing was saved"); }
        Common.toClipboard("Existing: " + settings.backupDataLocation + "\nNew: " + path);
        File file = new File(path);
        file.mkdirs();
        file = new File(path, "dummy.txt");
        // Deleting first means createNewFile returning false signals the file could not be
        // created, not merely that it already existed; the probe file is left in place.
        file.delete();
        if (!file.createNewFile()) { throw new Exception("Cannot access " + path); }
        settings.newBackupDataLocation = path;
      }
    });
    setLayout(groupLayout);
  }

  /**
   * On Windows uses the APPDATA startup folder unless APPDATA is missing or three characters or
   * fewer; otherwise, including on non-Windows systems, it returns a C:/Users/<user.name> path,
   * and the constructor disables the startup checkbox whenever the returned folder does not exist.
   */
  private File resolveStartupFolder() {
    String appdataPath = Common.isWindows ? System.getenv("APPDATA") : null;
    if (appdataPath == null || appdataPath.length() <= 3) {
      // Fallback when APPDATA is not available
      return new File("C:/Users/" + System.getProperty("user.name") + "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup");
    }
    return new File(appdataPath + "\\Microsoft\\Windows\\Start Menu\\Programs\\Startup");
  }

  /**
   * Removes a link with an older name prefix from the fixed per-user startup folder; File.delete
   * simply returns false when the file is absent, and any exception is ignored.
   */
  private void deleteIfOldWrongNamedStatup() {
    try {
      File startupFolder = new File("C:/Users/" + System.getProperty("user.name") + "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/Startup");
      File startupLinkFullPathOld = new File(startupFolder, "MutalBackup" + Common.appFolder.hashCode() + ".lnk");
      startupLinkFullPathOld.delete();
    } catch (Exception ex) {}
  }

  /**
   * Unchecked deletes the link if present; checked creates a link to CalraDex.jar in
   * Common.appFolder with the --osstart argument and saves it to the link path on every Save.
   * Errors are shown in a box and not rethrown, so Save continues.
   */
  private void toggleStartup(boolean enable) {
    try {
      if (!enable) {
        if (startupLinkFullPath.exists()) {
          Log.write("Deleting startup link");
          startupLinkFullPath.delete();
        }
      } else {
        Log.write("Creating startup link: " + startupLinkFullPath.getAbsolutePath());
        String jarPath = Common.appFolder + "\\CalraDex.jar";
        ShellLink sl = ShellLink.createLink(jarPath).setCMDArgs("--osstart");
        sl.saveTo(startupLinkFullPath.getAbsolutePath());
      }
    } catch (Exception e) {
      Common.infoBox(e.getMessage(), "Error");
    }
  }

  /**
   * Produces "<html>Released: R. Version: V.  <a ...>See changelog</a></html>", inserting ". New
   * version released. " and an upgrade link before the closing tag only when
   * Common.newVersionReady is not null.
   */
  public String buildHtml() {
    String changelogLink = " <a href='" + Common.getWebSiteRes("#changelog") + "'>See changelog</a>";
    String upgradeLink = " <a href='" + Common.website + "'>Upgrade to " + Common.newVersionReady + "</a>";
    String s = "<html>Released: " + Common.releaseDate + ". Version: " + Common.version + ". " + changelogLink;
    if (Common.newVersionReady != null) { s += ". New version released. " + upgradeLink; }
    s += "</html>";
    return s;
  }

  public void init() {
    htmlReleaseInfo.setText(buildHtml());
    // The install button is shown only on Windows, and only when a newer version is known or the
    // --test flag is set.
    btnInstall.setVisible(Common.isWindows && (Common.newVersionReady != null || Common.isFlagSet("--test")));
    Settings st = DomainRepository.instance.settings;
    chkRunServer.setText(serverStartServerLabel + " (" + Server.getStatus() + ")");
    // A staged backup location replaces the current one in the field, so the form shows the
    // location that is already pending.
    txtBackupLocation.setText(st.backupDataLocation);
    if (st.newBackupDataLocation != null) {
      txtBackupLocation.setText(st.newBackupDataLocation);
    }
    txtMaxMbPerSec.setBytes(st.throttleHashing);
    txtMaxUpload.setBytes(st.throttleUpload);
    txtMaxDownload.setBytes(st.throttleDownload);
    // The port is shown as text and parsed back with Integer.parseInt on Save.
    txtPort.setText("" + st.serverPort);
    txtAppendToThreshold.setBytes(st.calviToAppendThreshold);
    chkRunServer.setSelected(st.runAsServer);
    chkNoSleep.setSelected(st.noSleep);
    cbbFormats.setSelectedItem(st.decimalFormat);
    chkEnableDynDns.setSelected(st.enableDynDns);
    chkPreferIpv6.setSelected(st.preferIPv6);
    txtDynDns.setText(st.dynDns);
    // The tooltip is computed after the staged-location override, so it matches the text actually
    // shown.
    txtBackupLocation.setToolTipText(Common.relativeToAppFolder(txtBackupLocation.getText()));
  }
}
