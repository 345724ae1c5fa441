/*
 * Holds one side's state for the logon handshake: a Kryo instance with streams over the socket, a
 * fresh salt, and the quota and program id learned from the peer. begin must run before read or
 * send, because both use the streams it creates. finish copies the gathered values onto the User
 * and flushes users to storage.
 */
package calradex.communication;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;
import java.net.Socket;

import liststore2.ListStoreException;

import calradex.Common;
import calradex.Log;
import calradex.UserBackupManager;
import calradex.communication.packets.Handshake;
import calradex.communication.packets.SocketPacket;
import calradex.domain.User;
import calradex.storage.DomainRepository;

public class LogonState {

	public int authenticated;
	public long bytesAllowed;
	public long bytesUsed;
	public String salt = Common.newGuid();
	public String programGuid;
	
	Kryo kryo;
	Output output;
	Input input;
	
	public void begin(Socket s) throws IOException {
		kryo = SocketPacket.buildKryoIntance();
		output = new Output(s.getOutputStream());
		input = new Input(s.getInputStream());	
	}

	public void finish(User user) throws ListStoreException {
		user.logonInfo.loginSucceeded();
		user.bytesAllowedRemote = bytesAllowed;
    	user.bytesUsedRemote = bytesUsed;
    	user.programGuid = programGuid;
    	DomainRepository.instance.flushUsers();		
	}
	
	public Handshake read() throws Exception{
		return read(null);
	}

	/**
	 * The self-connect, already-connected and wrong-key statuses become typed exceptions. A
	 * non-null strictStatus makes any other status fail with an Exception whose message is the
	 * received status; with null, any remaining status is returned.
	 */
	public Handshake read(String strictStatus) throws Exception{
		
		Handshake hs = (Handshake)kryo.readClassAndObject(input);
		Log.write("Read: " + hs);
		
		if (hs.is(SharedLogonLogic.selfConnect))
			throw new SelfConnectException();
		
		if (hs.is(SharedLogonLogic.alreadyConnected))
			throw new AlreadyConnectedException();
		
		if (hs.is(SharedLogonLogic.wrongAccessKey))
			throw new WrongAccessKeyException();

		if (strictStatus!= null && !hs.is(strictStatus))
			throw new Exception(hs.status);
		
		return hs;
	}

	public void send(Handshake hs){
		kryo.writeClassAndObject(output, hs);
		output.flush();
		Log.write("Sent: " + hs);
	}


	public void logonThrowIfNot(Handshake logon) throws Exception{
		
		send(logon);
		Handshake response = read(SharedLogonLogic.ok);
		
		// Each direction of the mutual logon adds one, so on the server sendLogonSucceded and then
		// this call leave it at 2.
		authenticated++;
		bytesAllowed = response.bytesAllowed;
		bytesUsed = response.bytesUsed;
		programGuid = response.programGuid;
	}


	public void sendLogonSucceded(User user) throws Exception{
		authenticated++;
		UserBackupManager.calculateBytesUsed(user, false);
		
		Handshake hsOkay = new Handshake(SharedLogonLogic.ok);
		hsOkay.bytesAllowed = user.bytesAllowed;
		hsOkay.bytesUsed = user.bytesUsed;
		send(hsOkay);
	}
	
	public void sendError(String status){
		send(new Handshake(status));	
	}
	
}
