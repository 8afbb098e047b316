/*
 * Carries the state of one address's parallel connect attempt and, when Netty completes that
 * connect future, hands it all to ParallelConnectStrategy.onConnectComplete along with the
 * completed future. One listener is built per address, and all listeners from the same connect
 * call share the success flag, failure counter, error list and future list, so the strategy can
 * pick one winner or tell when every address has failed.
 */
package com.wellara.luban.comm.conn.core.strategy;

import app.conn.manager.Connection;

import com.wellara.luban.comm.conn.core.address.HostPort;

import io.netty.channel.ChannelFuture;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ParallelConnectListener implements GenericFutureListener {

  private final ParallelConnectStrategy strategy;
  private final AtomicBoolean isSuccessFlag;
  private final HostPort address;
  private final List connectingFutures;
  private final ChannelFuture future;
  private final Connection connection;
  private final long startConnTime;
  private final AtomicInteger countFailed;
  private final List errors;
  private final int countAll;

  public ParallelConnectListener(ParallelConnectStrategy strategy, AtomicBoolean isSuccessFlag,
      HostPort address, List connectingFutures, ChannelFuture future, Connection connection,
      long startConnTime, AtomicInteger countFailed, List errors, int countAll) {

    this.strategy = strategy;
    this.isSuccessFlag = isSuccessFlag;
    this.address = address;
    this.connectingFutures = connectingFutures;
    this.future = future;
    this.connection = connection;
    this.startConnTime = startConnTime;
    this.countFailed = countFailed;
    this.errors = errors;
    this.countAll = countAll;
  }

  @Override
  public final void operationComplete(Future future) throws Exception {
    // The completed Future from Netty is passed last and its outcome is what the strategy reads,
    // while the stored ChannelFuture is the one it keeps, closes or skips when cancelling.
    strategy.onConnectComplete(this.isSuccessFlag, this.address, this.connectingFutures,
        this.future, this.connection, this.startConnTime, this.countFailed, this.errors,
        this.countAll, future);
  }
}
