/*
 * Decrypts AES/CBC ciphertext and inflates the result into a file, handling one block per
 * appendToFile call. The constructor opens the output stream and builds the key, IV and cipher.
 * appendToFile decrypts in slices, feeds each slice to the Inflater and writes what it yields.
 * close releases both the Inflater and the stream, so no append may follow it.
 */
package calradex.cryptography;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import calradex.Log;

public class FileHashAndDecrypter
{

	File file;
	OutputStream fos;
	Inflater inflater;

	Cipher cipher;
	SecretKeySpec key;
	IvParameterSpec ivParameterSpec;

	int decryptChunkSize = 64 * 1024;
	/**
	 * Holds up to 128 KiB of inflated output per inflate call; larger output is drained by the
	 * loops that call inflate until it returns 0.
	 */
	byte[] decompressBuffer = new byte[decryptChunkSize * 2];

	public FileHashAndDecrypter(File file, String password) throws Exception
	{
		this(file, password, false);
	}

	public FileHashAndDecrypter(File file, String password, boolean append) throws Exception
	{
		this.file = file;
		fos = new FileOutputStream(file, append);

		key = CryptoHelper.BuildSecretKey(password);

		// Initialization vector
		ivParameterSpec = CryptoHelper.BuildIvParameterSpec();

		// Must match the one in the encryption process:
		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		inflater = new Inflater();
	}

	public void appendToFile(byte[] data) throws Exception
	{
		// Re-initialising with the same key and IV on every call means each data array must be a
		// complete ciphertext on its own. Resetting the Inflater likewise means each array is a
		// separate deflate stream.
		cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
		inflater.reset();

		int offset = 0, b = 0;
		while (offset < data.length)
		{
			int byteLeft = data.length - offset;
			int len = Math.min(decryptChunkSize, byteLeft);
			byte[] result = cipher.update(data, offset, len);
			offset += len;

			inflater.setInput(result);

			while ((b = inflater.inflate(decompressBuffer)) != 0)
			{
				fos.write(decompressBuffer, 0, b);
			}
		}

		// doFinal decrypts the last buffered block and strips the PKCS5 padding; those bytes are
		// inflated and written the same way as the slices above.
		inflater.setInput(cipher.doFinal());

		while ((b = inflater.inflate(decompressBuffer)) != 0)
		{
			fos.write(decompressBuffer, 0, b);
		}

	}

	public void close()
	{
		inflater.end();
		try
		{
			fos.close();
		}
		catch (IOException e)
		{
			Log.write("Could not close " + file.getAbsolutePath());
		}
	}
}
