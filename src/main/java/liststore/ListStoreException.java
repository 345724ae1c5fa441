/*
 * Checked exception for store failures, optionally wrapping the underlying cause.
 */
package liststore;

public class ListStoreException extends Exception {

	public ListStoreException(String message) {
		super(message);
	}
	public ListStoreException(String message, Exception innerException) {
		super(message, innerException);
	}
}
