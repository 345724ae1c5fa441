/*
 * Checks the new-version lookup and the dynamic DNS publishing against a WebsiteStub process
 * started on a free local port. Common.website is pointed at that process before any test runs.
 * The class setup waits until the stub answers the check script. After each test the version
 * fields in Common are reset, so one test's result does not leak into the next.
 */
package calradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calradex.domain.HostAndPort;
import calradex.domain.Settings;
import calradex.storage.DomainRepository;
import calradex.storage.NotFoundException;

// Version check and dynamic DNS against the website stand-in stubs/WebsiteStub.java
public class WebsiteTest {
	private static Process stub;
	/**
	 * Captured when the class loads, so reset can put back the real version that the tests
	 * overwrite.
	 */
	private static String orgVersion = Common.version;

	@BeforeClass
	public static void startStub() throws Exception {
		int port = FriendInstance.freePort();
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		// Runs the stub as a single-file Java source with its port, the version it advertises
		// ("1.10") and the jar path as arguments; inheritIO shows its output in the test log.
		stub = new ProcessBuilder(java, "stubs/WebsiteStub.java", "" + port, "1.10", "target/CalraDex.jar").inheritIO().start();
		Common.website = "http://127.0.0.1:" + port;
		// A fresh program GUID for these calls to the website.
		Common.programGuid = Common.newGuid();
		// Polls the check script until it answers; any connection or HTTP error counts as not
		// ready yet.
		FriendInstance.waitFor("the website stand-in", 60, () -> {
			try {
				get(Common.getScript("check") + "?guid=test&version=1.0");
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopStub() throws Exception {
		if (stub != null) {
			stub.destroy();
			// Waits for the stub to exit, so its port is released before the JVM ends.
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
		// "1.8" is older than "1.10" only when compared part by part as numbers, since 8 < 10; as
		// plain strings "1.8" would sort after "1.10".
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
		// A fresh repository with its own Settings, so the publisher reads the DynDNS flag and id
		// set here.
		DomainRepository.instance = new DomainRepository();
		Settings settings = DomainRepository.instance.settings = new Settings();
		settings.enableDynDns = true;
		settings.dynDns = "dyn-websitetest";
		DynDnsManager publisher = new DynDnsManager(); // publishes at once, then every eight hours
		publisher.start();
		// Publication runs on the publisher's thread; until it lands, getIp throws
		// NotFoundException, which counts as not yet published.
		FriendInstance.waitFor("the publication", 30, () -> {
			try {
				return DynDnsManager.getIp("dyn-websitetest", Common.defaultPort) != null;
			} catch (NotFoundException e) {
				return false;
			}
		});
		HostAndPort hap = DynDnsManager.getIp("dyn-websitetest", Common.defaultPort);
		// Stopped before the asserts, so a failing assert cannot leave the thread running.
		publisher.stopAndWait(1000);
		assertEquals("127.0.0.1", hap.host);
		assertEquals(Common.defaultPort, hap.port);
	}

	@Test(expected = NotFoundException.class)
	public void unknownIdIsNotFound() throws Exception {
		// An id that was never published is not reported as null: getIp throws NotFoundException.
		DynDnsManager.getIp("dyn-websiteunknown", Common.defaultPort);
	}

	/**
	 * Reads the whole response as UTF-8; try-with-resources closes the stream even when reading
	 * fails.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
