/*
 * Formats each log record as a line of timestamp, thread name, level and message, followed by the
 * stack trace when one is attached; the level is left out for INFO.
 */
package calradex.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * format is synchronized because the shared SimpleDateFormat is not thread-safe.
	 */
	@Override
	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(dateFormat.format(new Date(record.getMillis())));
		sb.append(" [" + Thread.currentThread().getName() + "] ");
		if (record.getLevel() != Level.INFO)
			sb.append(record.getLevel() + " ");
		sb.append(formatMessage(record));
		sb.append(System.lineSeparator());

		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
