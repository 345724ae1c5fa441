/*
 * Background thread that, after a 60-second start delay, checks every connection in
 * ConnectionManager every ten seconds and queues a Ping for each online user with no inbound
 * packet for over two minutes. It serves as its own response reader for these pings: it keeps the
 * correlation id it is given and discards any reply.
 */
package calradex.communication;

import java.io.IOException;

import calradex.Common;
import calradex.InterruptibleThread;
import calradex.SingleAppLock;
import calradex.communication.packets.Ping;
import calradex.communication.packets.SocketPacket;

public class KeepAlivePulse extends InterruptibleThread implements IResponseReader {

		private int correlationId;
		private SingleAppLock singleAppLock;
		
		public KeepAlivePulse(SingleAppLock locker){
			super("KeepAlivePulse", false);
			this.delayStartInSeconds = 60;
			this.singleAppLock = locker;
		}
		
		@Override
		public void loopImpl() throws Exception{

			for (Connection c : ConnectionManager.instance.connections.values()){
				pingIfNeeded(c);
			}
			Thread.sleep(10000);
		}
			
		private void pingIfNeeded(Connection c) throws InterruptedException, IOException{
			
			if (!c.user.isOnline){
				return;
			}
			long msSince = Common.msSince(c.lastInboundPacket);
			// ping after two minutes without inbound traffic
			if (msSince > 120000L){
				Ping ping = new Ping();
				// The message is "U" plus the user id, for example U42, and is logged through the
				// lock only when the connection accepts the ping.
				ping.message = "U" + c.user.id;
				if (c.sendPing(this, ping)){
					singleAppLock.log(ping.message);
				}
			}
		}

		@Override
		public int getCorrelationId() {
			return this.correlationId;
		}

		@Override
		public void setCorrelationId(int id) {
			this.correlationId = id;
		}

		@Override
		public void readResponse(SocketPacket sp) {
			//ignore
		}
	
}
