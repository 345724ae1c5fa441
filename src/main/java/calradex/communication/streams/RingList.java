/*
 * ArrayList of samples whose add keeps only the last five.
 */
package calradex.communication.streams;

import java.util.ArrayList;

public class RingList extends ArrayList<Sample>
{
	@Override public boolean add(Sample e)
	{
		boolean r=super.add(e);
		// Adding a sixth sample drops index 0, the oldest one.
		if(size()>5)
			remove(0);
		return r;
	}
}
