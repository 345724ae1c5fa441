/*
 * Makes one table column show a button in every row and act on clicks. It installs itself as both
 * renderer and editor of that column: one button paints every cell and a second button serves as
 * the live editor. When the edit button is pressed, actionPerformed works out the model row, ends
 * the edit and calls the given action with that row index as the command string.
 */
package calradex.gui.subelements;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/*
 * A button in each row of a table column; its text is the cell value.
 * A click calls the action with the model row as action command.
 */
@SuppressWarnings("serial")
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {
	private JTable table;
	private Action action;
	private JButton renderButton = new JButton();
	private JButton editButton = new JButton();
	private Object editorValue;

	public ButtonColumn(JTable table, Action action, int column) {
		this.table = table;
		this.action = action;
		editButton.setFocusPainted(false);
		editButton.addActionListener(this);

		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		tableColumn.setCellRenderer(this);
		tableColumn.setCellEditor(this);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		renderButton.setText(value == null ? "" : value.toString());
		return renderButton;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The value is kept so that getCellEditorValue returns it unchanged and the click does not
		// alter the cell's content.
		editorValue = value;
		editButton.setText(value == null ? "" : value.toString());
		return editButton;
	}

	@Override
	public Object getCellEditorValue() {
		return editorValue;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The row is read before fireEditingStopped because ending the edit resets the table's
		// editing row to -1; converting it to the model index keeps it correct when the table is
		// sorted or filtered.
		int modelRow = table.convertRowIndexToModel(table.getEditingRow());
		fireEditingStopped();
		action.actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "" + modelRow));
	}
}
