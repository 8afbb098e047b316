/*
 * Static helpers for the connection layer: precondition checks, splitting bus messages out of
 * JSON, a wrapping 16-bit sequence counter, random and MD5 strings, per-user tags, Netty channel
 * shutdown and network checks. Three fields are shared across calls. The Random serves
 * randomString, the counter serves nextSeq and idCache serves uniqueTag. The last two are guarded
 * by the class lock through synchronized methods. parseJson reads ConnConfigStore, so a config
 * must be stored before it runs.
 */
package com.wellara.luban.comm.conn.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;

import app.conn.core.ConnConfig;
import app.conn.core.ConnConfigStore;

import com.annimon.stream.function.Consumer;

import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import com.wellara.luban.comm.conn.core.InkeProtocol;
import com.wellara.luban.comm.conn.core.constant.ActionCodes;
import com.wellara.luban.comm.conn.core.codec.ProtocolHandler;
import com.wellara.luban.comm.conn.core.unsigned.UInt16;

import java.io.Closeable;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnUtils {

	/**
	 * Used only by randomString; uniqueTag creates its own Random per call.
	 */
	private static final Random random = new Random();
	/**
	 * Shared counter for nextSeq; only touched inside that synchronized method.
	 */
	static int sequenceNumber;

	/**
	 * Maps user id to the tag built on its first uniqueTag call; nothing in this class removes
	 * entries, so a user's tag stays fixed for the process.
	 */
	private static final LongSparseArray<String> idCache = new LongSparseArray<>();

	public static void checkArgument(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}

	public static void checkState(boolean expression) {
		if (!expression) {
			throw new IllegalStateException();
		}
	}

	public static long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	public static void checkStateWithMessage(boolean expression,
			String message) {
		if (!expression) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * A fresh digest per call keeps MessageDigest state off shared threads. The checked exception
	 * is wrapped so md5Hex needs no throws clause.
	 */
	private static MessageDigest newMd5Digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static <T> void forEach(Iterable<? extends T> iterable,
			Consumer<T> consumer) {
		for (T item : iterable) {
			consumer.accept(item);
		}
	}

	/**
	 * If an element is not an object, JSONException is thrown after the earlier elements have
	 * already reached the consumer.
	 */
	private static void forEachJsonObject(Consumer<JSONObject> consumer,
			JSONArray jsonArray) throws JSONException {
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			consumer.accept(jsonArray.getJSONObject(i));
		}
	}

	public static byte[] toUtf8Bytes(String str) {
		return str.getBytes(InkeProtocol.UTF8);
	}

	public static boolean isEmpty(byte[] bytes) {
		return bytes == null || bytes.length <= 0;
	}

	/**
	 * <pre>
	 * 消息有几种情况:
	 * 1. 有bus消息,数组或单个
	 * 2. 没有bus消息,是单个的广播消息
	 * </pre>
	 *
	 * @param data 广播消息中的消息体json
	 */
	public static void parseJson(String data,
			Consumer<JSONObject> consumer) {

		// Null or empty data yields no callback at all.
		if (TextUtils.isEmpty(data)) {
			return;
		}

		ConnConfig config = ConnConfigStore.getRequiredConfig();
		// In debug builds, text not starting with [ or { fails at once with IllegalStateException.
		// Text starting with [ still reaches new JSONObject and throws there.
		if (config.isDebug()) {
			boolean b = data.startsWith("[") || data.startsWith("{");
			checkState(b);
		}

		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray messageArray = jsonObject.optJSONArray("bus_buf");

			// A bus_buf array gives one callback per element, and a bus_buf object gives one
			// callback. Without bus_buf, the whole object is passed once.
			if (messageArray != null) {
				forEachJsonObject(consumer, messageArray);
			} else {
				JSONObject messageObject = jsonObject
						.optJSONObject("bus_buf");
				if (messageObject != null) {
					consumer.accept(messageObject);
				} else {
					consumer.accept(jsonObject);
				}
			}
		} catch (JSONException e) {
			ConnLogger.error("MsgCenter", "parseJson", e);
			// Parse errors are always logged but only rethrown in debug builds; release builds
			// return after the log.
			if (config.isDebug()) {
				throw new RuntimeException("impossible", e);
			}
		}
	}

	public static synchronized UInt16 nextSeq() {
		// When the increment passes Integer.MAX_VALUE and turns negative, the counter restarts at
		// 0.
		if (++sequenceNumber < 0) {
			sequenceNumber = 0;
		}
		// The modulo keeps results in 0..65534. For example, counter 65535 gives 0 and 65536 gives
		// 1.
		return UInt16.of(sequenceNumber % 0xffff);
	}

	/**
	 * 可能产生产生重复字符串
	 */
	public static String randomString(int length) {
		// Each character is drawn uniformly from the 26 lowercase letters. Length 0 returns an
		// empty string, and a negative length throws from the StringBuilder constructor.
		int count = 26;
		StringBuilder stringBuilder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			char c = "abcdefghijklmnopqrstuvwxyz"
					.charAt(random.nextInt(count));
			stringBuilder.append(c);
		}
		return stringBuilder.toString();
	}

	// ============================
	// crypto
	// ============================

	public static String md5Hex(String txt) {
		// Encodes with the platform default charset rather than InkeProtocol.UTF8, and hex-dumps
		// the 16-byte digest into 32 hex characters.
		return ByteBufUtil.hexDump(newMd5Digest().digest(txt.getBytes()));
	}

	public static void cancelFuture(Future<?> future) {
		// Null and completed futures are skipped; cancel(true) lets a running task be interrupted.
		if (future != null && !future.isDone() ) {
			future.cancel(true);
		}
	}

	/**
	 * Protocol handlers are removed on the channel's event loop, so a write already queued there
	 * (a logout just before shutdown) still goes out encoded, and, when the caller is another
	 * thread, before disconnect and close, so they see no further traffic.
	 */
	public static void closeChannel(ChannelFuture channelFuture, final String tag) {

		Channel channel = channelFuture.channel();
		if (channel == null) {
			return;
		}

		final ChannelPipeline pipeline = channel.pipeline();
		channel.eventLoop().execute(() -> removeProtocolHandlers(pipeline));

		try {
			// The listeners only log completion. Disconnect or close failures are reported through
			// the futures, and the catch sees only exceptions thrown synchronously.
			channel.disconnect().addListener(future -> ConnLogger.debug(tag,
					"disconnect future finish: " + future));

			channel.close().addListener(
					future -> ConnLogger.debug(tag,
							"close future finish:" + future));
		} catch (Exception e) {
			e.printStackTrace();
			ConnLogger.error(tag, "closeChannel", e);
		}
	}

	public static void removeProtocolHandlers(ChannelPipeline pipeline) {
		if (pipeline == null) {
			return;
		}
		// Only ProtocolHandler instances are removed; other handlers stay in the pipeline.
		for (String name : pipeline.names()) {
			ChannelHandler channelHandler = pipeline.get(name);
			if (channelHandler instanceof ProtocolHandler) {
				pipeline.remove(name);
			}
		}
	}

	public static String decodeUtf8(byte[] bytes) {
		return new String(bytes, InkeProtocol.UTF8);
	}

	public static boolean isSuccess(InkeProtocol msg) {
		// rescode must be non-null or this throws NullPointerException.
		return msg.rescode.equals(ActionCodes.ACTION_SUCCESS);
	}

	public static synchronized String uniqueTag(long userId) {
		String tag = idCache.get(userId);
		if (tag != null) {
			return tag;
		}

		// For user 42 this builds "<wall-clock ms>#<ms since boot>@42$<random int>"; the random
		// part may be negative.
		tag = System.currentTimeMillis() + "#" + elapsedRealtime() + "@"
				+ userId + "$" + new Random().nextInt();
		idCache.put(userId, tag);
		return tag;
	}

	public static boolean isNetworkConnected(Context context) {
		// Any exception, such as a SecurityException when network-state permission is missing,
		// ends in false.
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			}
			NetworkInfo network = connectivityManager.getActiveNetworkInfo();
			if (network != null && network.isConnected()) {
				return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}

	/**
	 * A null closeable is skipped and IOException is swallowed, but unchecked exceptions still
	 * propagate.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignore) {
		}
	}

}
