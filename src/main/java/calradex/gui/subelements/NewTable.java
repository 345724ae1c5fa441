/*
 * Table preset with 30-pixel rows, no grid lines, 2-pixel gaps between cells and row selection
 * turned off.
 */
package calradex.gui.subelements;

import java.awt.Dimension;

import javax.swing.JTable;

@SuppressWarnings("serial")
public class NewTable extends JTable {
	public NewTable() {
		setRowHeight(30);
		setShowGrid(false);

		setIntercellSpacing(new Dimension(2, 2));
		setRowSelectionAllowed(false);
	}
}
