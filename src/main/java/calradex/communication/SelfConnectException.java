/*
 * Package-private checked exception that carries no message or cause.
 */
package calradex.communication;

class SelfConnectException extends Exception {

}
