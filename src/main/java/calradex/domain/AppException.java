/*
 * Checked exception that carries only a message, which is passed to the Exception constructor.
 */
package calradex.domain;

public class AppException extends Exception
{

	public AppException(String msg)
	{
		super(msg);
	}

}
