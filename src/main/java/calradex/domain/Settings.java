/*
 * Holds the program's settings as one object bound to XML, with defaults in the field initializers
 * for a first start. The two setters store a group of related values and report whether any of
 * them differed, so a caller can react only to a real change. Common.locale follows decimalFormat
 * only when updateEnvFromSettings runs.
 */
package calradex.domain;

import java.util.Locale;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.google.gson.annotations.Expose;

import calradex.Common;

@XmlRootElement
@XmlAccessorType( XmlAccessType.NONE )
public class Settings
{
	@XmlElement
	@Expose
	public String guid;

	@XmlElement
	@Expose
	public String version;

	@XmlElement
	@Expose
	public boolean runAsServer = true;

	@XmlElement
	@Expose
	public int serverPort = Common.defaultPort;

	@XmlElement
	@Expose
	public String backupDataLocation;

	// takes effect on the next start
	@XmlElement
	@Expose
	public String newBackupDataLocation;

	@XmlElement
	@Expose
	public String restoreOutputFolder;

	// bytes a second, 0 = no limit
	@XmlElement
	@Expose
	public int throttleHashing;

	@XmlElement
	@Expose
	public int throttleUpload;

	@XmlElement
	@Expose
	public int throttleDownload;

	// chunks up to the threshold are appended into shared files of up to the max size
	@XmlElement
	@Expose
	public int calviToAppendThreshold = 128 * 1024;

	@XmlElement
	@Expose
	public int calviToAppendMaxFileSize = 32 * 1024 * 1024;

	@XmlElement
	@Expose
	public boolean noSleep;

	@XmlElement
	@Expose
	public String decimalFormat = "1.234,45";

	@XmlElement
	@Expose
	public String dynDns = "";

	@XmlElement
	@Expose
	public boolean enableDynDns;

	@XmlElement
	@Expose
	public boolean preferIPv6;

	@XmlElement
	@Expose
	public String fixedDynHost = "";

	@XmlElement
	@Expose
	public int mainWindowWidth;

	@XmlElement
	@Expose
	public int mainWindowHeight;

	@XmlElement
	@Expose
	public boolean mainWindowIsMaximized;

	@XmlElement
	@Expose
	public long lastVersionCheck;

	// returns true when something changed
	public boolean setServer(boolean run, int port)
	{
		// The comparison is taken before the assignments, because afterwards it would always be
		// false.
		boolean changed = runAsServer != run || serverPort != port;
		runAsServer = run;
		serverPort = port;
		return changed;
	}

	// returns true when something changed
	public boolean setDynDns(String dynDns, boolean enable, boolean preferIPv6, String fixedDynHost)
	{
		// Objects.equals treats two nulls as equal, so a null dynDns or fixedDynHost is compared
		// without throwing.
		boolean changed = !Objects.equals(this.dynDns, dynDns) || enableDynDns != enable || this.preferIPv6 != preferIPv6 || !Objects.equals(this.fixedDynHost, fixedDynHost);
		this.dynDns = dynDns;
		this.enableDynDns = enable;
		this.preferIPv6 = preferIPv6;
		this.fixedDynHost = fixedDynHost;
		return changed;
	}

	public void updateEnvFromSettings()
	{
		// Only the exact text "1,234.45" selects Locale.US; the default "1.234,45", null or any
		// other value gives Locale.GERMAN.
		Common.locale = "1,234.45".equals(decimalFormat) ? Locale.US : Locale.GERMAN;
	}
}
