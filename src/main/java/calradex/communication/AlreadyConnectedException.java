/*
 * Checked exception that the connect loop reports as an "Already connected" logon failure.
 */
package calradex.communication;

@SuppressWarnings("serial")
class AlreadyConnectedException extends Exception {}
