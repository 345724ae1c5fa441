/*
 * A checked exception that carries a command from PacketError (RESTART or ABORT), a message and a
 * numeric code. The constructor is private, so instances come only from the static helpers, and
 * each helper throws at once instead of returning.
 */
package calradex;

import calradex.communication.packets.PacketError;

class ProcessException extends Exception {

	String cmd;
	int code;
	private ProcessException(String cmd, String msg, int code) {
		super(msg);
		this.cmd = cmd;
		this.code = code;
	}

	/**
	 * The code defaults to 0 for restarts and for aborts that give no code.
	 */
	public static void makeRestartException(String msg) throws ProcessException {
		throw new ProcessException(PacketError.RESTART, msg,0);
	}

	public static void makeAbortException(String msg) throws ProcessException {
		throw new ProcessException(PacketError.ABORT, msg,0);
	}

	public static void makeAbortException(String msg,int code) throws ProcessException {
		throw new ProcessException(PacketError.ABORT, msg,code);
	}

	public static void wrongVersionSentRestart() throws ProcessException {
		// Signals a restart when a version mismatch suggests overlapping backups.
		makeRestartException("Aborting since multiple backups might be running simultaneously.");
	}
}
