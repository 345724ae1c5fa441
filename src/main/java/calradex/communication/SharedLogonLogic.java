/*
 * Defines the status strings and the fixed-length header each side sends before the Kryo
 * handshake. The header is the magic string followed by the three-character version in x.y form.
 * writeMagicHeader refuses any other byte length. validateMagicHeader reads exactly that many
 * bytes, then checks the magic and then the version.
 */
package calradex.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import calradex.Common;
import calradex.SocketHelper;

public class SharedLogonLogic {

	final static String magicHeader = "StJGBOF9ht";

	final static String ok = "ok";
	final static String selfConnect = "self connect";
	final static String wrongAccessKey = "wrong access key";
	final static String alreadyConnected = "already connected";

	final static int headerLength = magicHeader.length()+3; //"n.m" - current protocol version
	
	public static void writeMagicHeader(OutputStream os)throws IOException {
		
		if (Common.protocolVersion.length() != 3){
			throw new RuntimeException("Version format must be x.y but is " + Common.protocolVersion);
		}
		
		String str = magicHeader + Common.protocolVersion;
		// A three-character version that encodes to more than three UTF-8 bytes fails here.
		byte[] bytes = str.getBytes("UTF-8");
		if (bytes.length != headerLength) {
			throw new RuntimeException("Header to sent must be "+headerLength+" bytes");
		}
		
		os.write(bytes);
	}

	public static void validateMagicHeader(InputStream is) throws IOException {
		byte[] buffer = new byte[headerLength];
		int read = SocketHelper.readToArray(is, buffer);
		if (read != buffer.length) {
			throw new RuntimeException("Header read must be "+headerLength+" bytes");
		}
		
		String str = new String(buffer,"UTF-8");
				
		String receivedMagic = str.substring(0, magicHeader.length());
		String receivedVersion = str.substring(magicHeader.length(), headerLength);
		
		if (!receivedMagic.equals(magicHeader)) {
			throw new RuntimeException("Wrong magicHeader: " + receivedMagic);
		}
		
		if (!receivedVersion.equals(Common.protocolVersion)) {
			String s = "Wrong protocol version " + receivedVersion;
			// Plain string comparison decides which side is older: received 1.2 against local 1.3
			// compares lower, so the remote is told to upgrade.
			s += receivedVersion.compareTo(Common.protocolVersion) < 0 ? ". Remote should upgrade CalraDex" : ". You should upgrade CalraDex";  
			throw new RuntimeException(s);
		}
	}	
}
