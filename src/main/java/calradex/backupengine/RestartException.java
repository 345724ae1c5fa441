package calradex.backupengine;

/**
 * Throw this exception in order to signal that app cannot restart now do to failing condition
 * It can be retuyried later
 *
 *
 */
@SuppressWarnings("serial")
public class RestartException extends Exception {
	public RestartException(String msg) {
		super(msg);
	}
}
