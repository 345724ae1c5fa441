/*
 * Derives a 128-bit AES key from a password by appending a constant suffix, hashing the UTF-8
 * bytes with SHA-1 and keeping the first 16 bytes. It also supplies a constant 16-byte IV and
 * renders SHA-1 digests of strings as uppercase hex.
 */
package calradex.cryptography;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper
{
	// the password gets a fixed salt appended before hashing
	public static byte[] passwordHasedAndSaltedAndCuttedTo128bit(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		password += "passwordHasedAndSaltedAndCuttedTo128bit";
		byte[] key = (password).getBytes("UTF-8");
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		key = sha.digest(key);
		return Arrays.copyOf(key, 16); // use only first 128 bit
	}

	public static SecretKeySpec BuildSecretKey(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		// The same password always yields the same key, so encrypters and decrypters built from
		// one password match.
		byte[] key = passwordHasedAndSaltedAndCuttedTo128bit(password);
		SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

		return secretKey;
	}

	public static IvParameterSpec BuildIvParameterSpec()
	{
		// Encryption and decryption both get this same IV, which CBC decryption needs in order to
		// recover the first block.
		byte[] iv = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		return new IvParameterSpec(iv);
	}

	public static String getHashFromDigest(byte[] digest)
	{
		// Signum 1 reads the bytes as a non-negative number, so no minus sign appears. The format
		// pads with zeros to at least 32 hex digits.
		BigInteger bi = new BigInteger(1, digest);
		return String.format("%1$032X", bi);
	}

	public static String getHash(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{
		byte[] bytesOfMessage = s.getBytes("UTF-8");
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] thedigest = md.digest(bytesOfMessage);
		return getHashFromDigest(thedigest);
	}

}
