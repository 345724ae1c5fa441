/*
 * Each change-detection strategy has a label and a modulus, the cycle length that BackupSetting
 * wraps modulusCheckNo against. The stated percentage equals 100/modulus, so 20 gives 5% and 3
 * gives 33%. onlytimestamp (-1) and hasheverytime (0) are the two ends with no cycle.
 */
package calradex.domain;

public enum BackupStrategy
{
	onlytimestamp("Only check difference when file modify date changes", -1),
	hash1pct("Check modify date + recalculate hash on 1% the files", 100),
	hash2pct("Check modify date + recalculate hash on 2% the files", 50),
	hash5pct("Check modify date + recalculate hash on 5% the files", 20),
	hash10pct("Check modify date + recalculate hash on 10% the files", 10),
	hash20pct("Check modify date + recalculate hash on 20% the files", 5),
	hash33pct("Check modify date + recalculate hash on 33% the files", 3),
	hash50pct("Check modify date + recalculate hash on 50% the files", 2),
	hasheverytime("Recalculate hash for every file every time", 0),
	
	;
	
	BackupStrategy(String description, int modulus)
	{
		this.description = description;
		this.modulus = modulus;
	}
	
	public String description;
	public int modulus;
}
