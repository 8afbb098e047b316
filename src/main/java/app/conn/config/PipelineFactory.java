/*
 * Builds a Connection for the session factory, choosing its connect strategy from a flag fixed at
 * construction. Each connection gets a StatsListener first and then every supplied
 * ConnStateCallback in list order. A null list adds only the stats listener.
 */
package app.conn.config;

import com.wellara.luban.comm.conn.core.ConnStateCallback;
import com.wellara.luban.comm.conn.core.strategy.ParallelConnectStrategy;
import com.wellara.luban.comm.conn.core.strategy.SimpleConnectStrategy;

import app.conn.manager.Connection;
import app.conn.manager.SessionFactory;
import app.connection.monitor.StatsListener;

import java.util.Iterator;
import java.util.List;

public class PipelineFactory implements SessionFactory {
    private final boolean useWebSocket;

    public PipelineFactory(boolean useWebSocket) {
        this.useWebSocket = useWebSocket;
    }

    @Override
    public Connection createSession(List<ConnStateCallback> connStateCallbackList) {
        final Connection connection = new Connection();
        connection.setConnector(useWebSocket ? new ParallelConnectStrategy() : new SimpleConnectStrategy());
        connection.addListener(new StatsListener("Connection"));
        if (connStateCallbackList != null) {
            final Iterator<ConnStateCallback> iterator = connStateCallbackList.iterator();
            while (iterator.hasNext()) {
                connection.addListener(iterator.next());
            }
        }
        return connection;
    }
}
