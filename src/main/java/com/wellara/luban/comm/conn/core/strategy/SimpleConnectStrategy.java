/*
 * Connects to the connection's single default address and reports the outcome to the Connection.
 * connect checks the network and the address, starts one Netty connect and attaches a listener
 * that reports success, cancellation or failure with the elapsed time; the stored future then
 * backs cancel, isConnecting and getChannel.
 */
package com.wellara.luban.comm.conn.core.strategy;

import android.content.Context;

import app.conn.core.ConnConfigStore;
import app.conn.manager.Connection;

import com.annimon.stream.Optional;
import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

public class SimpleConnectStrategy implements ConnectStrategy {

  private ChannelFuture future;
  private Context context = ConnConfigStore.getContext();

  @Override public void connect(Bootstrap bootstrap, Connection connection) {

    final long startConnTime = ConnUtils.elapsedRealtime();
    connection.startConnecting();
    final Context context = this.context;
    // These early failures report a cost of 0 rather than the elapsed time.
    if (!ConnUtils.isNetworkConnected(context)) {
      ConnLogger.info("SimpleConnectStrategy", "网络未连接");
      connection.notifyConnectFailed(new InkeConnException.NoNetWorkException(), 0);
      return;
    }

    final HostPort address = connection.getDefaultAddress();
    if (!HostPort.isValid(address)) {
      connection.notifyConnectFailed(new InkeConnException.InvalidConnAddressException("host invalid"), 0);
      return;
    }

    ChannelFuture future = bootstrap.connect(address.host, address.port);
    // Runs when the connect completes; a cancel through cancel() lands in the cancelled branch, so
    // the connection hears notifyConnectCanceled rather than a failure.
    future.addListener(result -> {
      long costTime = ConnUtils.elapsedRealtime() - startConnTime;
      if (result.isSuccess()) {
        connection.onConnected(address, costTime);
      } else if (result.isCancelled()) {
        connection.notifyConnectCanceled(address, costTime);
      } else {
        connection.notifyConnectFailed(result.cause(), costTime);
      }
    });
    // Only the store is locked, because connect itself is not synchronized while cancel and
    // isConnecting read this field under the lock.
    synchronized (this) {
      this.future = future;
    }
  }

  @Override public synchronized void cancel() {
    // Before the first connect there is nothing to cancel.
    if (future == null) {
      return;
    }

    if (!future.isDone()) {
      future.cancel(true);
    }
    ConnUtils.closeChannel(future, "SimpleConnectStrategy");
  }

  @Override public synchronized boolean isConnecting() {
    return future != null && !future.isDone();
  }

  @Override public Channel getChannel() {
    return Optional.ofNullable(future)
        .map(ChannelFuture::channel)
        .filter(Channel::isActive)
        .orElseGet(() -> null);
  }
}
