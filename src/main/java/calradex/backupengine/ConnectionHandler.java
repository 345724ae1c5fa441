/*
 * Sends a packet with retry and returns the response typed as the caller's class, turning RESTART
 * or ABORT error packets into matching exceptions and any mismatched response into a
 * RestartException.
 */
package calradex.backupengine;

import calradex.communication.Connection;
import calradex.communication.packets.PacketError;
import calradex.communication.packets.SocketPacket;

// Sends packets on a connection and turns error responses into exceptions
public class ConnectionHandler
{
    private Connection connection;

    public ConnectionHandler(Connection connection) {
        this.connection = connection;
    }

    public <T> T sendWithRetryAwaitResponse(SocketPacket in, Class<T> clazz) throws RestartException, AbortException, InterruptedException {
        
        SocketPacket out = connection.sendWithRetryAwaitResponse(in);
        
        if (out instanceof PacketError) {
            PacketError error = (PacketError) out;
            if (error.cmd.equals(PacketError.RESTART))
                throw new RestartException(error.errorText);
            if (error.cmd.equals(PacketError.ABORT))
                throw new AbortException(error.errorText);
        }

        // A PacketError with any other command also reaches this check, so it is returned only
        // when clazz is PacketError and otherwise triggers a restart.
        if (!clazz.isInstance(out))
            throw new RestartException(out.getClass().getSimpleName() + " is not " + clazz.getSimpleName());

        return clazz.cast(out);
    }
}
