/*
 * Guards against a second running copy by taking an exclusive file lock on lock.txt in the logs
 * folder; gotLock tells the caller whether the lock was won. The instance that wins empties the
 * file and logs timestamped lines to it.
 */
package calradex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SingleAppLock {
	/**
	 * Stays null when the lock is not taken, so log is only usable by the instance that holds the
	 * lock.
	 */
	private OutputStreamWriter os;
	private Timer timer = new Timer(true);
	private StringBuilder sb = new StringBuilder();
	/**
	 * Kept as a field so the lock stays referenced for the life of this object.
	 */
	FileLock lock = null;
	private boolean gotLock;
	
	public SingleAppLock() throws IOException {
		try {
			File file = new File(Common.logsFolder,"lock.txt");
			// opened for appending: the running instance's log is only emptied once the lock is taken
			FileOutputStream fileOutputStream = new FileOutputStream(file, true);
			FileChannel channel = fileOutputStream.getChannel();
			// tryLock returns null at once when another process holds the lock, rather than
			// waiting.
			lock = channel.tryLock();

			if (lock == null) {
				return;
			}
			channel.truncate(0);

			os = new OutputStreamWriter(fileOutputStream);

			log("started");
			
			gotLock = true;
			
		} catch (IOException e) {
			System.out.print("Could not take lock file");
			throw e;
		}
	}

	
	
	public boolean gotLock() {
		return gotLock;
	}



	/**
	 * Lines are buffered and written to disk only when the timer reports that 30 minutes have
	 * passed; until then they stay in sb.
	 */
	public void log(String text) throws IOException {
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = Calendar.getInstance().getTime();

		String dateText = formatter.format(date);

		sb.append(dateText + "\t" + text + "\n");

		if (timer.minutesHasPassed(30)) {
			os.write(sb.toString());
			os.flush();
			sb.setLength(0);
		}

	}

}
