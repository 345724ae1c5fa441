/*
 * Text field that holds a byte count shown in formatted form; each set, and each loss of focus,
 * keeps a new value only if it parses to at least zero and below the maximum, and otherwise
 * restores the last accepted value.
 */
package calradex.gui.subelements;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

import calradex.Common;

public class JTextFieldBytes extends JTextField {

	private long lastBytes;
	private long maxBytes;

	public JTextFieldBytes(long bytes, long max) {
		lastBytes = bytes;
		maxBytes = max;

		setBytes(bytes);

		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				setBytes(getBytes());
			}
		});
	}

	public void setBytes(long bytes) {
		// The upper bound is exclusive, so a value equal to maxBytes also restores the previous
		// text.
		if (bytes >= 0 && bytes < maxBytes) {
			lastBytes = bytes;
			super.setText(Common.bytesToString(bytes, true));
		} else
			super.setText(Common.bytesToString(lastBytes, true));
	}

	@Override
	public void setText(String text) {
		setBytes(Common.bytesFromStringMinusOneIfUnParsable(text));
	}

	public long getBytes() {
		long r = Common.bytesFromStringMinusOneIfUnParsable(getText());
		if (r < 0)
			r = lastBytes;
		return r;
	}

}
