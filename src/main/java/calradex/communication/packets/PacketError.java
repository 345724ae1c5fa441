/*
 * Packet carrying a command string, error text and a numeric code.
 */
package calradex.communication.packets;

public class PacketError extends SocketPacket
{
	public int id;

	public int code;
	public static int CODE_BACKUP_NOT_FOUND=1;
	public static String ABORT="ABORT";
	public static String RESTART="RESTART";

	public String errorText;
	public String cmd;
	public PacketError(){}
	/**
	 * Delegates with code 0, which differs from CODE_BACKUP_NOT_FOUND, whose value is 1.
	 */
	public PacketError(String cmd, String text){
		this(cmd, text, 0);
	}
	public PacketError(String cmd, String text, int code){
		this.cmd=cmd;
		this.errorText=text;
		this.code=code;
	}
}
