/*
 * Writer thread for one connection: each pass takes the next packet from the connection,
 * serializes it with this thread's own Kryo instance onto the connection's output, and flushes.
 */
package calradex.communication;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

import calradex.InterruptibleThread;
import calradex.Log;
import calradex.communication.packets.SocketPacket;

public class OutQueueThread extends InterruptibleThread {

	Connection connection;
	Kryo kryo;
	
	public OutQueueThread(Connection c){
		super("OutQueue", c.user.id, false);
		this.connection = c;		
		kryo = SocketPacket.buildKryoIntance();
	}
	
	@Override
	public void loopImpl() throws InterruptedException {

		Output output = null;
		
		try
		{
			SocketPacket sp = connection.takeNextQueuedPacketToSend();
			
			output = connection.getOutput();
			
			Logger.log("writeClassAndObject", sp);
			
			kryo.writeClassAndObject(output, sp);
			output.flush();
			
		} catch (InterruptedException ex){
			throw ex; //expected
		} catch (Exception ex){
			Log.write("OutQueueThread: ",ex);
			connection.killSocket(output);
		}
	}
	

}
