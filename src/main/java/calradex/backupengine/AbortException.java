/*
 * Checked exception that carries only a message string.
 */
package calradex.backupengine;

public class AbortException extends Exception
{
	public AbortException(String msg)
	{
		super(msg);
	}
}
