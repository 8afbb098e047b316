/*
 * Declares the host-supplied settings the tracker reads: identity fields, upload settings, the
 * HTTP client, and free-form extras.
 */
package com.quavatro.ingkee.tracker;

import java.util.HashMap;

import okhttp3.OkHttpClient;

public interface TrackerConfig {

	boolean isDebuggable();

	String getCv();

	String getMdPath();

	String getUploadUrl();

	String getLc();

	String getSourceInfo();

	String getUid();

	String getCC();

	String getDevi();

	String getLogId();

	int getRetryInterval();

	String getBiz();

	OkHttpClient getOkHttpClient();

	String getSmid();

	String getOaid();


	String getNdid();

	/**
	 * getAtomMap copies these extras while locked on this map, and they override fixed keys with
	 * the same name.
	 */
	HashMap<String, String> getExtras();
}
