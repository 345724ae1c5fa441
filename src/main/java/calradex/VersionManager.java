/*
 * Self-update flow for the application jar. checkForNewVersion queries the update script and
 * records any offered version in Common. downloadNewVersion fetches the new jar, copies it to a
 * temporary jar, launches that copy with --upgrade and exits. upgradeApplicationJar replaces the
 * original jar with the downloaded one and relaunches it. HTTP bodies go through streamHttpTo, and
 * progress is appended to an upgrade log.
 */
package calradex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

public class VersionManager
{
	private static File orgFile = new File("CalraDex.jar");
	private static File tmpFile = new File("CalraDexTmp.jar");
	private static File downloadedFile = new File("CalraDexNewVersion.jar");

	

	public static void checkForNewVersion() throws IOException
	{
		// Only the part of the guid before the first '-' is sent
		String startGuid = Common.programGuid.substring(0, Common.programGuid.indexOf('-'));
		String url = Common.getScript("check") + "?guid=" + startGuid + "&version=" + Common.version;
		Log.write("Check version " + url);
		String response = getAsString(url).trim();
		Log.write("Check version returned " + response);
		// The reply is pipe-separated: "1" in the first field plus a second field means a new
		// version, e.g. "1|X|note" sets newVersionReady to X and newVersionMessage to note; any
		// other reply is only logged.
		String[] tokens = response.split("\\|");
		if (tokens.length > 1 && tokens[0].equals("1"))
		{
			Common.newVersionReady = tokens[1];
			if (tokens.length > 2)
			{
				Common.newVersionMessage = tokens[2];
			}

		}
		else
		{
			Log.write("No new version");
		}
	}
	
	public static void downloadNewVersion() throws Exception
	{
		// Delete files left from an earlier download
		Common.tryDelete(tmpFile, 3);
		Common.tryDelete(downloadedFile, 3);
		
		String downloadUrl = Common.getWebSiteRes("CalraDex.jar");
		log("Downloading new version from " + downloadUrl);
		
		downloadToFile(downloadUrl, downloadedFile);

		log("Copying " + downloadedFile.getName() + " to " + tmpFile.getName());
		
		// Copy to tmp file and restart from it in upgrade mode
		Common.copyFile(downloadedFile, tmpFile);
		log("Restarting in upgrade mode");
		
		Common.infoBox("New version downloaded. Press OK to restart", "Info");
		
		// The relaunch runs the temporary copy rather than CalraDex.jar, and this process exits
		// right after.
		Runtime.getRuntime().exec("java -jar " + tmpFile.getName() + " --upgrade");
		
		System.exit(0);
	}
	
	static void upgradeApplicationJar()
	{
		Common.infoBox("Installing CalraDex " + Common.version, "Info");
		try
		{
			// Repeats until the original jar is gone. A successful delete goes straight to the
			// next check, while a failed or throwing delete shows a prompt and is retried after
			// the user presses OK.
			while (orgFile.exists())
			{
				try
				{
					if (orgFile.delete())
						continue;
				}
				catch (Exception e)
				{
				}
				Common.infoBox("Cannot upgrade when " + orgFile.getName() + " is locked. Press OK to try again", "Info");
				
			}
			log("Renaming " + downloadedFile.getName() + " to " + orgFile.getName());
			Common.tryRename(downloadedFile, orgFile, 3);
			
			log("Starting app again");
			Runtime.getRuntime().exec("java -jar " + orgFile.getName());
		}
		catch (Exception ex)
		{
			log("upgradeApplicationJar: " + ex);
		}
		finally
		{
			// Exits whether the relaunch succeeded or threw.
			System.exit(0);
		}
	}

	private static String getAsString(String url) throws MalformedURLException, IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		streamHttpTo(url, os);
		return new String(os.toByteArray(), "UTF-8");
	}
	
	/**
	 * The file stream is closed even when the download throws, which can leave a partial file;
	 * downloadNewVersion deletes such leftovers before its next attempt.
	 */
	private static void downloadToFile(String url, File file) throws Exception
	{
		OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			streamHttpTo(url, os);
		}
		finally
		{
			os.close();
		}
	}


	private static void streamHttpTo(String url, OutputStream os) throws MalformedURLException, IOException
	{
		
		BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());

		byte data[] = new byte[1024];
		int count = 0;
		try
		{
			// read returns -1 at end of stream. The output stream is left open for the caller to
			// close.
			while ((count = in.read(data, 0, 1024)) >= 0)
			{
				os.write(data, 0, count);
			}
		}
		finally
		{
			in.close();
		}
	}
	

	private static void log(String msg)
	{
		try
		{
			String path = StringFunc.pathCombine(Common.logsFolder, "upgradelog.txt") ;
			// Opens the log in append mode for each message; any failure, such as a missing logs
			// folder, is ignored.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(path, true)));
			out.println(msg);
			out.close();
		}
		catch (Exception e)
		{
		}
	}

}
