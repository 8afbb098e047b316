package com.tools.speedlib.listener;

/**
 * 监听测速过程中的下载和上传速度，单位字节每秒
 */
public interface SpeedListener {

	/**
	 * 测速中约每秒回调一次
	 *
	 * @param downSpeed
	 *            下载网速
	 * @param upSpeed
	 *            上传网速
	 */
	public abstract void speeding(long downSpeed, long upSpeed);

	/**
	 * 测速结束时回调，失败或超时的一项为0
	 *
	 * @param finalDownSpeed
	 *            平均下载网速
	 * @param finalUpSpeed
	 *            平均上传网速
	 */
	public abstract void finishSpeed(long finalDownSpeed, long finalUpSpeed);
}
