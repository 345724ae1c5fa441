/*
 * Checks the backup and friend editor panels: what their validation refuses and what updateDomain
 * writes into the domain objects. The class setup clears a separate app data folder and starts a
 * repository that holds one friend, Bob, so the friend combo box has an entry to select. Each
 * refusal is read from the messages that Dialogs.answering records, one message for each failed
 * validation.
 */
package calradex.gui.panels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import calradex.Common;
import calradex.Dialogs;
import calradex.cryptography.PasswordEncrypter;
import calradex.domain.BackupSetting;
import calradex.domain.User;
import calradex.storage.DomainRepository;

public class PanelsTest {
	static User bob = new User();

	@BeforeClass
	public static void repository() throws Exception {
		// A folder used only by this class, so the repository starts empty apart from Bob.
		Common.appDataFolder = new File("target/panelstest").getAbsolutePath();
		Common.deletePath(Common.appDataFolder);
		PasswordEncrypter.init();
		DomainRepository.init();
		bob.name = "Bob";
		// Added before any panel is built, so that init can list Bob in cbbFriend.
		DomainRepository.instance.addUser(bob);
	}

	@Test
	public void backupEditorsRefuseABackupWithoutNameFolderOrPasswordAndBuildWhatBackupThreadReads() throws Exception {
		PanelBackupSettings p = new PanelBackupSettings();
		p.init(null);
		p.cbbFriend.setSelectedItem(bob);
		// The checks run in a fixed order, name then folders then password, and each run reports
		// only the first missing item.
		assertEquals(Arrays.asList("Please enter a name for the backup"), refusals(p::validateInput));
		p.txtName.setText("docs");
		assertEquals(Arrays.asList("Please enter at least one folder to back up"), refusals(p::validateInput));
		// Folders are entered one per line; this text becomes two paths.
		p.txtPaths.setText("/home/me/docs\n/home/me/photos");
		assertEquals(Arrays.asList("Please enter a password"), refusals(p::validateInput));
		p.txtPassword.setText("secret");
		assertTrue(p.validateInput());

		BackupSetting bs = BackupSetting.BuildNew();
		p.updateDomain(true, bs);
		assertEquals("secret", bs.getCleanTextPassword());
		assertArrayEquals(new String[] { "/home/me/docs", "/home/me/photos" }, bs.getPaths());
		assertSame(bob, bs.backupHost);
		// updateDomain links the friend object and also copies its id, so the backup stays tied to
		// the friend after it is saved and loaded again.
		assertEquals(bob.id, bs.userId);
	}

	@Test
	public void friendPanelRefusesAnEmptyNameAndABadPort() throws Exception {
		PanelFriend p = new PanelFriend();
		User user = new User();
		p.init(user);
		assertEquals(Arrays.asList("Name is missing"), refusals(p::doValidate));
		p.txtName.setText("Alice");
		p.txtHost.setText("dyn-alice");
		p.txtAccessKey.setText("our secret");
		p.txtPort.setText("80");
		// 80 is refused because the port must lie in 1025–65535.
		assertEquals(Arrays.asList("Port must be an integer between 1025 and 65535"), refusals(p::doValidate));
		p.txtPort.setText("41600");
		assertTrue(p.doValidate());

		p.updateDomain(user);
		assertEquals("our secret", user.getAccessKey());
		// The host "dyn-alice" counts as a dynamic id, not a static host.
		assertFalse(user.hasStaticHost());
		assertEquals(41600, user.getHostAndPort().port);
	}

	/**
	 * Asserts that the validation returned false and returns the messages it showed.
	 */
	private static List<String> refusals(Callable<Boolean> validation) throws Exception {
		assertFalse(Dialogs.answering(validation));
		return Dialogs.messages;
	}
}
