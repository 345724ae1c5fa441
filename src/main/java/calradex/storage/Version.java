/*
 * Pairs a version id with a timestamp and an optional info text, and formats them for display.
 */
package calradex.storage;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Version {
	public int id;
	public Date date;
	public String info;
	
	/**
	 * info starts as null, so describe() shows "null" until it is set.
	 */
	public Version(int id, long time) {
		this.id = id;
		this.date = new Date(time);
	}
	
	@Override
	public String toString() {
		return "Id: " + this.id + ", Date:" + dateString();
	}
	
	public String dateString() {
		return new SimpleDateFormat("yyyy-MM-dd HHmmss").format(this.date);
	}
	
	public String describe() {
		return dateString() + " - " + info;
	}
}
