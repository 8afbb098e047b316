/*
 * Receives login start, login success and logout success notifications from LoginHelper.
 */
package com.wellara.luban.comm.conn.core.login;

public interface LoginListener {
    void onLoginStart();

    void onLoginSuccess();

    void onLogoutSuccess();
}
