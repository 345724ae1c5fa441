/*
 * XML adapter between byte arrays and Base64 text; unmarshal uses the MIME decoder, which skips
 * line breaks, while marshal writes one unbroken line.
 */
package liststore;

import java.util.Base64;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class Base64Adapter extends XmlAdapter<String, byte[]> {

	@Override
	public byte[] unmarshal(String value) {
		return Base64.getMimeDecoder().decode(value);
	}

	@Override
	public String marshal(byte[] value) {
		return Base64.getEncoder().encodeToString(value);
	}
}
