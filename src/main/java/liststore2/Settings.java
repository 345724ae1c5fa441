/*
 * Holds the rolling-file size limit, 1,048,576 bytes by default.
 */
package liststore2;

public class Settings {

	public int rollingFilesMaxSizeInBytes = 1024*1024; 
	
}
