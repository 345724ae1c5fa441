/*
 * IOException subtype carrying only a message, so IOException handlers also catch it.
 */
package calradex.communication.streams;

import java.io.IOException;

public class ConnectionLostException extends IOException
{
	public ConnectionLostException(String msg){
		super(msg);
	}
}
