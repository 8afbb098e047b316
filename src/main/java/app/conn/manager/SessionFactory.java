/*
 * Creates the connection a manager drives, given the state callbacks to attach to it.
 */
package app.conn.manager;

import com.wellara.luban.comm.conn.core.ConnStateCallback;

import java.util.List;

public interface SessionFactory {
    Connection createSession(List<ConnStateCallback> callbacks);
}
