/*
 * Edits the schedule, strategy, path filter and two flags of one backup setting. init copies a
 * BackupSetting, or fresh defaults for null, into the controls, and updateDomain copies the
 * controls back into whatever setting it is given. A caller therefore fills the panel with init
 * and reads it with updateDomain once the user confirms. The panel keeps no reference to the
 * setting between the two calls.
 */
package calradex.gui.panels;

import java.awt.Component;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import calradex.domain.BackupSchedule;
import calradex.domain.BackupSetting;
import calradex.domain.BackupStrategy;

public class PanelBackupAdvanced extends JPanel {
	private final JLabel lblSchedule = new JLabel("Schedule");
	private final JLabel lblStrategy = new JLabel("Strategy");
	private final JLabel lblFilter = new JLabel("Filter");
	private final JLabel lblFilterHelp = new JLabel("+ include, - exclude, * any text, ; between. E.g. -*.tmp;-*cache*");
	/**
	 * These controls are package-private, so other classes in the panels package reach them
	 * directly.
	 */
	JComboBox<BackupSchedule> cbbSchedule = new JComboBox<BackupSchedule>();
	JComboBox<BackupStrategy> cbbStrategy = new JComboBox<BackupStrategy>();
	JTextField txtFilter = new JTextField();
	JCheckBox chkExcludeHiddenFiles = new JCheckBox("Exclude hidden files and folders");
	JCheckBox chkOnlyRestore = new JCheckBox("Only for restoring (never backs up)");

	public PanelBackupAdvanced() {
		txtFilter.setColumns(10);
		// The boxes list every constant of the enums in declaration order, so a new constant
		// appears here without any change to this panel.
		cbbSchedule.setModel(new DefaultComboBoxModel<BackupSchedule>(BackupSchedule.values()));
		cbbStrategy.setModel(new DefaultComboBoxModel<BackupStrategy>(BackupStrategy.values()));
		// show the strategy's description
		cbbStrategy.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				// The superclass call sets the colors, border and a default text taken from
				// toString; only the text is then replaced, and a value that is not a
				// BackupStrategy keeps that default text.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof BackupStrategy) {
					setText(((BackupStrategy) value).description);
				}
				return this;
			}
		});
		// The label, the field and the help line share one tooltip text, so hovering over any of
		// them shows the full filter rules.
		String filterTip = "<html>Filters on the full path of files and folders, not case sensitive.<br>"
				+ "Entries separated by ; each start with + (include) or - (exclude), * matches any text.<br>"
				+ "Excludes win. With any + entry only the files matching one are backed up.<br>"
				+ "Without * at the start an entry must match from the start of the path.<br>"
				+ "Example: -*.tmp;-*cache* or +*.jpg;+*.png</html>";
		lblFilter.setToolTipText(filterTip);
		txtFilter.setToolTipText(filterTip);
		lblFilterHelp.setToolTipText(filterTip);
		chkOnlyRestore.setToolTipText("The backup is kept to restore files from, it is not started");

		// Horizontally, the labels form one column and the inputs a second; only the filter field
		// stretches with the panel, while the schedule box stays fixed at 160 pixels.
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(lblSchedule)
						.addComponent(lblStrategy)
						.addComponent(lblFilter))
					.addGap(18)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(cbbSchedule, GroupLayout.PREFERRED_SIZE, 160, GroupLayout.PREFERRED_SIZE)
						.addComponent(cbbStrategy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(txtFilter, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
						.addComponent(lblFilterHelp)
						.addComponent(chkExcludeHiddenFiles)
						.addComponent(chkOnlyRestore))
					.addContainerGap())
		);
		// Vertically, each label shares a baseline row with its input; the help line and the check
		// boxes follow in sequence, and the trailing gap takes any extra height.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblSchedule)
						.addComponent(cbbSchedule, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblStrategy)
						.addComponent(cbbStrategy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFilter)
						.addComponent(txtFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblFilterHelp)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(chkExcludeHiddenFiles)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chkOnlyRestore)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		setLayout(groupLayout);
	}

	public void init(BackupSetting bs) {
		// a new backup starts at the defaults of BackupSetting.BuildNew
		if (bs == null)
			bs = BackupSetting.BuildNew();

		cbbSchedule.setSelectedItem(bs.schedule);
		cbbStrategy.setSelectedItem(bs.strategy);
		txtFilter.setText(bs.filterFile);
		chkExcludeHiddenFiles.setSelected(bs.excludeHiddenFiles);
		chkOnlyRestore.setSelected(bs.onlyRestore);
	}

	/**
	 * Always true; there are no checks on the choices, the filter text or the flags.
	 */
	public boolean validateInput() {
		return true;
	}

	public void updateDomain(boolean isInsert, BackupSetting bs) {
		// The casts hold because each model holds only constants of its own enum; with nothing
		// selected, the field becomes null.
		bs.schedule = (BackupSchedule) cbbSchedule.getSelectedItem();
		bs.strategy = (BackupStrategy) cbbStrategy.getSelectedItem();
		// The filter is stored exactly as typed, without trimming and without checking its syntax.
		bs.filterFile = txtFilter.getText();
		bs.excludeHiddenFiles = chkExcludeHiddenFiles.isSelected();
		bs.onlyRestore = chkOnlyRestore.isSelected();
	}
}
