/*
 * Wraps a single shared java.util.logging logger that writes INFO lines and WARNING lines with
 * stack traces, to the console from class load on and to rotating files once EnableFileLogging is
 * called. newTime and writeTiming chain timestamps to log elapsed times.
 */
package calradex;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import calradex.logging.LogFormatter;

public class Log {

	public static Logger logger = Logger.getLogger("thelog");

	public static int FILE_SIZE = 5 * 1024 * 1024;

	static {
		// Parent handlers are off, so messages go only to the handlers added here and are not
		// printed a second time.
		logger.setUseParentHandlers(false);

		ConsoleHandler handler = new ConsoleHandler();
		handler.setFormatter(new LogFormatter());
		logger.addHandler(handler);
	}

	public static void EnableFileLogging() throws SecurityException, IOException {
		logger = Logger.getLogger("thelog");

		String path = StringFunc.pathCombine(Common.logsFolder, "log.txt");

		// Rotates over 5 files of at most 5 * 1024 * 1024 = 5,242,880 bytes each, appending to any
		// existing ones.
		FileHandler handler = new FileHandler(path, FILE_SIZE, 5, true);
		handler.setFormatter(new LogFormatter());
		logger.addHandler(handler);
		logger.setUseParentHandlers(false);
	}

	public static long newTime(String message) {
		if (message != null) {
			write(message);
		}

		return System.currentTimeMillis();
	}

	public static long writeTiming(String message, long startTime) {
		// Example: a startTime of 1000 and a current time of 1250 log "message in 250 ms"; the
		// returned time starts the next interval.
		message = message + " in " + (System.currentTimeMillis() - startTime) + " ms";
		write(message);
		return System.currentTimeMillis();
	}

	public static void write(String message) {
		logger.info(message);
	}

	public static void write(Throwable ex) {
		write("", ex);
	}

	public static void write(String message, Throwable ex) {
		logger.log(Level.WARNING, message, ex);
	}
}
