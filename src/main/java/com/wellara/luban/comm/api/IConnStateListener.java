/*
 * Login and logout callbacks; both default to no-ops, so either can be overridden alone.
 */
package com.wellara.luban.comm.api;

public interface IConnStateListener {

    default void onLogin(long uid) {
    }

    default void onLogout() {
    }
}
