/*
 * Background loop that opens outgoing connections to users who are ready and hands each logged-on
 * socket to ConnectionManager. For each user, while holding that user's logonsynch lock, it
 * resolves the host, connects, runs a two-way challenge-response logon over the access key, then
 * registers the connection. Each failure is sorted by exception type into a log text, a
 * loginFailed reason and a pause before the next attempt. Each pass over all users ends with a
 * two-second sleep.
 */
package calradex.communication;

import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;

import calradex.Common;
import calradex.DynDnsManager;
import calradex.InterruptibleThread;
import calradex.Log;
import calradex.SocketHelper;
import calradex.communication.packets.Handshake;
import calradex.cryptography.CryptoHelper;
import calradex.domain.HostAndPort;
import calradex.domain.User;
import calradex.storage.DomainRepository;

/**
 * Manager of outgoing connection pool to other clients
 *
 *
 */
public class ClientConnector extends InterruptibleThread{

	public ClientConnector() {
		super("ClientConnector", false);
	}

	/**
	 * A static host is returned as it is. A dynamic host is looked up again only when
	 * resolveDynHostNow allows it, and a failed lookup is logged while the previous address is
	 * kept.
	 */
	private HostAndPort resolveHostAndPort(User user) throws DynResolveException {
		if (user.hasStaticHost()) {
			return user.getHostAndPort();
		}
				
		if (user.getHostAndPort().resolveDynHostNow()) {
			
			try {
				HostAndPort hap = DynDnsManager.getIp(user.ip, user.port);				
				user.setHostAndPort(hap);
				Log.write("Dynamic host resolved: " +hap.describe());
			} catch(Exception e) {
				Log.write("Dynamic host cannot be resolved: " + e.getMessage());
				//in case of exception, reuse old resolok host
			}
		}
		
		// This check runs both when no lookup was due and after a failed lookup, so an address
		// that was never resolved ends the attempt with DynResolveException.
		if (user.getHostAndPort().isNotResolved())
			throw new DynResolveException();
		
		return user.getHostAndPort();
	}
	
	@Override
	public void loopImpl() throws InterruptedException {
		for (User user : DomainRepository.instance.users) {
			synchronized (user.logonsynch) {
				if (!user.isReadyForConnect())
					continue;
				
				Socket socket = null;
				String strlog = null;
				try {
					HostAndPort hostAndPort = resolveHostAndPort(user);
					Log.write("Try connect to " + hostAndPort.describe());
					socket = new Socket(hostAndPort.host, hostAndPort.port);
					// The 30-second read timeout keeps a silent peer from blocking the handshake;
					// the SocketTimeoutException that results falls into the generic branch, which
					// sets a 20-second pause.
					socket.setSoTimeout(30000);
					Logon(socket, user);
					Log.write("Connected");
					ConnectionManager.instance.addConnection(user, socket);
				} catch (Exception ex) {
					// The default pause is 120 seconds; only exceptions not named below shorten it
					// to 20.
					int pause = 120;
					SocketHelper.safeClose(socket);
					if (ex instanceof ConnectException) {
						// An offline server only sets the log text; logonInfo gets no loginFailed
						// call in this case.
						strlog = "Server is offline";
					} else if (ex instanceof SelfConnectException) {
						//Trying to connect to self, suspend connection
						user.isSelf = true;
					} else if (ex instanceof DynResolveException) {
						user.logonInfo.loginFailed("Failed dynamic host resolve");
					} else if (ex instanceof UnknownHostException) {
						user.logonInfo.loginFailed(user.getHostAndPort().describe() + " does not exists");
					} else if (ex instanceof NotCompatibleException) {
						user.logonInfo.loginFailed(ex.getMessage());
					}else if (ex instanceof AlreadyConnectedException) {
						user.logonInfo.loginFailed("Already connected");
					} else if (ex instanceof WrongAccessKeyException) {
						user.logonInfo.loginFailed("Wrong access key");
					} else {
						pause = 20;
						strlog = ex.toString();
						user.logonInfo.loginFailed(ex.getMessage());							
					}
					
					// The named cases other than the offline server and the generic branch leave
					// strlog null, so the log shows the exception class name instead.
					if (strlog == null)
						strlog = ex.getClass().getName();
					
					user.doNotTryConnectionWithinSeconds(pause);
					Log.write("Connect error: " + strlog);
				} 
			}
		}

		Thread.sleep(2000);
	}


	private void Logon(Socket socket, User user) throws Exception {
		LogonState state = new LogonState();
		readFirstPacketFromServerValidateHeader(socket, user);
		state.begin(socket);

		//prove server that i have correct access key
		//I receive challenge and send hashed challenge
		Handshake hsStart = state.read();
		// A matching program GUID means the peer is this same program. The resulting
		// SelfConnectException marks the user as self.
		if (Common.programGuid.equals(hsStart.programGuid)) {
			state.sendError("self connect");
			throw new SelfConnectException();
		}


		Handshake hsLogon = new Handshake(null);
		// Proves this side knows the key by hashing the server's salt followed by the access key,
		// and sends this side's own salt as a challenge in return.
		hsLogon.saltAndPasswordHashed = CryptoHelper.getHash(hsStart.salt + user.getAccessKey());
		hsLogon.salt = state.salt;
		state.logonThrowIfNot(hsLogon);


		//server must prove that it has correct access key too
		//I send challenge and expect properly hashed response
		Handshake hsServerLogon = state.read();
		String expectedValue =  CryptoHelper.getHash(state.salt + user.getAccessKey());

		// The server must return the hash of this side's salt followed by the key. On a mismatch,
		// an error is sent first, and the plain Exception then takes the generic branch with its
		// 20-second pause.
		if (!hsServerLogon.saltAndPasswordHashed.equals(expectedValue)) {
			state.sendError("wrong access key");
			throw new Exception("Very unexpected, server may be evil");
		}

		//Server accepted me, i may send logon succeded to it
		state.sendLogonSucceded(user);
		state.finish(user);
	}

	/**
	 * Any failure while reading the header, I/O errors included, is rewrapped as
	 * NotCompatibleException with the original message, which the loop stores as the loginFailed
	 * reason.
	 */
	private void readFirstPacketFromServerValidateHeader(Socket socket, User user) throws NotCompatibleException {
			try {
				SharedLogonLogic.validateMagicHeader(socket.getInputStream());
			} catch (Exception e) {
				throw new NotCompatibleException(e.getMessage());
			}
	}
}
