/*
 * Package-private checked exception whose only constructor requires a message.
 */
package calradex.communication;

class NotCompatibleException extends Exception {
	public NotCompatibleException(String msg){
		super(msg);
	}
}
