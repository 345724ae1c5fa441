/*
 * Splits a file into chunks, hashes each raw chunk with Murmur3, and produces a compressed,
 * AES-encrypted copy with an Adler32 of that copy. Callers call setFile first, then ReadNextChunk
 * until it returns false. After each true result, compressAndEncryptCurrentChunk returns that
 * chunk's payload. The shared buffer and bytesReadInCurrentChunk carry the chunk between those two
 * calls, and closeCurrentFile closes the input.
 */
package calradex.cryptography;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import calradex.Common;
import calradex.Log;
import calradex.SocketHelper;
import calradex.domain.Hash;

/*
 * Files are read in chunks: the first chunk is 512k, every following chunk is 2M.
 */

public class FileHashAndEncrypter
{

	public static final int CHUNK_SIZE_FIRST = 512 * 1024;
	public static final int CHUNK_SIZE = 2 * 1024 * 1024;

	byte[] buffer = new byte[CHUNK_SIZE];

	ByteBuffer murmur3HashBuffer = ByteBuffer.allocate(16);
	public Hash currentHash;
	public int currentAlder32;
	public int bytesReadInCurrentChunk;
	public long totalBytes;
	public long totalBytesRead;

	ByteArrayOutputStream os = new ByteArrayOutputStream();
	Deflater compresser;
	InputStream is;
	MessageDigest sha;

	Cipher ecipher;

	File file;
	boolean firstRead;
	String password;
	Checksum checksum = new Adler32();

	public FileHashAndEncrypter(String password) throws RuntimeException
	{
		compresser = new Deflater();
		compresser.setLevel(Deflater.BEST_SPEED);

		try
		{
			// Must match the one in the encryption process:
			ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			ecipher.init(Cipher.ENCRYPT_MODE, CryptoHelper.BuildSecretKey(password), CryptoHelper.BuildIvParameterSpec());
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}

	}

	public void closeCurrentFile()
	{
		SocketHelper.close(is);
	}

	public void setFile(File file, int startIndex) throws IOException
	{
		totalBytesRead = 0;
		totalBytes = file.length();
		firstRead = startIndex == 0;

		is = new FileInputStream(file);

		if (startIndex > 0)
		{
			// Byte offset of chunk startIndex: for example, startIndex 3 gives 512 KiB + 2 × 2 MiB
			// = 4,718,592. The long cast keeps the product from overflowing int. firstRead is
			// false here, so the next read is a full 2 MiB chunk.
			long offset = CHUNK_SIZE_FIRST + (startIndex - 1) * (long) CHUNK_SIZE;
			Log.write("Skipping bytes: " + offset);
			is.skip(offset);
		}
	}

	public byte[] compressAndEncryptCurrentChunk() throws IOException, InterruptedException
	{
		os.reset();
		compresser.reset();
		// Data flows deflate → cipher → os; the wrappers are rebuilt on each call around the
		// shared compresser and cipher.
		CipherOutputStream cos = new CipherOutputStream(os, ecipher);
		DeflaterOutputStream dos = new DeflaterOutputStream(cos, compresser);

		int writeChunkSize = 50 * 1024, written;
		for (int index = 0; index < bytesReadInCurrentChunk; index += written)
		{
			written = Math.min(writeChunkSize, bytesReadInCurrentChunk - index);
			dos.write(buffer, index, written);
		}
		// Closing finishes the deflate stream and makes CipherOutputStream call doFinal, which
		// adds padding and returns the cipher to its initialised state. The next chunk therefore
		// starts again from the same key and IV, matching FileHashAndDecrypter.appendToFile.
		dos.close();

		byte[] bytes = os.toByteArray();
		checksum.reset();
		checksum.update(bytes, 0, bytes.length);
		// The Adler32 covers the encrypted bytes, not the raw chunk, and the cast keeps its low 32
		// bits.
		currentAlder32 = (int) checksum.getValue();

		return os.toByteArray();
	}

	// returns false if file has ended
	public boolean ReadNextChunk() throws Exception
	{
		int chunkSize = firstRead ? CHUNK_SIZE_FIRST : CHUNK_SIZE;
		bytesReadInCurrentChunk = readToArray(is, buffer, chunkSize);
		totalBytesRead += bytesReadInCurrentChunk;
		// An empty first read still counts as a chunk, so an empty file yields one chunk of zero
		// bytes; on any later read, zero bytes means end of file.
		if (bytesReadInCurrentChunk == 0 && !firstRead) return false;

		firstRead = false;
		long[] r = Murmur3.hash128(buffer, bytesReadInCurrentChunk, 0);
		currentHash = new Hash(r[0], r[1]);

		return true;
	}

	public static int readToArray(InputStream is, byte[] buffer, int length) throws IOException, InterruptedException
	{
		int index = 0, bytesToRead, read;
		while (index != length)
		{
			// Reads at most 128 KiB per call and throttles on each read result; a return shorter
			// than length only happens when the stream ends.
			bytesToRead = Math.min(128 * 1024, length - index);
			read = is.read(buffer, index, bytesToRead);// 128k
			Throttler.diskReadInstance.throttle(read);
			if (read == -1) break;

			index += read;
		}
		return index;

	}

	public String getProgress()
	{
		double p = (double) totalBytesRead / totalBytes;
		return Common.doubleToStr(p * 100, 2) + "%";
	}

}
