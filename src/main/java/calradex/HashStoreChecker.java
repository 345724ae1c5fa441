/*
 * Background thread that verifies stored chunks of every backup against their stored Adler-32
 * checksums. Each loop waits five minutes and then scans only if moreWork has bumped the shared
 * version since the last scan. Matching chunks are marked 1 and mismatches 2. The first scan looks
 * at state-2 chunks, and later scans look at state 0.
 */
package calradex;

import chunkstore.StoreInfo;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import calradex.domain.Backup;
import calradex.storage.Chunk;
import calradex.storage.DomainRepository;
import calradex.storage.HashStore;

public class HashStoreChecker extends InterruptibleThread {
	int msSleep;
	/**
	 * Starts at 2, so the first scan re-examines chunks marked corrupted; it switches to 0 after
	 * that scan.
	 */
	int stateToCheck = 2;

	/**
	 * Starts at -1 while currentVersion starts at 0, so the first loop always scans.
	 */
	static int lastVersion = -1;
	static AtomicInteger currentVersion = new AtomicInteger();


	public HashStoreChecker(int msSleep) {
		super("HashStoreChecker", false);
		this.delayStartInSeconds = 300;
		this.msSleep = msSleep;		
	}

	@Override
	public void loopImpl() throws Exception {
		Thread.sleep(300000);// 5 minutes wait
		
		if (currentVersion.get() == lastVersion)
			return;
		
		lastVersion = currentVersion.get();
		
		for (Backup backup : DomainRepository.instance.backups) {
			check(backup);			
		}		
		stateToCheck = 0;
		
	}

	public boolean check(Backup backup) throws Exception {
		HashStore hs = backup.getHashStore();

		// An empty list returns false without logging.
		ArrayList<Chunk> list = hs.getChuncksInState(stateToCheck);
		
		if (list.size() == 0) {
			return false;
		}
		Checksum checksum = new Adler32();
		
		Log.write("Start alder32 check on backup  " + backup.id);
		Log.write("Chuncks to check " + list.size());
		
		int succeeded = 0;
		for (Chunk c : list) {
			// msSleep throttles the scan by pausing before each chunk.
			if (msSleep > 0) {
				Thread.sleep(msSleep);
			}
			StoreInfo si = new StoreInfo();

			si.length = c.size;
			si.id = c.appendToId;
			si.offset = c.appendOffset;
			
			// Chunks still in the current append-to file are skipped and keep their state for a
			// later scan.
			if (hs.chunkStore.isStoredInCurrentAppendToFile(si))
				continue;

			byte[] bytes = hs.chunkStore.getBytes(si);
			
			checksum.reset();
			
			checksum.update(bytes, 0, bytes.length);

			// Adler-32 fits in 32 bits, so the int cast keeps every bit for comparison with the
			// stored value.
			int computedAlder32 = (int) checksum.getValue();
			if (c.alder32 == computedAlder32) {
				hs.setAlder32Checked(c.id, 1);
				succeeded++;
			} else {
				Log.write("Chunck corrupted " + c.id);
				hs.setAlder32Checked(c.id, 2);
			}
		}
		
		Log.write("Finished. " + succeeded + " succeeded");
		return true;
	}

	/**
	 * Increments the version so the next loop after its five-minute wait scans again.
	 */
	public static void moreWork() {
		currentVersion.incrementAndGet();		
	}
}
