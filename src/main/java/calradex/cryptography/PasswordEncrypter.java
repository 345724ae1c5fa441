package calradex.cryptography;

import javax.crypto.Cipher;

public class PasswordEncrypter
{

	Cipher ecipherEnc;
	Cipher ecipherDec;

	char[] charPwd = new char[] {
			'P' ,
			'L' ,
			'A' ,
			'C' ,
			'E' ,
			'H' ,
			'O' ,
			'L' ,
			'D' ,
			'E' ,
			'R' };

	public static PasswordEncrypter instance;

	public static void init() throws Exception
	{
		instance = new PasswordEncrypter();
	}

	public PasswordEncrypter() throws Exception
	{
		String pass = String.valueOf(charPwd);

		// Must match the one in the encryption process:
		ecipherEnc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		ecipherEnc.init(Cipher.ENCRYPT_MODE, CryptoHelper.BuildSecretKey(pass), CryptoHelper.BuildIvParameterSpec());

		// Must match the one in the encryption process:
		ecipherDec = Cipher.getInstance("AES/CBC/PKCS5Padding");
		ecipherDec.init(Cipher.DECRYPT_MODE, CryptoHelper.BuildSecretKey(pass), CryptoHelper.BuildIvParameterSpec());
	}

	public synchronized String encrypt(String message)
	{
		try
		{
			if (message == null || message.length() == 0) return "";
			// Encode the string into bytes using utf-8
			byte[] utf8 = message.getBytes("UTF-8");

			// Encrypt
			byte[] enc = ecipherEnc.doFinal(utf8);

			// Encode bytes to base64 to get a string
			return Base64.encodeToString(enc, false);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public synchronized String decrypt(String message)
	{
		try
		{
			if (message == null || message.length() == 0) return "";

			// Decode base64 to get bytes
			byte[] dec = Base64.decode(message);

			// Decrypt
			byte[] utf8 = ecipherDec.doFinal(dec);

			// Decode using utf-8
			return new String(utf8, "UTF-8");
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
}
