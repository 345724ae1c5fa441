/*
 * Lets the default renderer set the text and colors first. For FileTreeNode values it then picks
 * the folder or file icon from the node's own isFolder flag rather than the tree's leaf flag, and
 * shows a file's full path as the tooltip.
 */
package calradex.gui.subelements;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import calradex.domain.FileTreeNode;

/*
 * Renders the folders and files of a backup in DialogFileViewer's tree.
 */
@SuppressWarnings("serial")
public class FileTreeNodeRender extends DefaultTreeCellRenderer {

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

		Object userObject = value instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) value).getUserObject() : null;
		if (userObject instanceof FileTreeNode) {
			FileTreeNode node = (FileTreeNode) userObject;
			setIcon(node.isFolder ? (expanded ? getOpenIcon() : getClosedIcon()) : getLeafIcon());
			// The one renderer is reused for every row, so null clears a tooltip left over from a
			// file's row.
			setToolTipText(node.isFolder ? null : node.getFullPath());
		}
		return this;
	}
}
