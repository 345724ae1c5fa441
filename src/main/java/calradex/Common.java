/*
 * Shared static helpers and settings for the application: folder paths, OS detection, command-line
 * flags, file retry and copy helpers, input validation, and locale-aware conversion between byte
 * counts and text. Constructing one Common stores the arguments, resolves the program folder and
 * creates the logs and backuplogs folders under it. Many static members (appFolder, isWindows, the
 * flag lookups) hold meaningful values only after that constructor has run.
 */
package calradex;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.security.CodeSource;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Common {
	/**
	 * Stored by the constructor and read by getFlagValue and isFlagSet; stays null until a Common
	 * is constructed.
	 */
	private static String args[];
	public static String appFolderName = "calradex-appdata";
	public static String appFolder;
	public static String appDataFolder;
	public static String logsFolder;
	public static String backupLogsFolder;

	public static String version = "1.8"; // Binary version
	public static String protocolVersion = "1.7"; // Protocol and API version
	public static String releaseDate ="2023-08-23";
	
	public static int defaultPort = 41543;

	public static boolean isWindows;
	
	public static String programName = "Mutual Backup";
	public static String programGuid;
	
	public static String website = "https://backupsite.example/projects/calradex";
	/**
	 * CRLF line ending that appendLine uses on every platform.
	 */
	public static String nl = "\r\n";
	/**
	 * Drives number parsing and formatting below; with German, 1.5 is written "1,5" and thousands
	 * are grouped with dots.
	 */
	public static Locale locale = Locale.GERMAN;

	public static String newVersionMessage;
	public static String newVersionReady;
	
	/**
	 * Order matters: args must be stored before getFlagValue reads them, and appFolder must be
	 * resolved before the data, logs and backuplogs paths are built from it.
	 */
	public Common(String args[]) throws Exception {
		Common.args = args;
		website = getFlagValue("--website", website);
		setApplicationPath();
		setLookAndFeel();
		appDataFolder = StringFunc.pathCombine(appFolder, appFolderName);
		logsFolder = StringFunc.pathCombine(appDataFolder, "logs");
		backupLogsFolder = StringFunc.pathCombine(appDataFolder, "backuplogs");
		new File(logsFolder).mkdirs();
		new File(backupLogsFolder).mkdirs();
		String os = System.getProperty("os.name");
		// Matched case-insensitively anywhere in os.name; isWindows stays false when the property
		// is missing.
		if (os != null && os.toLowerCase().indexOf("windows") > -1) {
			isWindows = true;
		}
	}

	public static String getWebSiteRes(String res) {
		return website + "/" + res;
	}
	public static String getScript(String res) {
		return website + "/server/" + res;
	}

	public static void setLookAndFeel() throws Exception {
		for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			if ("Nimbus".equals(info.getName())) {
				UIManager.setLookAndFeel(info.getClassName());
				break;
			}
		}
	}

	public static Date getNow() {
		return new Date();
	}

	/**
	 * With no destFolder, only converts separators to the platform's style. Otherwise it appends
	 * the backup path below destFolder with drive colons removed. Example on a non-Windows host:
	 * ("C:\data\a.txt", "/restore/") becomes "/restore/C/data/a.txt".
	 */
	public static String makeRelativePath(String fullPathFromBackup, String destFolder) {

		if (destFolder == null) {
			if (isWindows)
				return fullPathFromBackup.replace('/', '\\');
			else
				return fullPathFromBackup.replace('\\', '/');
		} else {
			// Both paths are first normalised to backslashes so trailing and leading separators
			// can be trimmed the same way, whichever style they arrived in.
			fullPathFromBackup = fullPathFromBackup.replace('/', '\\');
			destFolder = destFolder.replace('/', '\\');
			while (destFolder.endsWith("\\")) {
				destFolder = destFolder.substring(0, destFolder.length() - 1);				
			}
			
			while (fullPathFromBackup.startsWith("\\")) {
				fullPathFromBackup = fullPathFromBackup.substring(1);
			}

			if (isWindows) {
				return destFolder + "\\" + fullPathFromBackup.replaceAll(":", "");
			} else {
				fullPathFromBackup = fullPathFromBackup.replace('\\', '/');
				destFolder = destFolder.replace('\\', '/');
				return destFolder + "/" + fullPathFromBackup.replaceAll(":", "");
			}
		}
	}

	/**
	 * Only paths starting with "./" or ".\" are resolved against appFolder; all others come back
	 * unchanged.
	 */
	public static String relativeToAppFolder(String path) {
		if (path.startsWith(".\\") || path.startsWith("./")) {
			path = path.substring(2);
			return StringFunc.pathCombine(appFolder, path);
		} else {
			return path;
		}
	}

	/**
	 * Uses the parent folder of the code source location (the jar file or classes folder); falls
	 * back to the working directory if any step throws.
	 */
	private void setApplicationPath() {
		try {
			CodeSource source = Common.class.getProtectionDomain().getCodeSource();
			URI sourceURI = new URI(source.getLocation().toString());
			File folder = new File(sourceURI);
			appFolder = folder.getParentFile().getAbsolutePath();
		} catch (Exception ex) {
			appFolder = System.getProperty("user.dir");
		}
	}

	public static boolean secondsElapsed(int seconds, long oldTime) {
		if (System.currentTimeMillis() - oldTime > seconds * 1000) {
			return true;
		} else {
			return false;
		}
	}

	public static void trySleep(long millisconds) {
		try {
			Thread.sleep(millisconds);
		} catch (InterruptedException e) {

		}
	}

	public static void tryJoin(Thread thread) {
		try {
			thread.join();
			Log.write("Joined " + thread.getName());
		} catch (InterruptedException e) {

		}
	}

	/**
	 * Makes retries + 1 delete attempts 500 ms apart before throwing; a file that does not exist
	 * returns at once.
	 */
	public static void tryDelete(File file, int retries) throws Exception {
		while (file.exists() && file.delete() == false) {
			retries--;
			if (retries < 0) {
				throw new Exception("Could not delete file " + file);
			} else {
				trySleep(500);
			}
		}
	}

	/**
	 * Opening a FileOutputStream truncates destFile, so an existing target is overwritten.
	 */
	public static void copyFile(File sourceFile, File destFile) throws IOException {
		if(!destFile.exists()) {
		        destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		}
		finally {
			if(source != null) {
		            source.close();
		        }
		        if(destination != null) {
		            destination.close();
		        }
		}
	}
	
	/**
	 * Clears the target first with the same retry count, then retries the rename at 1000 ms
	 * intervals; if from does not exist the loop ends without error.
	 */
	public static void tryRename(File from, File to, int retries) throws Exception {
		tryDelete(to, retries);
		while (from.exists() && from.renameTo(to) == false) {
			Log.write("Renaming will retry");
			retries--;
			if (retries < 0) {				
				throw new Exception("Could not rename file " + from);
			} else {
				trySleep(1000);
			}			
		}
	}

	public String getFlagValue(String flag) {
		return getFlagValue(flag, null);
	}

	/**
	 * Returns the argument after the first occurrence of flag; a flag given as the last argument
	 * yields defaultValue.
	 */
	public String getFlagValue(String flag, String defaultValue) {
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals(flag)) {
				if (i < args.length - 1) {
					return args[i + 1];
				}
			}
		}

		return defaultValue;
	}

	public static boolean isFlagSet(String flag) {
		if (args == null)
			return false;
		for (String arg : args) {
			if (arg.equals(flag)) {
				return true;
			}
		}
		return false;
	}

	public static String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			return "NoName";
		}
	}

	public static String newGuid() {
		return UUID.randomUUID().toString();
	}

	public static void infoBox(String infoMessage, String title) {
		JOptionPane.showMessageDialog(null, infoMessage, title, JOptionPane.INFORMATION_MESSAGE);
	}

	public static boolean confirm(String text) {
		int r = JOptionPane.showConfirmDialog(null, text, "Confrim", JOptionPane.YES_NO_OPTION);
		if(r == JOptionPane.YES_OPTION)
			return true;
		else
			return false;
	}

	public static boolean isNullOrEmpty(String value) {
		if (value == null || value.trim().length() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Length is checked after trimming, so "  ab  " has length 2; value must not be null.
	 */
	public static boolean validateString(String value, int minSize, int maxSize) {
		value = value.trim();

		if (value.length() < minSize)
			return false;
		else if (value.length() > maxSize)
			return false;
		else
			return true;
	}

	/**
	 * Accepts 1025 to 65535 inclusive; empty input is rejected.
	 */
	public static boolean validatePort(String v) {
		return validateInt(v, 1025, 65535, false);
	}

	/**
	 * Any parse failure, including null when allowEmpty is false, returns false rather than
	 * throwing.
	 */
	public static boolean validateInt(String value, int from, int to, boolean allowEmpty) {
		try {
			if (allowEmpty && (value == null || value.trim().length() == 0)) {
				return true;
			}

			int v = Integer.parseInt(value);
			if (v < from || v > to) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Units are floored: 90 minutes gives "1 hours ago", and 3000 minutes is 50 hours, past the
	 * 48-hour limit, so it gives "2 days ago".
	 */
	public static String elapsedTimeToStr(Date date) {
		if (date == null)
			return "Never";

		long minutes = (getNow().getTime() - date.getTime()) / 1000 / 60;

		if (minutes < 1) {
			return "< 1 minutes ago";
		} else if (minutes < 60) {
			return minutes + " minutes ago";
		} else {
			long hours = minutes / 60;

			if (hours < 48) {
				return hours + " hours ago";
			} else {
				long days = hours / 24;
				return days + " days ago";
			}
		}
	}

	/**
	 * Parses text such as "1,5 GB" using the current locale: the unit picks the factor, the unit
	 * text is stripped, and the number is parsed as a BigDecimal. With German, "1,5 GB" gives 1.5
	 * × 1073741824 = 1610612736. Empty text returns 0; unparsable or negative input returns -1.
	 */
	public static long bytesFromStringMinusOneIfUnParsable(String value) {
		try {

			value = value.trim().toUpperCase();

			if (value.length() == 0)
				return 0;

			// A number without a unit is read as megabytes.
			int factor = 1024 * 1024;

			if (value.endsWith("KB"))
				factor = 1024;
			if (value.endsWith("MB"))
				factor = 1024 * 1024;
			if (value.endsWith("GB"))
				factor = 1024 * 1024 * 1024;
			if (value.endsWith("BYTES"))
				factor = 1;

			value = value.replace("KB", "");
			value = value.replace("MB", "");
			value = value.replace("GB", "");
			value = value.replace("BYTES", "");

			DecimalFormat df = (DecimalFormat) (NumberFormat.getInstance(locale));

			df.setParseBigDecimal(true);
			// The trailing space left after the unit is removed is ignored, because parseObject
			// only requires a number at the start.
			BigDecimal bd = (BigDecimal) df.parseObject(value);
			long r = bd.multiply(new BigDecimal(factor)).longValue();

			if (r >= 0)
				return r;
			else
				return -1;

		} catch (Exception ex) {
			return -1;
		}
	}

	public static String longToStr(long d) {
		return doubleToStr(d, 0);
	}

	public static String doubleToStr(double d, int fractionDigits) {
		NumberFormat formatter = NumberFormat.getInstance(locale);
		formatter.setMaximumFractionDigits(fractionDigits);
		return formatter.format(d);
	}

	public static String longToStr(double d) {
		NumberFormat formatter = NumberFormat.getInstance(locale);
		return formatter.format(d);
	}

	public static String bytesToString(long bytes) {
		return bytesToString(bytes, false);
	}

	/**
	 * Picks the largest unit whose value stays below 1024 and uses 0, 1 or 2 fraction digits for
	 * KB, MB or GB; for example, 1572864 bytes gives "1,5 MB" under German.
	 */
	public static String bytesToString(long bytes, boolean emptyIfZero) {

		if (emptyIfZero && bytes == 0) {
			return "";
		}
		if (Math.abs(bytes) < 1024) {
			return bytes + " bytes";
		}
		double kb = ((double) bytes) / 1024;
		if (Math.abs(kb) < 1024) {
			return doubleToStr(kb, 0) + " KB";
		}
		double mb = ((double) bytes) / 1024 / 1024;
		if (Math.abs(mb) < 1024) {
			return doubleToStr(mb, 1) + " MB";
		}
		double gb = ((double) bytes) / 1024 / 1024 / 1024;

		return doubleToStr(gb, 2) + " GB";
	}

	/**
	 * Packs both longs big-endian into 16 bytes, with value in bytes 0 to 7 and value2 in bytes 8
	 * to 15.
	 */
	public static byte[] longsToByteArray(long value, long value2) {
		return new byte[] { (byte) (value >> 56), (byte) (value >> 48), (byte) (value >> 40), (byte) (value >> 32),
				(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value, (byte) (value2 >> 56),
				(byte) (value2 >> 48), (byte) (value2 >> 40), (byte) (value2 >> 32), (byte) (value2 >> 24),
				(byte) (value2 >> 16), (byte) (value2 >> 8), (byte) value2 };
	}

	public static long getUsedMemory(boolean sleep) {
		System.gc();

		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	}

	/**
	 * Waits 200 ms after requesting collection so the used-heap figure can settle.
	 */
	public static long getUsedMemory() {
		System.gc();
		trySleep(200);

		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
	}

	/**
	 * Opens in append mode and writes UTF-8, closing the stream even when the write fails.
	 */
	public static void appendLine(File file, String line) throws IOException {
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
		try {
			osw.write(line + nl);
		} finally {
			osw.close();
		}
	}

	/**
	 * Deletes a file or directory recursively. Throws if something could not
	 * be deleted.
	 * 
	 * @param path
	 * @throws IOException
	 */
	public static void deletePath(String path) throws IOException {
		delete(new File(path));
	}

	/**
	 * Children are removed first because a directory must be empty before it can be deleted.
	 */
	public static void delete(File f) throws IOException {
		if (f.isDirectory()) {
			for (File c : f.listFiles())
				delete(c);
		}
		if (f.exists() && f.delete() == false) {
			throw new IOException("Failed to delete file: " + f);
		}
	}

	/**
	 * Pads the minor part to three digits and joins it to the major part, so "1.8" gives 1008 and
	 * "1.17" gives 1017; any other dot count throws.
	 */
	public static int versionToInt(String v) {
		String[] tokens = v.split("\\.");

		if (tokens.length != 2) {
			throw new RuntimeException("Version must contain 1 dot");
		}

		if (tokens[1].length() == 1) {
			tokens[1] = "00" + tokens[1];
		} else if (tokens[1].length() == 2) {
			tokens[1] = "0" + tokens[1];
		} else if (tokens[1].length() > 3) {
			throw new RuntimeException("Second sub version cannot be higher than 999");
		}

		return Integer.parseInt((tokens[0]) + tokens[1]);
	}

	public static void toClipboard(String str) {
		StringSelection stringSelection = new StringSelection(str);
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		clpbrd.setContents(stringSelection, null);
	}

	public static long msSince(long anotherTimeMillis)  {
		return System.currentTimeMillis() - anotherTimeMillis;
	}
	
	public static long secsSince(long anotherTimeMillis)  {
		return msSince(anotherTimeMillis) /1000;
	}
	
	/**
	 * before should be an earlier used-memory reading; the logged amount is that reading minus the
	 * used memory now.
	 */
	public static void tryGc(long before) {
		System.gc();
		trySleep(10);
		long removed = before - getUsedMemory();		
		Log.write("GC: " + bytesToString(removed));
	}
	
	/**
	 * Each character is drawn independently from AB using a new java.util.Random.
	 */
	public static String RndStr(int length) {
		String AB = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJLMNOPQRSTUVWXYZ1234567890";
		StringBuilder result = new StringBuilder();
		Random rand = new Random();
		for (; length > 0; length--) result.append(AB.charAt(rand.nextInt(AB.length()))); 
		return result.toString();
	}
}
