package com.tools.speedlib.views.listener;

/**
 * 自定义监听器，监听下载和上传流量
 *
 */
public interface TrafficListener {

	/**
	 * 回调方法
	 *
	 * @param downloadRate
	 *            下载网速
	 * @param uploadRate
	 *            上传网速
	 */
	public abstract void onTrafficUpdate(long downloadRate, long uploadRate);
}
