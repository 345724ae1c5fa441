/*
 * Wraps one AES/CBC/PKCS5Padding cipher that the constructor fixes to either encrypt or decrypt.
 * It turns UTF-8 strings into ciphertext, as Base64 text or raw bytes, and back again. An instance
 * built with encrypt true serves only the encrypt methods, so decrypting needs a second instance
 * built from the same password. The methods are synchronized because they share the one cipher,
 * and each doFinal resets it for the next message.
 */
package calradex.cryptography;

import javax.crypto.Cipher;

public class StringEncrypter
{
	Cipher ecipher;

	public StringEncrypter(String password, boolean encrypt) throws Exception
	{
		ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		ecipher.init(mode, CryptoHelper.BuildSecretKey(password), CryptoHelper.BuildIvParameterSpec());
	}

	public synchronized String encrypt(String message) throws RuntimeException
	{
		try
		{
			// A null message passes through as null instead of throwing.
			if (message == null) return null;
			// Encode the string into bytes using utf-8
			byte[] utf8 = message.getBytes("UTF-8");

			// Encrypt
			byte[] enc = ecipher.doFinal(utf8);

			// Encode bytes to base64 to get a string
			return Base64.encodeToString(enc, false);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Unlike encrypt, this lets failures propagate unwrapped, such as a padding error when the
	 * password differs.
	 */
	public synchronized String decrypt(String message) throws Exception
	{
		if (message == null) return null;
		// Decode base64 to get bytes
		byte[] dec = Base64.decode(message);

		// Decrypt
		byte[] utf8 = ecipher.doFinal(dec);

		// Decode using utf-8
		return new String(utf8, "UTF-8");
	}

	public synchronized byte[] encryptToBytes(String message) throws RuntimeException
	{
		try
		{
			byte[] utf8 = message.getBytes("UTF-8");
			return ecipher.doFinal(utf8);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public synchronized String decryptFromBytes(byte[] bytes) throws RuntimeException
	{
		try
		{
			byte[] utf8 = ecipher.doFinal(bytes);
			return new String(utf8, "UTF-8");
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
