/*
 * Reads inbound packets for one connection. Each loopImpl call takes the connection's current
 * input, decodes one packet with Kryo, marks inbound activity and passes the packet to the
 * connection. Kryo read failures are logged and end with killSocket on that input.
 */
package calradex.communication;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;

import calradex.InterruptibleThread;
import calradex.Log;
import calradex.communication.packets.SocketPacket;
import calradex.communication.streams.ConnectionLostException;

public class InQueueThread extends InterruptibleThread {

	Connection connection;
	Kryo kryo;
	
	public InQueueThread(Connection c){
		super("InQueue", c.user.id, false);
		this.connection = c;
		// Kryo instances are not thread-safe, so this thread builds and keeps its own.
		kryo = SocketPacket.buildKryoIntance(); 
	}
	
	@Override
	public void loopImpl() throws InterruptedException {

		Input input = null;
		try{

			input = connection.getInput();
			
			SocketPacket sp = (SocketPacket) kryo.readClassAndObject(input);
			
			Logger.log("readClassAndObject", sp);
			
			connection.setInboundActivity();
			connection.socketWriteIn(sp);
			
		} catch (InterruptedException ex){
			// Interrupts are rethrown so the thread can stop, rather than being treated as a
			// socket failure.
			throw ex;
		} catch (KryoException ex){
			if (ex.getCause() instanceof ConnectionLostException){
				Log.write(ex.getCause().getMessage());
				connection.killSocket(input);
				return;
			}
			
			String msg = ex.getMessage();
			// A null message becomes empty so the contains checks below cannot throw.
			if (msg == null)
				msg = "";
			
			if (msg.contains("Connection reset") || msg.contains("Socket closed")) {
				Log.write("Connection was unexpected closed");
			} else {
				Log.write("InQueueThread", ex);
			}
			
			connection.killSocket(input);
		}
	}


}
