/*
 * A window that asks a backup host for one backup's encrypted path history, decrypts it into
 * folder and file nodes, and shows them as a tree from which the user picks items to download.
 * initAndShow sends a RequestBackup over the host's connection and shows the window with the tree
 * hidden. readResponse later moves the reply onto the Swing thread, stores it in backupResponse
 * and calls readRequestPathHistory, which fills the version list on its first call and rebuilds
 * the tree on every call. Picking another version decrypts the same stored reply again for that
 * version's date. The Download button and the right-click history menu both queue hash and path
 * pairs into a FileDownloader shown by a DialogDownloader, and closing the window unregisters the
 * reader and drops the tree model and the reply.
 */
package calradex.gui;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import calradex.Common;
import calradex.Log;
import calradex.StringFunc;
import calradex.communication.Connection;
import calradex.communication.ConnectionManager;
import calradex.communication.IResponseReader;
import calradex.communication.packets.PacketError;
import calradex.communication.packets.RequestBackup;
import calradex.communication.packets.SocketPacket;
import calradex.cryptography.StringEncrypter;
import calradex.domain.BackupSetting;
import calradex.domain.FileTreeNode;
import calradex.gui.other.Images;
import calradex.gui.subelements.FileTreeNodeRender;
import calradex.gui.subelements.NewFrame;
import calradex.recover.FileDownloader;
import calradex.recover.PathsDecrypter;
import calradex.storage.TrackFile;
import calradex.storage.Version;

public class DialogFileViewer extends NewFrame implements IResponseReader {

	private JTree tree;
	private JPanel contentPane;
	private BackupSetting backupSetting;
	public int correlatonId;
	JComboBox<Version> cbbVersions;
	JButton btnDownload;
	/**
	 * Reply to the RequestBackup, null until readResponse stores it; the Download button, the
	 * history menu and readRequestPathHistory read its backupIdOnServer and encrypted response
	 * bytes from here.
	 */
	RequestBackup backupResponse;
	/**
	 * False until the first decrypt has filled the version combo. While it is false the combo's
	 * listener ignores selections, so the SELECTED event fired by adding the first item does not
	 * start a second decrypt. Once it is true, later decrypts skip refilling the combo.
	 */
	private boolean enableVersionChange;
	private Connection connection;
	/**
	 * Stored through setCorrelationId and handed back by getCorrelationId as part of the
	 * IResponseReader contract.
	 */
	int correlationId;
	private JLabel lblStatus;
	
	/**
	 * The request goes out before the window is shown, so any exception from connecting reaches
	 * the caller and no window appears. The tree stays hidden until readResponse has decrypted the
	 * reply.
	 */
	public void initAndShow(BackupSetting backupSetting) throws Exception {
		this.backupSetting = backupSetting;
		this.cbbVersions.setRenderer(new DefaultListCellRenderer() {

			@Override
			public Component getListCellRendererComponent(
					JList<?> list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The super call keeps the default selection colours and focus look; only Version
				// values get their text replaced, so any other value keeps the default text.
				super.getListCellRendererComponent(list, value, index,
						isSelected, cellHasFocus);

				if (value instanceof Version) {
					Version v = (Version) value;
					setText(v.describe());
				}

				return this;
			}
		});
		this.connectToBackup();
		lblStatus.setText("Connecting to backup ...");
		this.tree.setVisible(false);
		setIconImage(Images.logo);
		setResizable(true);		
		setSize(700, 400);
		showCentered();
	}

	/**
	 * The connection is kept in a field so beforeClosingWindows can unregister this reader from
	 * it. The reply to the request comes back later through readResponse.
	 */
	private void connectToBackup() throws Exception {
		this.connection = ConnectionManager.instance
				.getOnlineConnectionOrThrow(this.backupSetting.backupHost);

		RequestBackup request = new RequestBackup();
		request.backupGuid = this.backupSetting.guid;
		connection.sendExpectResponseNoQueueWait(this, request);
	}

	/**
	 * Every file's folderId must be the id of one of the given folders, because files are hung on
	 * the folder nodes that the folder loop records by id. The model is replaced as a whole, so
	 * choosing a version rebuilds the tree from scratch.
	 */
	public void setTreeData(ArrayList<FileTreeNode> folderNodes,
			ArrayList<FileTreeNode> fileNodes) {

		// In a path sort, a parent such as "/a" comes before "/a/b" and before anything under it.
		// The walk below depends on this, since it only ever attaches a folder to the current node
		// or to one of the nodes before it.
		Collections.sort(folderNodes, new Comparator<FileTreeNode>() {
			@Override
			public int compare(FileTreeNode fi1, FileTreeNode fi2) {
				if (Common.isWindows) {
					return fi1.getFullPath().compareToIgnoreCase(
							fi2.getFullPath());
				}

				return fi1.getFullPath().compareTo(fi2.getFullPath());
			}
		});

		// Sets root on the first folder and on each folder whose path does not contain the most
		// recently marked path. For example, "/a", "/a/b", "/c" marks "/a" and "/c".
		String last = null;
		for (FileTreeNode folder : folderNodes) {
			if (last == null) {
				last = folder.getFullPath();
				folder.root = folder.getFullPath();
			} else if (folder.getFullPath().indexOf(last) == -1) {
				last = folder.getFullPath();
				folder.root = folder.getFullPath();
			}
		}

		// The file order decides the order in which leaves are added under each folder node.
		Collections.sort(fileNodes, new Comparator<FileTreeNode>() {
			@Override
			public int compare(FileTreeNode fi1, FileTreeNode fi2) {
				if (Common.isWindows) {
					return fi1.getFullPath().compareToIgnoreCase(
							fi2.getFullPath());
				}

				return fi1.getFullPath().compareTo(fi2.getFullPath());
			}
		});

		// The tree root is a made-up node with id 1; it is hidden later by setRootVisible(false),
		// so top-level folders appear as the first level.
		FileTreeNode root = new FileTreeNode(1, null, "root");
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(root, true);

		// Works as a cursor that always points at the most recently added folder node.
		DefaultMutableTreeNode currentFolder = rootNode;

		// Maps each folder id to its tree node so files can be attached by folderId; the initial
		// capacity is 2000 with load factor 0.95.
		TIntObjectMap<DefaultMutableTreeNode> folderNodesById = new TIntObjectHashMap<DefaultMutableTreeNode>(
				2000, 0.95f);

		// For each folder the walk steps back from the cursor until it finds a parent. For
		// example, after "/a/b" is added, "/c" is tested against "/a/b", then "/a", then the root
		// level, and ends up under the root.
		for (FileTreeNode node : folderNodes) {
			while (true) {
				if (currentFolder.getLevel() < 0) {
					break;
				}

				FileTreeNode currentNodeValue = (FileTreeNode) currentFolder
						.getUserObject();

				// The hidden root is at level 0 and takes any folder no earlier node claimed, so
				// the walk always stops by the time it gets there.
				if (currentFolder.getLevel() == 0) {
					DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(
							node, true);
					currentFolder.add(folderNode);
					currentFolder = folderNode;
					folderNodesById.put(node.id, folderNode);
					break;
				}

				if (currentNodeValue.isSubFolder(node)) {
					// is subfolder
					DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode(
							node, true);
					currentFolder.add(folderNode);
					currentFolder = folderNode;
					folderNodesById.put(node.id, folderNode);
					break;
				}

				// getPreviousNode moves to the node before this one in preorder, which is either
				// the parent or the deepest last node of the previous sibling. That way every
				// earlier folder is tested on the way back to the root.
				currentFolder = currentFolder
						.getPreviousNode();
			}
		}

		for (FileTreeNode node : fileNodes) {
			// With allowsChildren false the node is a file leaf. Folder nodes keep allowsChildren
			// true, so they still show as folders when they are empty.
			DefaultMutableTreeNode leaf = new DefaultMutableTreeNode(node,
					false);
			folderNodesById.get(node.folderId).add(leaf);
		}

		this.tree.setRootVisible(false);
		// Passing true makes the model ask getAllowsChildren when deciding what is a leaf, rather
		// than checking for children.
		this.tree.setModel(new DefaultTreeModel(rootNode, true));
	}

	/**
	 * Create the frame.
	 */
	public DialogFileViewer(BackupSetting backupSetting) {
		super(false);
		
		setTitle("Choose files to recover");
		this.backupSetting = backupSetting;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// These starting bounds are overridden by initAndShow, which sets the size to 700 by 400.
		setBounds(100, 100, 438, 500);
		this.contentPane = new JPanel();
		this.contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));

		setContentPane(this.contentPane);
		this.tree = new JTree();
		this.tree.setCellRenderer(new FileTreeNodeRender());
		JScrollPane scrollPane = new JScrollPane(this.tree);

		JPanel pBottom = new JPanel();
		JPanel pTop = new JPanel();
		pTop.setLayout(new BorderLayout());
		pTop.add(scrollPane, BorderLayout.CENTER);

		// The top panel, holding the status label and the tree, stretches in both directions; the
		// bottom button row keeps a fixed height of 33 below it.
		GroupLayout gl_contentPane = new GroupLayout(this.contentPane);
		gl_contentPane.setHorizontalGroup(gl_contentPane
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						gl_contentPane.createSequentialGroup()
								.addComponent(pBottom, GroupLayout.DEFAULT_SIZE,
										420, Short.MAX_VALUE)
								.addContainerGap()).addComponent(pTop,
						GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE));
		gl_contentPane.setVerticalGroup(gl_contentPane.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				gl_contentPane
						.createSequentialGroup()
						.addComponent(pTop, GroupLayout.DEFAULT_SIZE, 424,
								Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(pBottom,
								GroupLayout.PREFERRED_SIZE, 33,
								GroupLayout.PREFERRED_SIZE)));
		
		// This placeholder text is replaced by initAndShow and again by readResponse.
		this.lblStatus = new JLabel("New label");
		pTop.add(this.lblStatus, BorderLayout.NORTH);
		this.contentPane.setLayout(gl_contentPane);

		this.cbbVersions = new JComboBox<>();
		// Only SELECTED events count, and only after the first load, so each user pick decrypts
		// the stored reply again for that version's date. Errors are shown in a message box and do
		// not close the window.
		this.cbbVersions.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					if (enableVersionChange) {
						try {
							Version version = (Version) e.getItem();
							readRequestPathHistory(version.date);
						} catch (Exception e1) {
							Common.infoBox(e1.getMessage(), "Error");
						}
					}
				}
			}
		});
		// The combo and the Download button stay disabled until readResponse has loaded the reply.
		this.cbbVersions.setEnabled(false);
		pBottom.add(this.cbbVersions);

		this.btnDownload = new JButton("Download");
		this.btnDownload.setEnabled(false);
		this.btnDownload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					if (backupResponse == null) {
						throw new Exception("Not connected to any backup");
					}

					int serverBackupId = backupResponse.backupIdOnServer;

					// Nothing is selected when this is null or empty, and then no downloader
					// dialog opens.
					TreePath paths[] = tree.getSelectionPaths();

					if (paths == null || paths.length == 0) {
						return;
					}

					DialogDownloader frm = new DialogDownloader();
					
					FileDownloader fileDownloader = new FileDownloader(
							backupSetting, frm, serverBackupId);

					for (TreePath path : paths) {
						DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) path
								.getLastPathComponent();

						FileTreeNode ftNode = (FileTreeNode) dmtn
								.getUserObject();

						if (ftNode.isFolder) {
							fileDownloader.foldersToMake.add(ftNode
									.getFullPath());

							// depthFirstEnumeration visits every node under the folder, the folder
							// itself included. Sub-folders are added as folders to create, and
							// files are added with their hashes.
							Enumeration<?> en = dmtn.depthFirstEnumeration();
							while (en.hasMoreElements()) {
								DefaultMutableTreeNode child = (DefaultMutableTreeNode) en
										.nextElement();
								ftNode = (FileTreeNode) child.getUserObject();

								if (ftNode.isFolder) {
									fileDownloader.foldersToMake.add(ftNode
											.getFullPath());
								} else {
									fileDownloader.add(ftNode.hashes,
											ftNode.getFullPath());
								}
							}
						} else {
							fileDownloader.add(ftNode.hashes,
									ftNode.getFullPath());
						}
					}					

					// The downloader dialog opens only after every selected path has been queued.
					frm.initAndShow(fileDownloader);

				} catch (Exception ex) {
					Common.infoBox(ex.toString(), "Error");
				}
			}
		});

		pBottom.add(this.btnDownload);
		this.contentPane.setLayout(gl_contentPane);
		
		this.tree.addMouseListener(new MouseAdapter() {
			// Right-clicking a file selects it and offers a history search. The search decrypts
			// every recorded state of that file, shows them grouped by folder, and can then
			// download each state as a separately numbered file.
			private void myPopupEvent(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				JTree tree = (JTree) e.getSource();
				TreePath path = tree.getPathForLocation(x, y);
				if (path == null) {
					return;
				}
				
				// The node under the pointer is selected so the popup clearly belongs to it, even
				// if something else was selected before.
				tree.setSelectionPath(path);
				
				DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) path
						.getLastPathComponent();

				final FileTreeNode ftn = (FileTreeNode) dmtn.getUserObject();
				// Folders get no menu, because the history search works on a single file's id.
				if (ftn.isFolder) {
					return;
				}

				JMenuItem menuItem = new JMenuItem("Search file changes for " + ftn.name);

				menuItem.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent evt) {
						try {
							boolean searchName = Common.confirm("Also search filename in other locations?");
							
							byte[] bytes = backupResponse.response;
							String pass = backupSetting.getCleanTextPassword();
							StringEncrypter decrypter = new StringEncrypter(pass, false);
							PathsDecrypter pd = new PathsDecrypter(123);
							// A null name limits the search to the file's id; a name also asks for
							// matches by that file name.
							String name = searchName ? ftn.name : null;
							ArrayList<TrackFile> files = pd.readAndDecrypt(bytes, pass, ftn.id, name);
							StringBuilder sb = new StringBuilder();
							String lastFolder = null;

							for (TrackFile tf : files) {
								String folder = decrypter.decryptFromBytes(tf.folderName);
								// A folder header is written only when the folder differs from the
								// one before it, so consecutive states in one folder sit under one
								// header. A size below zero is shown as "? KB".
								if (!folder.equals(lastFolder)) {
									sb.append("Folder: " + folder + "\n");
								}

								lastFolder = folder;
								String size = tf.size > -1 ? Common.bytesToString(tf.size) : "? KB";
								sb.append("  " + tf.lastModifiedToDateStr() + "\t" + size	+ "\n");
							}

							JTextArea jta = new JTextArea(sb.toString());
							// The fixed preferred size of 750 by 320 keeps the message dialog from
							// growing to fit a long history.
							JScrollPane jsp = new JScrollPane(jta) {

								@Override
								public Dimension getPreferredSize() {
									return new Dimension(750, 320);
								}
							};
							JOptionPane.showMessageDialog(null, jsp,	"History of " + ftn.name, JOptionPane.INFORMATION_MESSAGE);

							// Downloads go under a folder named "FileChanges" followed directly by
							// the current time in yyyy-MM-dd HHmmss format.
							String root = "FileChanges" + new SimpleDateFormat("yyyy-MM-dd HHmmss").format(Common.getNow());

							if (Common.confirm("Download?")) {
								boolean keepParentFolder = Common.confirm("Keep folder structure?");
								DialogDownloader frm = new DialogDownloader();
								int no = 0;
								FileDownloader fileDownloader = new FileDownloader(backupSetting, frm, backupResponse.backupIdOnServer);
								for (TrackFile tf : files) {
									no++;									
									String folder = keepParentFolder ? tf.folderNameStr : null;
									// The running number and the modification date keep states
									// with the same name apart; for example, the third entry
									// becomes "3_<date>_report.txt". When the structure is not
									// kept, null is passed as the folder.
									String fn = no + "_" + tf.lastModifiedToDateStr() + "_" + decrypter.decryptFromBytes(tf.name);	
									fn = StringFunc.pathCombine(root, folder, fn);
									fileDownloader.add(tf.hashIds, fn);
								}
								
								frm.initAndShow(fileDownloader);
							}
						} catch (Exception e1) {
							Common.infoBox(e1.getMessage(), "Error");
						}
					}
				});

				JPopupMenu popup = new JPopupMenu();
				popup.add(menuItem);
				popup.show(tree, x, y);
				
			}
			@Override
			public void mousePressed(MouseEvent e) {
				// Both press and release are checked because Swing reports the popup trigger on
				// press on some platforms and on release on others.
				if (e.isPopupTrigger()) 
					myPopupEvent(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger())
					myPopupEvent(e);
			}
		});
	}
	
	@Override
	public void beforeClosingWindows() {
		// The memory reading taken before cleanup is passed to tryGc after the tree and the reply
		// have been released.
		long before = Common.getUsedMemory();
		Log.write("Closing window");
		// connection is still null when connecting threw before the field was set.
		if (this.connection != null) {
			this.connection.unregisterReponseReader(this);
		}
		
		tree.setModel(null);
		this.backupResponse = null;
		Common.tryGc(before);
	}

	/**
	 * Decrypts the stored reply for the given date and rebuilds the tree. readResponse calls it
	 * with a null date for the first load, and the combo listener calls it with a version's date
	 * afterwards. It throws if no reply has been stored yet.
	 */
	public void readRequestPathHistory(Date date) throws Exception {
		Log.write("Decrypting date: " + date);
		PathsDecrypter pathsDecrypter = new PathsDecrypter(backupResponse.backupIdOnServer);
		pathsDecrypter.readAndDecrypt(backupResponse.response, backupSetting.getCleanTextPassword(), date);
		
		if (ctrldPressed) {			
			// When ctrldPressed is set, the raw reply bytes are written under the app data temp
			// folder. The file name joins the server backup id and the decrypter's hash code.
			String s = StringFunc.pathCombine(Common.appDataFolder, "temp", backupResponse.backupIdOnServer + "-" + pathsDecrypter.hashCode());
			try (FileOutputStream fos = new FileOutputStream(s);) {
				fos.write(backupResponse.response);
			}			
		}
		
		if (!this.enableVersionChange) {
			// Versions are added in the reverse of the decrypter's order, and this happens only on
			// the first call.
			ArrayList<Version> versions = new ArrayList<Version>(
					pathsDecrypter.versions);
			Collections.reverse(versions);
			
			for (Version version : versions) {
				this.cbbVersions.addItem(version);
			}
			
			this.enableVersionChange = true;
		}

		setTreeData(pathsDecrypter.folderNodes, pathsDecrypter.fileNodes);
	}


	@Override
	public void readResponse(final SocketPacket sp) {
		// The reply is handled through invokeLater, so the Swing components are only touched on
		// the event thread. A RequestBackup reply is stored, decrypted and then unlocks the
		// controls; a PacketError shows its text; any other packet is ignored.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if (sp instanceof RequestBackup) {
					try {						
						backupResponse = (RequestBackup) sp;
						// If decrypting throws, the controls below are never enabled and the tree
						// stays hidden.
						readRequestPathHistory(null);
						
						lblStatus.setText("Pick folders and files to download");
						tree.setVisible(true);
						cbbVersions.setEnabled(true);
						btnDownload.setEnabled(true);
					} catch (Exception ex) {
						Log.write("RequestBackup response parse error", ex);
						Common.infoBox(ex.getMessage(), "Error");
					}
				}

				if (sp instanceof PacketError) {
					PacketError error = (PacketError) sp;
					Common.infoBox(error.errorText, "Error");
				}
			}
		});
	}

	@Override
	public int getCorrelationId() {
		return this.correlationId;
	}

	@Override
	public void setCorrelationId(int correlationId) {
		this.correlationId = correlationId;
	}
}
