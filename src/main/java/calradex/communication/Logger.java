/*
 * Optional packet trace: while the static flag is set, logs the direction label and packet class
 * name, adding toString() only for BackupEnd.
 */
package calradex.communication;

import calradex.Log;
import calradex.communication.packets.BackupEnd;
import calradex.communication.packets.SocketPacket;

public class Logger {

	static boolean active = false; //verbose
	
	public static void log(String readOrWrite, SocketPacket sp){
		
		if (!active){
			return;//noisy
		}
		
		String classname = sp.getClass().getName();
		String extra = "";
		if (sp instanceof BackupEnd){
			extra = " -> " + sp.toString();
		}
		Log.write(readOrWrite + ": " + classname + extra);
	}
	
}
