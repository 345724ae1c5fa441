/*
 * Background thread that periodically reports this host's dynamic name to the remote dyndns script
 * and resolves other hosts' names through it. Each loop first checks the shared timer for eight
 * hours, then sends the configured id (and an optional fixed host). Up to three "retry" answers
 * trigger runOnce on the timer. getIp performs the lookup side, parsing a "found=" answer into a
 * HostAndPort.
 */
package calradex;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import calradex.domain.HostAndPort;
import calradex.domain.Settings;
import calradex.storage.DomainRepository;
import calradex.storage.NotFoundException;

public class DynDnsManager extends InterruptibleThread {
	/**
	 * Static, so every instance and the static runOnce share one timer.
	 */
	private static Timer timer = new Timer(true);
	private int retries = 0;

	public DynDnsManager() {
		super("DynAddress", false);
	}

	@Override
	public void loopImpl() throws Exception {
		
		if (timer.hoursHasPassed(8)) {
			Settings st = DomainRepository.instance.settings;
			String str = st.dynDns;
			// Only ids starting with "dyn-" are submitted; a fixed host is added only when it is
			// longer than three characters.
			if (st.enableDynDns && str.startsWith("dyn-")) {
				String url = Common.getScript("dyndns") + "?id=" + URLEncoder.encode(str, "UTF-8");
				if (st.fixedDynHost != null && st.fixedDynHost.length() > 3) {
					url += "&fixed=" + URLEncoder.encode(st.fixedDynHost, "UTF-8");
				}
				String res = getAsString(url).trim();
				// After a "retry" answer, runOnce is asked of the timer; retries counts
				// consecutive such answers, and any other answer resets it to 0.
				if (res.startsWith("retry") && retries < 3) {
					retries++;
					runOnce();
				} else {
					retries = 0;
				}
				Log.write("dyndns submit: " + res);
			}
		}
		
		// Paces the loop at 10 seconds between timer checks.
		Thread.sleep(10000);
	}

	/**
	 * Expects "found=host" or "found=host:port". With exactly one colon the port is parsed and the
	 * flag passed is true; otherwise the whole text is the host, with defaultPort and false. Any
	 * answer without the prefix throws NotFoundException carrying the answer.
	 */
	public static HostAndPort getIp(String dyn, int defaultPort) throws Exception {
		String url = Common.getScript("dyndns") + "?get=1&id=" + URLEncoder.encode(dyn, "UTF-8");
		String res = getAsString(url).trim();
		String pattern = "found=";
		if (!res.startsWith(pattern)) {
			throw new NotFoundException(res);
		}
		String str = res.substring(pattern.length());
		
		if (str.contains(":")) {
			String tokens[] = str.split(":");
			if (tokens.length == 2) {
				return new HostAndPort(tokens[0], Integer.parseInt(tokens[1]), true);
			}
		}

		return new HostAndPort(str, defaultPort, false);
	}

	private static String getAsString(String url) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		streamHttpTo(url, os);
		return new String(os.toByteArray(), "UTF-8");
	}

	/**
	 * Copies the whole response body in 1 KB reads until end of stream, closing the input even on
	 * failure.
	 */
	private static void streamHttpTo(String url, OutputStream os) throws IOException {

		BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());

		byte data[] = new byte[1024];
		int count = 0;
		try {
			while ((count = in.read(data, 0, 1024)) >= 0) {
				os.write(data, 0, count);
			}
		} finally {
			in.close();
		}
	}

	public static synchronized void runOnce() {
		timer.runOnce();
	}

}
