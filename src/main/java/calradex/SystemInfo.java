/*
 * Builds one line describing the operating system, the Java runtime, JVM memory and processor
 * count from system properties and Runtime, with sizes formatted by Common.bytesToString.
 */
package calradex;

public class SystemInfo {

	public String Info() {
		Runtime rt = Runtime.getRuntime();
		StringBuilder sb = new StringBuilder();
		sb.append("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
		sb.append(", Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
		// max is the heap limit, total the heap reserved now, and free the unused part of total.
		sb.append(", Memory max/total/free: " + Common.bytesToString(rt.maxMemory()) + " / " + Common.bytesToString(rt.totalMemory()) + " / " + Common.bytesToString(rt.freeMemory()));
		sb.append(", Processors: " + rt.availableProcessors());
		return sb.toString();
	}
}
