package calradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calradex.domain.HostAndPort;
import calradex.storage.NotFoundException;

// Version check and dynamic DNS against the website stand-in stubs/WebsiteStub.java
public class WebsiteTest {
	private static Process stub;
	private static String orgVersion = Common.version;

	@BeforeClass
	public static void startStub() throws Exception {
		int port = freePort();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		stub = new ProcessBuilder(java, "stubs/WebsiteStub.java", "" + port, "1.10", "target/CalraDex.jar").inheritIO().start();
		Common.website = "http://127.0.0.1:" + port;
		Common.programGuid = Common.newGuid();
		long start = System.currentTimeMillis();
		while (true) {
			try {
				get(Common.getScript("check") + "?guid=test&version=1.0");
				return;
			} catch (Exception e) {
				if (!stub.isAlive() || Common.secsSince(start) > 60)
					throw new Exception("Website stand-in did not answer", e);
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void stopStub() throws Exception {
		if (stub != null) {
			stub.destroy();
			stub.waitFor();
		}
	}

	@After
	public void reset() {
		Common.version = orgVersion;
		Common.newVersionReady = null;
		Common.newVersionMessage = null;
	}

	@Test
	public void newerVersionIsReported() throws Exception {
		Common.version = "1.8";
		VersionManager.checkForNewVersion();
		assertEquals("1.10", Common.newVersionReady);
	}

	@Test
	public void sameVersionIsNotReported() throws Exception {
		Common.version = "1.10";
		VersionManager.checkForNewVersion();
		assertNull(Common.newVersionReady);
	}

	@Test
	public void publishedIdIsResolved() throws Exception {
		get(Common.getScript("dyndns") + "?id=dyn-websitetest");
		HostAndPort hap = DynDnsManager.getIp("dyn-websitetest", 41543);
		assertEquals("127.0.0.1", hap.host);
		assertEquals(41543, hap.port);

		get(Common.getScript("dyndns") + "?id=dyn-websitefixed&fixed=friend.example%3A4000");
		hap = DynDnsManager.getIp("dyn-websitefixed", 41543);
		assertEquals("friend.example", hap.host);
		assertEquals(4000, hap.port);
	}

	@Test(expected = NotFoundException.class)
	public void unknownIdIsNotFound() throws Exception {
		DynDnsManager.getIp("dyn-websiteunknown", 41543);
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static int freePort() throws Exception {
		for (int port = 42300; port <= 42399; port++) {
			try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
				return port;
			} catch (Exception e) {
			}
		}
		throw new Exception("No free port in 42300-42399");
	}
}
