package com.common.core.config.remote

import app.serviceinfo.ServiceInfoManager

/**
 * The app's page and file addresses by service-info key, as the SDK's service info currently maps
 * them ("" until it has loaded).
 */
object UrlConfig {
    /**
     * Nothing is cached here, so each call sees the service info as it is at that moment.
     */
    fun getUrl(key: String): String = ServiceInfoManager.getInstance().getUrlByKey(key)
}
