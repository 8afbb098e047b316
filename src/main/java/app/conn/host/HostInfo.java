/*
 * Plain data holder for a host, its port kept as text, and a detail string; it has no behavior.
 */
package app.conn.host;

public class HostInfo {

    public String port;

    public String host;

    public String detail;
}
