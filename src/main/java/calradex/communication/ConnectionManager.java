/*
 * Keeps one Connection per user in a shared singleton and hands them out to callers. addConnection
 * reuses a user's Connection when a new socket arrives, and only creates and starts one the first
 * time. Removal, reconnects and shutdown go through the same map. The static lock makes each
 * lookup-and-change atomic, while the map's own monitor is the signal that wakes callers waiting
 * for a user to come online.
 */
package calradex.communication;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calradex.Log;
import calradex.domain.User;

public class ConnectionManager {


	public static Object lock = new Object();
	public static ConnectionManager instance = new ConnectionManager();
	Map<User, Connection> connections = new ConcurrentHashMap<User, Connection>();

	public void addConnection(User user, Socket socket) throws InterruptedException, IOException {
		Connection connection = null;
		
		// Held so two sockets arriving for the same user cannot both create a Connection.
		synchronized(lock) {
			
			Log.write("ConnectionManager adding " + user.id);
			if ((connection = connections.get(user)) != null) {
				//connection already exists, only the socket is replaced
				connection.setInboundActivity();
				connection.setSocket(socket);
				connectionsHasChanged();
                return;
			}
			
			connection = new Connection(user);
			connection.setInboundActivity();
			connection.setSocket(socket);
			connections.put(user, connection);
		}
		
		// Threads are started outside the lock, and only for a newly created connection.
		connection.startWorkerThreads();
		connectionsHasChanged();
	}

	//call is done because there might be added new connection, then existing consumers must update its provider
	public void connectionsHasChanged() {
		synchronized(connections) {
			// Wakes threads parked in getOnlineConnectionAndWait so they re-check user.isOnline.
			connections.notifyAll();
		}
	}
	
	public Connection getOnlineConnectionOrThrow(User user) throws Exception {
		synchronized(lock) {
			if (user.isOnline) {
				return connections.get(user);
			}
		}
		
		throw new Exception("'" +user.name+ "' is not connected");
	}

	public Connection getOnlineConnectionAndWait(User user) throws InterruptedException {
		while(true) {
			synchronized(lock) {
				if (user.isOnline)
					return connections.get(user);
			}

			synchronized(connections) {
				// Re-checked under the connections monitor, so a notification sent between the
				// check above and this block is not missed.
				if (!user.isOnline)
					connections.wait();
			}
		}
	}
	
	public Connection getConnection(User user) throws InterruptedException {
		synchronized(lock) {
			return connections.get(user);
		}
	}
		
	public void removeConnection(User user) throws InterruptedException {
		Connection connection = null; 
		synchronized(lock) {
			connection = connections.get(user);
			connections.remove(user);
		}
		
		if (connection != null) {
			// Closed outside the lock because close waits for worker threads to stop.
			connection.close(false);	
		}
	}
	
	public void cleanupBeforeExit() {
		for (Connection connection : connections.values()) {
			// Shutdown close: sockets stay open and only threads flagged for graceful exit are
			// stopped.
			connection.close(true);
		}
	}
	
	public void reconnect(User user) throws InterruptedException {	
		Connection connection = getConnection(user);
		if (connection != null)
			reconnect(connection);
		
		user.doNotTryConnectionWithinSeconds(0);
	}
	

	public void reconnect(Connection connection) throws InterruptedException {
		if (connection.user.isOnline) {
			Log.write("Reconnecting user " + connection.user.id);
			// Null kills whichever socket is current, regardless of which streams other threads
			// hold.
			connection.killSocket(null);
		}
		connection.user.doNotTryConnectionWithinSeconds(0);
	}	 
}
