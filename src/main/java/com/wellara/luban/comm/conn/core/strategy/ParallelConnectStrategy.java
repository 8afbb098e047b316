/*
 * Connects to several server addresses at once and keeps the first connection that succeeds.
 * connect starts one Netty connect per distinct valid address with a ParallelConnectListener on
 * each; every completion reaches onConnectComplete, which reports the first success and closes the
 * rest, or reports failure once every attempt has failed. The latest attempt's futures back
 * cancel, isConnecting and getChannel.
 */
package com.wellara.luban.comm.conn.core.strategy;

import android.content.Context;

import app.conn.core.ConnConfigStore;
import app.conn.manager.Connection;

import com.wellara.luban.comm.conn.core.InkeConnException;
import com.wellara.luban.comm.conn.core.address.HostPort;
import com.wellara.luban.comm.conn.core.util.ConnLogger;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ParallelConnectStrategy implements ConnectStrategy {

  public static volatile int MAX_ADDRESSES = 4;

  private volatile List<ChannelFuture> futures = Collections.emptyList();
  private final Context context = ConnConfigStore.getContext();

  /**
   * Asks the connection for its default address MAX_ADDRESSES times and keeps the valid ones in a
   * set, so repeated answers collapse as far as HostPort equality allows; a fixed answer yields
   * one address.
   */
  private Set<HostPort> collectAddresses(Connection connection) {
    Set<HostPort> addresses = new HashSet<>();
    for (int i = 0; i < MAX_ADDRESSES; ++i) {
      HostPort address = connection.getDefaultAddress();
      if (HostPort.isValid(address)) {
        addresses.add(address);
      }
    }
    return addresses;
  }

  @Override public synchronized void cancel() {
    cancelOthers(futures, null);
  }

  @Override public synchronized boolean isConnecting() {
    for (ChannelFuture future : futures) {
      if (!future.isDone()) {
        return true;
      }
    }
    return false;
  }

  @Override public synchronized void connect(Bootstrap bootstrap, Connection connection) {
    final long startConnTime = ConnUtils.elapsedRealtime();
    connection.startConnecting();
    final Context context = this.context;
    if (!ConnUtils.isNetworkConnected(context)) {
      ConnLogger.info("ParallelConnectStrategy", "网络未连接");
      connection.notifyConnectFailed(new InkeConnException.NoNetWorkException(), 0);
      return;
    }

    Set<HostPort> addresses = collectAddresses(connection);
    if (addresses.isEmpty()) {
      connection.notifyConnectFailed(new InkeConnException.InvalidConnAddressException("address is empty"),
          ConnUtils.elapsedRealtime() - startConnTime);
      return;
    }

    final int countAll = addresses.size();
    final AtomicBoolean isSuccessFlag = new AtomicBoolean(false);
    final AtomicInteger countFailed = new AtomicInteger(0);
    final List errors = new ArrayList();

    // CopyOnWriteArrayList lets a listener iterate this list in cancelOthers on another thread
    // while the loop is still adding futures.
    List<ChannelFuture> connectingFutures = new CopyOnWriteArrayList<>();
    for (HostPort address : addresses) {
      ConnLogger.info("ParallelConnectStrategy", "start connect -> " + address.host + ":" + address.port);
      ChannelFuture future = bootstrap.connect(address.host, address.port);
      connectingFutures.add(future);
      future.addListener(new ParallelConnectListener(
          this, isSuccessFlag, address, connectingFutures, future, connection, startConnTime,
          countFailed, errors, countAll));
    }

    futures = connectingFutures;
  }

  public void onConnectComplete(AtomicBoolean isSuccessFlag, HostPort address,
      List connectingFutures, ChannelFuture future, Connection connection, long startConnTime,
      AtomicInteger countFailed, List errors, int countAll, Future result) throws Exception {

    if (result.isSuccess()) {
      // compareAndSet lets exactly one successful attempt win, even when several succeed on
      // different threads at once.
      if (isSuccessFlag.compareAndSet(false, true)) {
        ConnLogger.info("ParallelConnectStrategy", "first connection is Success -> " + address.host + ":" + address.port);

        cancelOthers(connectingFutures, future);

        connection.onConnected(address, ConnUtils.elapsedRealtime() - startConnTime);
      } else {
        ConnLogger.info("ParallelConnectStrategy", "some one has connect success earlier -> " + address.host + ":" + address.port);
        // A later success is closed so only the winner's channel stays open.
        ConnUtils.closeChannel(future, "ParallelConnectStrategy");
      }
    } else {
      ConnLogger.info("ParallelConnectStrategy", "connection fail -> " + address.host + ":" + address.port + " Cause " + getFailureReason(result));
      // Locked on the strategy so the counter check and the plain ArrayList of errors change
      // together. The winner never increments the counter, so attempts cancelled by cancelOthers
      // cannot reach countAll; with three addresses, failures one and two only record reasons and
      // the third reports all three.
      synchronized (this) {
        int count = countFailed.incrementAndGet();
        errors.add(getFailureReason(result));
        if (count == countAll) // all fail
        {
          connection.notifyConnectFailed(new InkeConnException(errors.toString()),
              ConnUtils.elapsedRealtime() - startConnTime);
        }
      }
    }
  }

  /**
   * Turns a finished future into a reason text: cancelled, the cause's message, or a fallback when
   * no cause is set.
   */
  private String getFailureReason(Future<?> future) {
    String reason;
    if (future.isSuccess()) {
      reason = "success, impossible";
    } else if (future.isCancelled()) {
      reason = "cancelled";
    } else {
      Throwable cause = future.cause();
      if (cause != null) {
        reason = cause.getMessage();
      } else {
        reason = "unknown fail";
      }
    }
    return reason;
  }

  /**
   * Cancels every future except the given one, matched by identity, and closes its channel even if
   * it had already completed; cancel passes null so none is spared.
   */
  private void cancelOthers(List<ChannelFuture> futures, ChannelFuture future) {
    for (ChannelFuture thisFuture : futures) {
      if (thisFuture == future) {
        continue;
      }

      if (!thisFuture.isDone()) {
        thisFuture.cancel(true);
      }
      ConnUtils.closeChannel(thisFuture, "ParallelConnectStrategy");
    }
  }

  /**
   * Returns the first future's channel that is active, or null when none is.
   */
  @Override public Channel getChannel() {
    for (ChannelFuture future : futures) {
      if (future.channel() != null && future.channel().isActive()) {
        return future.channel();
      }
    }
    return null;
  }
}
