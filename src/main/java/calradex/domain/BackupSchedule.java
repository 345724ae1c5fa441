/*
 * Lists the backup frequencies, each paired with a fixed integer code from 1 to 6 that getValue
 * returns.
 */
package calradex.domain;

public enum BackupSchedule
{
	Inactive(1),
	EveryHour(2),
	Daily(3),
	EverySecondDay(4),
	Weekly(5),
	Monthly(6);
	
	private final int value;
	
	private BackupSchedule(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return this.value;
	}
}
