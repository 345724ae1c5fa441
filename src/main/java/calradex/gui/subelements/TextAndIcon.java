/*
 * Holds a cell's label, icon and restore-only flag, which the cell renderer in this package reads
 * directly.
 */
package calradex.gui.subelements;

import javax.swing.Icon;

public class TextAndIcon {
	public TextAndIcon(String text, Icon icon, boolean isOnlyForRestore) {
		this.text = text;
		this.icon = icon;
		this.isOnlyForRestore = isOnlyForRestore;
		
	}
	String text;
	Icon icon;
	boolean isOnlyForRestore;
}
