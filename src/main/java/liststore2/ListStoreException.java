/*
 * Checked exception with a message and an optional underlying cause.
 */
package liststore2;

public class ListStoreException extends Exception {

	public ListStoreException(String msg) {
		super(msg);
	}

	public ListStoreException(String msg, Exception ex) {
		super(msg, ex);
	}


}
