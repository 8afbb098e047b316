/*
 * Stand-in for the shuzilm device-id SDK's cn.shuzilm.core.Listener (vendor SDK, not served by
 * any public Maven repository): receives the id asked for through Main.
 */
package cn.shuzilm.core;

public interface Listener {
    void handler(String id);
}
