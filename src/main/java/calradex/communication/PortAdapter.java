/*
 * Returns testPort instead of the given port whenever testPort is positive; otherwise the port
 * passes through unchanged.
 */
package calradex.communication;

import calradex.Log;

public class PortAdapter {

	public static int testPort;
	
	public static int adapt(int port){
		if (testPort > 0){
			Log.write("Using test port "+testPort);
			return testPort;
		}
		return port;
	}
	
}
