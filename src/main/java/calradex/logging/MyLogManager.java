/*
 * Log manager whose reset does nothing, so logging keeps working through the standard shutdown
 * reset until resetFinally runs the real one.
 */
package calradex.logging;

import java.util.logging.LogManager;

import calradex.Log;

public final class MyLogManager extends LogManager {
	public MyLogManager() {
		instance = this;
	}
	public static MyLogManager instance;
	@Override
	public void reset() {
	}
	
	public void resetFinally() {
		Log.write("Shutdown logger");
		super.reset();
	}

}
