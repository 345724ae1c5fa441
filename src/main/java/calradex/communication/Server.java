/*
 * Listening thread, started only when settings enable server mode. It binds the adapted port, then
 * accepts one socket at a time and runs the whole logon on this thread before the next accept, so
 * a stalled client holds the loop up to its 30-second read timeout. A successful logon hands the
 * socket to ConnectionManager; each failure closes it. Static counters and flags feed getStatus.
 */
package calradex.communication;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import calradex.Log;
import calradex.SocketHelper;
import calradex.communication.packets.Handshake;
import calradex.cryptography.CryptoHelper;
import calradex.domain.Settings;
import calradex.domain.User;
import calradex.storage.DomainRepository;

public class Server extends Thread {

	public static int connectionsAttempts;
	public static int connectioncAttemptsSuccesed;
	public static volatile boolean running;
	public static volatile String notRunningReason;
	ServerSocket serverSocket;

	public static String getStatus(){
		if (notRunningReason != null)
			return "Not started. Reason: " + notRunningReason;
		if (!running)
			return "Not started";
		return "Started. Logins/Attempts : " + connectioncAttemptsSuccesed + "/" + connectionsAttempts;
	}
	
	public void startIfEnabled() {
		if (DomainRepository.instance.settings.runAsServer)
			start();
	}
	
	@Override
	public void run() {
		setName("ServerThread");
		
		Settings settings = DomainRepository.instance.settings;
		
		try {
			int port = PortAdapter.adapt(settings.serverPort);
			serverSocket = new ServerSocket(port);
			// accept then throws SocketTimeoutException every 60 seconds; the loop ignores it and
			// rechecks running.
			serverSocket.setSoTimeout(60 * 1000);
			running = true;
			Log.write("Server started on port " + port);
		} catch (IOException ex) {
			// getStatus checks this reason before running, so a bind failure is reported with its
			// cause.
			notRunningReason = ex.getMessage();
			Log.write("Port " + settings.serverPort + " is in user, server not started");
			return;
		}

		Socket socket = null;
		
		while (running) {

			try {
				socket = serverSocket.accept();
				socket.setSoTimeout(30 * 1000);
				connectionsAttempts++;

				String remoteIp = socket.getInetAddress().getHostAddress();
				Log.write("New client from " + remoteIp);

				Logon(socket);
				connectioncAttemptsSuccesed++;

			} catch (NoUserException ex) {
				Log.write("Unknown user connect");
				SocketHelper.close(socket);
			} catch (SelfConnectException ex) {
				Log.write("Self Connect detected");
				SocketHelper.close(socket);
			} catch (SocketTimeoutException e) {
				//no client contacted after wait
			} catch (Exception ex) {
				Log.write("Unexpected Error ", ex);
				SocketHelper.close(socket);
			}
		}

	}

	/**
	 * Mutual authentication: the client proves its access key against our salt,
	 * then we prove ours against the client's salt.
	 */
	private void Logon(Socket socket) throws Exception {

		LogonState ls = new LogonState();

		SharedLogonLogic.writeMagicHeader(socket.getOutputStream());
		ls.begin(socket);
		
		Handshake hs = new Handshake(null);
		hs.salt = ls.salt;
		ls.send(hs);

		// **************************************************

		Handshake hsClientLogon = ls.read();
		String clientSalt = hsClientLogon.salt;

		boolean accessDenied = false;
		// The client's hash is checked against our salt. If nothing matches, the program id is
		// used only to find the user, so the failed attempt can be recorded and a second session
		// refused; access is still denied below.
		User user = DomainRepository.instance.getUserByAccesskey(ls.salt, hsClientLogon.saltAndPasswordHashed);
		if (user == null) {
			accessDenied = true;
			user = DomainRepository.instance.getUserByProgramId(hsClientLogon.programGuid);
		}

		if (user == null){
			ls.sendError(SharedLogonLogic.wrongAccessKey);
			throw new NoUserException();
		}
		
		// The online check and the connection registration both happen while holding this user's
		// lock, so other code that locks logonsynch cannot run between them.
		synchronized (user.logonsynch) {
		
			if (user.isOnline){
				ls.sendError(SharedLogonLogic.alreadyConnected);
				throw new Exception("Client tried to logon but is already connceted :" + user.id);
			}
	
			if (accessDenied) {
				user.logonInfo.loginFailed("Wrong access key");
				ls.sendError(SharedLogonLogic.wrongAccessKey);
				throw new NoUserException();
			}
	
			// We accept the client first, then prove our key by hashing the client's salt with the
			// user's access key; logonThrowIfNot throws unless the client replies ok.
			ls.sendLogonSucceded(user);
	
			Handshake hsLogon = new Handshake(null);
			hsLogon.saltAndPasswordHashed = CryptoHelper.getHash(clientSalt + user.getAccessKey());
			
			ls.logonThrowIfNot(hsLogon);
			ls.finish(user);
	
			Log.write("User logged on " + user);
			ConnectionManager.instance.addConnection(user, socket);
		
		}
	}	

}
