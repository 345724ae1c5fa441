/*
 * Rate-limits repeated checks: a successful secondsHasPassed restarts the interval from now, so
 * polling returns true at most once per interval.
 */
package calradex;

public class Timer
{
	private volatile long last;
	
	public Timer(boolean startWithTimeOut)
	{
		if (!startWithTimeOut)
			last = System.currentTimeMillis(); 
	}
	
	public boolean hoursHasPassed(int hours)
	{
		return secondsHasPassed(hours * 60 * 60);
	}

	public boolean minutesHasPassed(int minutes)
	{
		return secondsHasPassed(minutes * 60);
	}
	
	public boolean secondsHasPassed(int seconds)
	{
		if (Common.secsSince(last) < seconds)
			return false;
		last = System.currentTimeMillis();
		return true;
	}
	
	public void runOnce()
	{
		last = 0;
	}


}
