/*
 * Thin wrapper over java.util.Base64; with lineSep the MIME encoder is used, which breaks lines
 * every 76 characters.
 */
package calradex.cryptography;

public class Base64 {

	public static String encodeToString(byte[] bytes, boolean lineSep) {
		if (lineSep)
			return java.util.Base64.getMimeEncoder().encodeToString(bytes);
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String str) {
		// The MIME decoder ignores line breaks, so output from both encoders decodes.
		return java.util.Base64.getMimeDecoder().decode(str);
	}
}
