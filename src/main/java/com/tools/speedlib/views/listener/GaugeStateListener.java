package com.tools.speedlib.views.listener;

import com.tools.speedlib.views.base.Gauge;

/**
 * Receives the gauge together with flags for whether download and upload are active.
 */
public interface GaugeStateListener {

	/**
	 * 回调方法
	 *
	 * @param gauge
	 *            Gauge视图
	 * @param downloadActive
	 *            下载是否使用
	 * @param uploadActive
	 *            上传是否使用
	 */
	public abstract void onGaugeUpdate(Gauge gauge, boolean downloadActive, boolean uploadActive);

}
