/*
 * Checked exception with no fields, constructors or message of its own.
 */
package calradex.storage;

public class AlreadyAddedException extends Exception {

}
