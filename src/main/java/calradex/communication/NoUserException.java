/*
 * Package-private checked exception with no message, usable only within this package.
 */
package calradex.communication;

class NoUserException extends Exception {

}
