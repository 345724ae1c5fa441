/*
 * Static helpers for socket and stream I/O: filling a byte array from a stream, comparing two
 * files block by block, and closing sockets and streams while discarding any exception the close
 * throws.
 */
package calradex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class SocketHelper
{
	/**
	 * Asks for the whole buffer; the returned count is below its length if the stream ends first.
	 */
	public static int readToArray(InputStream is, byte[] buffer) throws IOException
	{
		return readToArray(is, buffer, buffer.length);
	}

	public static boolean binaryEquals(String path1, String path2) throws IOException
	{
		File aFile = new File(path1);
		File bFile = new File(path2);
		
		// Both files are read in 32 KiB rounds, and the comparison ends when the first file
		// reports end of stream; it is true only if the second ends in that same round.
		int BLOCK_SIZE = 32*1024;
		try (InputStream aStream = new FileInputStream(aFile); InputStream bStream = new FileInputStream(bFile))
		{
			byte[] aBuffer = new byte[BLOCK_SIZE];
			byte[] bBuffer = new byte[BLOCK_SIZE];
			do
			{
				int aByteCount = aStream.read(aBuffer, 0, BLOCK_SIZE);
				int bByteCount = bStream.read(bBuffer, 0, BLOCK_SIZE);
				if (aByteCount < 0)
				{
					return bByteCount < 0;
				}
				if (aByteCount != bByteCount || !Arrays.equals(aBuffer, bBuffer))
				{
					return false;
				}
				
			} while(true);
		}
	}
	
	public static int readToArray(InputStream is, byte[] buffer, int length) throws IOException
	{
		
		int index = 0;
		while (index != length)
		{
			// Each read asks for at most 131072 bytes, so for length 300000 the requests are
			// 131072, 131072 and 37856 when the stream fills each one. On end of stream the loop
			// stops early and the count read so far is returned.
			int bytesToRead = Math.min(131072, length - index);
			
			int read = is.read(buffer, index, bytesToRead);
			if (read == -1)
				break;
			index += read;
		}
		return index;
	}

	public static void close(Socket socket, boolean trace)
	{
		try
		{
			if (trace)
				Log.write("Closing socket");
			if (!socket.isClosed())
				socket.close();
		}
		catch (Exception e)
		{
		}
	}

	public static void safeClose(Socket connected)
	{
		try
		{
			connected.close();
		}
		catch (Exception e)
		{
		}
	}

	public static void close(Socket socket)
	{
		close(socket, true);
	}
	
	public static void close(OutputStream os)
	{
		try
		{
			os.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public static void close(InputStream is)
	{
		try
		{
			is.close();
		}
		catch (Exception e)
		{
		}
	}
	
}
