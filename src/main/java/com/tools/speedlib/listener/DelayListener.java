package com.tools.speedlib.listener;

/**
 * 监听网络延迟的测量结果
 */
public interface DelayListener {

	/**
	 * 回调方法
	 *
	 * @param delay
	 *            到测速主机的平均往返时间，单位毫秒
	 */
	public abstract void result(String delay);
}
