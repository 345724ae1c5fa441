/*
 * Settings and live run state for one backup job. Annotated fields are persisted through JAXB and
 * Gson, while the rest (progress, flags, counters, host) exist only in memory. During a run,
 * backupStarted resets the counters, addToBytesBackedUp, addToBytesSend and setFilesProcessed
 * update them, finished advances modulusCheckNo and records the completion time, and backupEnded
 * clears the running flag. getStatus turns this state into one line of text, and passwords are
 * kept only in the form PasswordEncrypter produces.
 */
package calradex.domain;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.google.gson.annotations.Expose;

import calradex.Common;
import calradex.Log;
import calradex.cryptography.PasswordEncrypter;
import calradex.gui.other.Images;

@XmlRootElement
@XmlAccessorType( XmlAccessType.NONE )
public class BackupSetting
{
	@XmlElement
	@Expose
	public int id;
	
	@XmlElement
	@Expose
	public boolean excludeHiddenFiles;
	
	@XmlElement
	@Expose
	public String guid;
	
	@XmlElement
	@Expose
	public BackupSchedule schedule;

	@XmlElement
	@Expose
	public String name;

	@XmlElement
	@Expose
	public String passwordEncrypted;
	
	@XmlElement
	@Expose
	public String paths;
	
	@XmlElement
	@Expose
	public String filterFile;
	
	@XmlElement
	@Expose
	public boolean onlyRestore;
	
	
	@XmlElement
	@Expose
	public int modulusCheckNo;

	@XmlElement
	@Expose
	public BackupStrategy strategi;
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("BackupSetting [id=");
		builder.append(id);
		builder.append(", ");
		if (strategy != null)
		{
			builder.append("strategy=");
			builder.append(strategy);
			builder.append(", ");
		}
		if (status != null)
		{
			builder.append("status=");
			builder.append(status);
			builder.append(", ");
		}
		if (lastStart != null)
		{
			builder.append("lastStart=");
			builder.append(lastStart);
			builder.append(", ");
		}
		builder.append("isRunning=");
		builder.append(isRunning);
		builder.append(", userId=");
		builder.append(userId);
		builder.append("]");
		return builder.toString();
	}

	@XmlElement
	@Expose
	public BackupStrategy strategy;
	
	/**
	 * Sets a fresh guid and creation time and defaults to hash2pct and a daily schedule.
	 * backupStarted needs strategy to be non-null.
	 */
	public static BackupSetting BuildNew()
	{
		BackupSetting bs = new BackupSetting();
		bs.guid = Common.newGuid().toString();
		bs.created = Common.getNow();
		bs.strategy = BackupStrategy.hash2pct;
		bs.schedule = BackupSchedule.Daily;
		return bs;
	}
	
	/**
	 * With no host attached, the offline image is shown.
	 */
	public ImageIcon getIcon()
	{
		if (backupHost == null) return Images.offline;
		return backupHost.getIcon();
	}	
	
	public String getNameForRecoverList()
	{		
		String s = name;
		if (backupHost != null)
			s += " on "+backupHost.name;
		return s;
	}
	
	public String buttonText = "Start";
	public volatile long filesIndexing;
	public volatile long sizeInBytesIndexing;
	private String status;
	@XmlElement
	@Expose
	public Date created;
	@XmlElement
	@Expose
	public Date lastStart;
	@XmlElement
	@Expose
	public Date lastScheduledStart;	
	@XmlElement
	@Expose
	public Date lastFullBackup;

	
	public double currentProgress;
	
	/**
	 * Stays -1 until a total is stored; getFiles and getSize return it when no indexing count is
	 * positive.
	 */
	@XmlElement
	@Expose
	public long files = -1;
	@XmlElement
	@Expose
	public long totalSizeInBytes = -1;
	

	@XmlElement
	@Expose
	public boolean isCreatedRemote;
	
	public long totalBytesInBackup;
	public boolean isRunning;
	public boolean isIndexing;
	public boolean isConnecting;
	public BackupStatus cycleList = new BackupStatus();
	public User backupHost;	
	
	@XmlElement
	@Expose
	public int userId;
	
	/**
	 * modulusCheckNo wraps to 0 once it reaches the strategy's modulus. With hash2pct (modulus
	 * 50), a counter raised to 50 by finished restarts at 0. For onlytimestamp (-1) and
	 * hasheverytime (0), any non-negative counter triggers the reset at every start.
	 */
	public void backupStarted()
	{
		status = null;
		isRunning = true;
		isIndexing = false;
		isConnecting = false;
		sendBytes = 0;
		filesProcessed = 0;
		totalBytesInBackup = 0;
		currentProgress = 0.0;
		buttonText = "Stop";
		cycleList.Clear();

		if (modulusCheckNo >= strategy.modulus)
			modulusCheckNo = 0;
		
		Log.write("modulusCheckNo is "+modulusCheckNo);
	}

	/**
	 * Advancing the counter here, not in backupStarted, means only runs that reach finished move
	 * the cycle forward.
	 */
	public void finished()
	{
		lastFullBackup = Common.getNow();
		modulusCheckNo = modulusCheckNo + 1;
	}
	
	public String getCleanTextPassword()
	{
		return PasswordEncrypter.instance.decrypt(passwordEncrypted);		
	}
	
	public void setCleanTextPassword(String cleanPassword)
	{
		passwordEncrypted = PasswordEncrypter.instance.encrypt(cleanPassword);		
	}
	
	public void backupEnded()
	{
		isRunning = false;
		buttonText = "Start";
	}
	
	/**
	 * While indexing reports a positive running total, that live figure replaces the stored one.
	 */
	public long getSize()
	{
		if (sizeInBytesIndexing > 0) return sizeInBytesIndexing;
		return totalSizeInBytes;
	}

	public long getFiles()
	{
		if (filesIndexing > 0) return filesIndexing;
		return files;
	}	
	
	/**
	 * Synchronized because concurrent workers add to the same total. Progress is a ratio, so 512
	 * MB done of 2048 MB gives 0.25, and a total of zero skips the update to avoid dividing by
	 * zero.
	 */
	public synchronized void addToBytesBackedUp(long bytes)
	{
		totalBytesInBackup += bytes;
		if (totalSizeInBytes != 0)
			currentProgress = (double) totalBytesInBackup / totalSizeInBytes;		
	}
	
	/**
	 * The setting keeps all paths in one string with one path per line; both LF and CRLF breaks
	 * split it.
	 */
	public String[] getPaths()
	{
		if (paths == null)
			return new String[0];
		
		return  paths.split ("\\r?\\n");
	}
	
	
	private long sendBytes;
	private int filesProcessed;
	
	public synchronized void addToBytesSend(long bytes)
	{
		sendBytes += bytes;
	}

	public synchronized void setFilesProcessed(int filesProcessed)
	{
		this.filesProcessed = filesProcessed;
	}

	/**
	 * Checked in priority order: a host logon failure, then an explicit status, then restore-only,
	 * then idle (empty text). While running it gives "Indexing", "Connecting" or "Indexing +
	 * Connecting"; otherwise a count of files done and bytes uploaded.
	 */
	public synchronized String getStatus()
	{
		String currentLogonFailure = backupHost == null ? null : backupHost.logonInfo.getLoginFailInfo();
		
		if (currentLogonFailure != null) return currentLogonFailure;
		
		if (status != null) return status;
		
		if (onlyRestore) return "Only for restoring";		
		
		if (!isRunning)
		{
			return "";
		}
		
		String str = "";
		
		if (this.isIndexing) str = "Indexing";
		if (isConnecting)
		{ 
			if (str.length() > 0) str += " + ";
			str += "Connecting";
		}
		
		
		if (str.length() > 0)
		{
			return str;
		}
		else
		{
			return Common.doubleToStr(filesProcessed ,0) + " files done / "+ Common.bytesToString(sendBytes) + " uploaded";
		}
	}
	
	/**
	 * Passing null clears the override, so getStatus goes back to its computed text. Only non-null
	 * values are logged.
	 */
	public void setStatus(String status)
	{
		this.status = status;
		
		if (status != null)
			Log.write(this.getLogName()+" : "+ status);
	}
	
	public String getLogName()
	{
		return name+"/"+this.id;
	}
	
	/**
	 * Appends a timestamped line to a log file named after the guid; I/O errors are dropped so
	 * logging never breaks a backup.
	 */
	public void log(String line)
	{
		try
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String datestr = df.format(Common.getNow());
			
			File file = new File(Common.backupLogsFolder, guid+".log");
			
			Common.appendLine(file, datestr + " " + line);

		}
		catch (IOException e) {			}
	}
	
	public void logFailingFiles(String line)
	{
		try
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String datestr = df.format(Common.getNow());
			
			File file = new File(Common.backupLogsFolder, guid+"failing.log");
			Common.appendLine(file, datestr + " " + line);
		}
		catch (IOException e) {			}
	}

	/**
	 * Builds a new job with its own guid and creation time and copies only the configuration. id,
	 * counters, dates and modulusCheckNo start from default values, and the name gets the current
	 * time appended.
	 */
	public BackupSetting cloneNew() throws CloneNotSupportedException
	{
		BackupSetting bs = BuildNew();
		bs.backupHost = this.backupHost;
		bs.excludeHiddenFiles = this.excludeHiddenFiles;
		
		bs.filterFile = this.filterFile;
		bs.name = name +"-"+ Common.getNow();
		
		bs.paths = this.paths;
		bs.passwordEncrypted = this.passwordEncrypted;
		bs.userId = this.userId;
		bs.schedule = this.schedule;
		bs.strategy = this.strategy;
		
		return bs;
	}
}
