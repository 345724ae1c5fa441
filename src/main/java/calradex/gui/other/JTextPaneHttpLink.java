/*
 * A read-only, transparent text pane that renders the given html and opens a clicked link in the
 * desktop browser, logging instead of throwing when that fails.
 */
package calradex.gui.other;

import java.awt.Desktop;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import calradex.Log;

/*
 * A text pane showing html; its links open in the browser.
 */
public class JTextPaneHttpLink extends JTextPane {

	public JTextPaneHttpLink(String text) {
		setContentType("text/html");
		setEditable(false);
		setOpaque(false);
		setText(text);
		addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// Hover enter and exit events are ignored; only an activated link is opened.
				if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
					return;
				try {
					Desktop.getDesktop().browse(e.getURL().toURI());
				} catch (Exception ex) {
					Log.write("Cannot open " + e.getURL(), ex);
				}
			}
		});
	}
}
