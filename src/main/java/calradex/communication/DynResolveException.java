/*
 * Checked exception used when a user's host has no resolved address.
 */
package calradex.communication;

@SuppressWarnings("serial")
class DynResolveException extends Exception {

}
