/*
 * Package-private checked exception without a message, cause or extra fields.
 */
package calradex.communication;

class WrongAccessKeyException extends Exception {

}
