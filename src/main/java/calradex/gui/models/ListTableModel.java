package calradex.gui.models;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/*
 * A table of a list of entities. The rows are repainted every second, so their state shows as it changes.
 */
@SuppressWarnings("serial")
abstract class ListTableModel<T> extends AbstractTableModel {
	private String[] columns;
	protected List<T> rows;

	ListTableModel(List<T> rows, String... columns) {
		this.rows = rows;
		this.columns = columns;
		new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (getRowCount() > 0)
					fireTableRowsUpdated(0, getRowCount() - 1);
			}
		}).start();
	}

	public void RowsHasChanged() {
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column];
	}
}
