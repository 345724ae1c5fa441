package calradex.communication.packets;

import calradex.Common;

/*
 * The packets of the logon. Each one carries the programGuid of the side that sends it.
 */
public class Handshake
{
	public String status;
	public String salt;
	public String saltAndPasswordHashed;
	public String programGuid;
	public long bytesAllowed;
	public long bytesUsed;

	public Handshake(){}

	public Handshake(String status) {
		this.status=status;
		this.programGuid=Common.programGuid;
	}

	public boolean is(String status) {
		return status.equals(this.status);
	}

	@Override public String toString() {
		return "Handshake [status=" + status + ", bytesAllowed=" + bytesAllowed + ", bytesUsed=" + bytesUsed + "]";
	}
}
