package com.wellara.luban.comm.conn.core.strategy;

import app.conn.manager.Connection;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;

/**
 * Each implementation starts a connect through the given bootstrap and reports the outcome back to
 * the connection.
 */
public interface ConnectStrategy {

  /**
   * 进行连接
   *
   * @param bootstrap 连接
   * @param connection 回调
   */
  void connect(Bootstrap bootstrap, Connection connection);

  /**
   * 退出连接
   */
  void cancel();

  /**
   * 是否正在连接
   */
  boolean isConnecting();

  /**
   * 获取Channel
   */
  Channel getChannel();
}
