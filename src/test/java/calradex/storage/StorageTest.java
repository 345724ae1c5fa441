/*
 * Builds a two-version path store once under target/storagetest and shares it through static
 * fields, so every test except the missing-hash and hash-map ones depends on that setup having
 * run. The tests reopen the store, read its bytes back at an earlier version date, and decrypt it
 * with PathsDecrypter into a file tree and a per-file history. Separately, they check a store in
 * which a file's hashes arrive late, and hash-to-id lookups through SlimHashMap and HashCache.
 */
package calradex.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import calradex.Common;
import calradex.cryptography.StringEncrypter;
import calradex.domain.Backup;
import calradex.domain.FileTreeNode;
import calradex.domain.Hash;
import calradex.recover.PathsDecrypter;

/*
 * The friend's side of a backup: the paths' event log and the hash lookups.
 */
public class StorageTest {
	/**
	 * Millisecond timestamps one day (86400000 ms) apart; a Date built from version1 later selects
	 * the first version.
	 */
	static final long version1 = 1000000000000L;
	static final long version2 = version1 + 86400000L;
	static Backup backup = new Backup();
	static File root = new File("target/storagetest");
	/**
	 * Id of a.txt, set during setup and used to look the file up by id and to ask for its history.
	 */
	static int fileA;

	// two versions, as InQueueWorker writes them: a.txt changes, b.txt is removed, c.txt is added
	@BeforeClass
	public static void writePathStore() throws Exception {
		// Clears earlier runs so the store holds only the two versions written below, which the
		// tests' counts rely on.
		Common.deletePath(root.getPath());
		backup.guid = "storagetest";
		// The tests decrypt with the same password, "secret".
		StringEncrypter enc = new StringEncrypter("secret", true);
		PathStore ps = PathStore.create(backup, root.getPath());

		ps.setNewVersion(version1);
		int folder = ps.addOrConfirmFolder(enc.encryptToBytes("/home/me/docs")).id;
		NFile a = ps.addOrConfirmFile(enc.encryptToBytes("a.txt"), folder, 1000, 10);
		ps.setFirstHashes(a, new int[] { 1, 2 });
		ps.setFirstHashes(ps.addOrConfirmFile(enc.encryptToBytes("b.txt"), folder, 1000, 5), new int[] { 3 });
		fileA = a.id;

		ps.setNewVersion(version2);
		// b.txt is not confirmed between the preparation and the removal, so it is dropped; the
		// tests expect a.txt and c.txt at the latest version.
		ps.prepareStoreForNewFiles();
		ps.addOrConfirmFolder(enc.encryptToBytes("/home/me/docs"));
		a = ps.addOrConfirmFile(enc.encryptToBytes("a.txt"), folder, 1000, 10);
		NFile c = ps.addOrConfirmFile(enc.encryptToBytes("c.txt"), folder, 3000, 7);
		ps.removeFilesAndFoldersNotConfirmed();
		// Replaces a.txt's hash at index 1, turning {1, 2} into {1, 4}.
		ps.changeHash(a, 1, 4);
		ps.setLastModfied(a, 2000);
		ps.setFirstHashes(c, new int[] { 5 });
		ps.close();
	}

	@Test
	public void pathStoreIsReadBackAndOpenedReadOnlyAtAVersionDate() throws Exception {
		PathStore ps = PathStore.create(backup, root.getPath());
		// The two setNewVersion calls gave ids 1 and 2.
		assertEquals(2, ps.currentVersion.id);
		assertEquals(2, ps.files.size());
		assertArrayEquals(new int[] { 1, 4 }, ps.filesById.get(fileA).getHashes());
		byte[] bytes = ps.getFileAsBytes();
		ps.close();

		// At version1's date the store shows a.txt and b.txt, with a.txt's original hashes.
		PathStore atVersion1 = PathStore.openReadOnly(bytes, new Date(version1));
		assertEquals(2, atVersion1.files.size());
		assertArrayEquals(new int[] { 1, 2 }, atVersion1.filesById.get(fileA).getHashes());

		// a store that was never written has no records
		assertNull(new recordstore.ReadStore(new File(root, "missing").getPath()).getNextRecord());
	}

	@Test
	public void aFileIsCompleteOnceItsMissingHashesArrive() throws Exception {
		// Own guid, so this store leaves the shared one untouched.
		Backup other = new Backup();
		other.guid = "storagetest-missing";
		PathStore ps = PathStore.create(other, root.getPath());
		ps.setNewVersion(version1);
		int folder = ps.addOrConfirmFolder(new byte[] { 1 }).id;
		NFile file = ps.addOrConfirmFile(new byte[] { 2 }, folder, 1000, 10);
		// NOHASH at index 1 marks a hash not yet known; once changeHash puts 2 there, the file
		// counts as complete.
		ps.setFirstHashes(file, new int[] { 1, HashStore.NOHASH });
		assertFalse(file.hashCompleted());
		ps.changeHash(file, 1, 2);
		assertTrue(file.hashCompleted());
		ps.close();
	}

	@Test
	public void restoreTreeAndFileHistoryComeOutOfPathsDecrypter() throws Exception {
		byte[] bytes = PathStore.create(backup, root.getPath()).getFileAsBytes();
		PathsDecrypter pd = new PathsDecrypter(1);
		pd.readAndDecrypt(bytes, "secret", null);
		assertEquals(2, pd.versions.size());
		// Index 1 is the second version; the message carries its info if the check fails.
		assertTrue(pd.versions.get(1).info, pd.versions.get(1).info.startsWith("2 files"));
		assertEquals("/home/me/docs", pd.folderNodes.get(0).getFullPath());
		assertEquals("[/home/me/docs/a.txt, /home/me/docs/c.txt]", paths(pd));
		// Passing version1's date rebuilds the tree as it stood then, with b.txt instead of c.txt.
		pd.readAndDecrypt(bytes, "secret", new Date(version1));
		assertEquals("[/home/me/docs/a.txt, /home/me/docs/b.txt]", paths(pd));

		// One TrackFile per version a.txt is in: version 1 with {1, 2}, version 2 with {1, 4}.
		ArrayList<TrackFile> history = pd.readAndDecrypt(bytes, "secret", fileA, null);
		assertEquals(2, history.size());
		assertArrayEquals(new int[] { 1, 2 }, history.get(0).hashIds);
		assertArrayEquals(new int[] { 1, 4 }, history.get(1).hashIds);
		assertEquals("/home/me/docs", history.get(1).folderNameStr);
	}

	private static String paths(PathsDecrypter pd) {
		ArrayList<String> files = new ArrayList<String>();
		for (FileTreeNode node : pd.fileNodes)
			files.add(node.getFullPath());
		// A null comparator sorts by natural String order, so the result does not depend on node
		// order.
		files.sort(null);
		return files.toString();
	}

	@Test
	public void hashesAreFoundInTheSlimMapAndTheCache() {
		// A fixed seed gives the same hashes on every run.
		Random rnd = new Random(1);
		// The first 3 hashes go into the slim map and the other 50000 into the cache.
		Hash[] hashes = new Hash[50003];
		SlimHashMap map = new SlimHashMap(3);
		for (int i = 0; i < hashes.length; i++)
			hashes[i] = new Hash(rnd.nextLong(), rnd.nextLong());
		for (int i = 0; i < 3; i++)
			map.add(hashes[i], i + 1);
		map.sort();
		// the client gets the map's data in a PacketSnapshot
		SlimHashMap received = new SlimHashMap(map.getInternalData());
		for (int i = 0; i < 3; i++)
			assertEquals(i + 1, received.getId(hashes[i]));
		// hashes[3] was never added to the map.
		assertEquals(HashStore.NOHASH, received.getId(hashes[3]));

		HashCache cache = new HashCache();
		cache.load(received);
		for (int i = 3; i < hashes.length; i++)
			cache.add(hashes[i], i + 1);
		// After 50000 further adds, the cache reports no single slim map holding every hash.
		assertNull(cache.getSlimHashMapContainingAll());
		// Samples every 997th index (0, 997, ...), so both the loaded hash at 0 and later added
		// ones are checked.
		for (int i = 0; i < hashes.length; i += 997)
			assertEquals(i + 1, cache.mapToId(hashes[i]));
		// The last hash, index 50002, was added with id 50003, which equals hashes.length.
		assertEquals(hashes.length, cache.mapToId(hashes[hashes.length - 1]));
		assertTrue(!cache.contains(new Hash(1, 2)));
	}
}
