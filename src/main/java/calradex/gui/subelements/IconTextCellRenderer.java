/*
 * Renders table cells holding a TextAndIcon as that icon and text, with a tooltip naming the
 * icon's status and a pink background for restore-only entries; other values keep the default
 * rendering.
 */
package calradex.gui.subelements;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import calradex.gui.other.Images;

public class IconTextCellRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if (value instanceof TextAndIcon) {
			TextAndIcon tai = (TextAndIcon) value;
			String s = "";
			// Icons are compared by reference, so any other icon leaves the tooltip empty.
			if (tai.icon == Images.offline)
				s = "Offline";
			else if (tai.icon == Images.online)
				s = "Online";
			else if (tai.icon == Images.error)
				s = "Wrong access key";
			if (tai.isOnlyForRestore)
				c.setBackground(new Color(255, 200, 200));
			else
				c.setBackground(table.getBackground());

			setToolTipText("<html>" + s + "</html>");
			setIcon(tai.icon);
			setText(tai.text);
		}

		return this;
	}
}
