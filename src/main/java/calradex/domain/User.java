package calradex.domain;

import java.util.Date;

import javax.swing.ImageIcon;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import com.google.gson.annotations.Expose;

import calradex.cryptography.PasswordEncrypter;
import calradex.gui.other.Images;

/*
 * A friend: I back up to the friend's computer and the friend backs up to mine.
 */
@XmlRootElement
@XmlAccessorType( XmlAccessType.NONE )
public class User
{
	public static final String wrongAccessKey = "Wrong access key";

	@XmlElement
	@Expose
	public int id;

	@XmlElement
	@Expose
	public String name;

	// host name or address, or a dynamic DNS id starting with "dyn-"
	@XmlElement
	@Expose
	public String ip;

	@XmlElement
	@Expose
	public int port;

	@XmlElement
	@Expose
	private String accessKeyEncrypted;

	@XmlElement
	@Expose
	public String programGuid;

	// what I allow this friend to store on my computer
	@XmlElement
	@Expose
	public long bytesAllowed;

	// what the friend allows me, and what I use there
	@XmlElement
	@Expose
	public long bytesAllowedRemote;

	@XmlElement
	@Expose
	public long bytesUsedRemote;

	@XmlElement
	@Expose
	public boolean markedForDelete;

	@XmlElement
	@Expose
	public Date lastActivity;

	public volatile boolean isOnline;
	public volatile boolean isSelf;
	public volatile long bytesUsed = -1; // -1 = not yet counted
	public volatile long lastInboundFileChunckTransfer;
	public final Object logonsynch = new Object();
	public final LogonInfo logonInfo = new LogonInfo();
	private HostAndPort hostAndPort;
	private volatile long noConnectionBefore;

	public String getAccessKey()
	{
		return PasswordEncrypter.instance.decrypt(accessKeyEncrypted);
	}

	public void setAccessKey(String accessKey)
	{
		accessKeyEncrypted = PasswordEncrypter.instance.encrypt(accessKey);
	}

	public ImageIcon getIcon()
	{
		if (isOnline) return Images.online;
		if (wrongAccessKey.equals(logonInfo.getLoginFailInfo())) return Images.error;
		return Images.offline;
	}

	public synchronized void addToUsedBytes(int bytes)
	{
		bytesUsed += bytes;
	}

	public synchronized void addToUsedBytesRemote(int bytes)
	{
		bytesUsedRemote += bytes;
	}

	// above zero when the friend uses more than allowed here
	public long missingBytesInStorage()
	{
		return bytesUsed - bytesAllowed;
	}

	public void recalculateBytesUsedOnNextLogon()
	{
		bytesUsed = -1;
	}

	public void doNotTryConnectionWithinSeconds(int seconds)
	{
		noConnectionBefore = System.currentTimeMillis() + seconds * 1000L;
	}

	public boolean isReadyForConnect()
	{
		return !isOnline && !isSelf && !markedForDelete && System.currentTimeMillis() >= noConnectionBefore;
	}

	public boolean hasStaticHost()
	{
		return ip == null || !ip.startsWith("dyn-");
	}

	public synchronized HostAndPort getHostAndPort()
	{
		if (hostAndPort == null)
			hostAndPort = new HostAndPort(hasStaticHost() ? ip : null, port, false);
		return hostAndPort;
	}

	// a dynamic host's resolved address
	public synchronized void setHostAndPort(HostAndPort hostAndPort)
	{
		this.hostAndPort = hostAndPort;
	}

	public synchronized void setHostAndPort(String ip, int port)
	{
		this.ip = ip;
		this.port = port;
		this.hostAndPort = null;
	}

	@Override
	public String toString()
	{
		return "User [id=" + id + ", name=" + name + ", ip=" + ip + ", port=" + port + ", isOnline=" + isOnline + "]";
	}
}
