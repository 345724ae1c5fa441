package calradex.domain;

import calradex.Common;

/*
 * Where a friend is reached. For a dynamic host (dyn- id) the host is resolved through DynDnsManager.
 */
public class HostAndPort
{
	// a resolved dynamic host is looked up again after this time
	private static final int resolveAgainAfterSeconds = 5 * 60;

	public String host;
	public int port;
	private boolean portFromDynDns;
	private long created = System.currentTimeMillis();

	public HostAndPort(String host, int port, boolean portFromDynDns)
	{
		this.host = host;
		this.port = port;
		this.portFromDynDns = portFromDynDns;
	}

	public String describe()
	{
		String s = (host == null ? "(not resolved)" : host) + ":" + port;
		if (portFromDynDns)
			s += " (port from dynamic DNS)";
		return s;
	}

	public boolean resolveDynHostNow()
	{
		return isNotResolved() || Common.secondsElapsed(resolveAgainAfterSeconds, created);
	}

	public boolean isNotResolved()
	{
		return host == null;
	}
}
