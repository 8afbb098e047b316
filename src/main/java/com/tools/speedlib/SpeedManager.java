package com.tools.speedlib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import com.tools.speedlib.listener.DelayListener;
import com.tools.speedlib.listener.SpeedListener;

/**
 * 网络测速: on a thread of its own, measures the mean round-trip delay to the ping host (handed to
 * the delay listener), then the download speed from the speed URL and the upload speed of as many
 * bytes sent back to it (handed to the speed listener about once a second and at the end).
 */
public class SpeedManager {

	private static final int PING_COUNT = 3;
	private static final long SAMPLE_MILLIS = 1000L;
	private static final int BUFFER_SIZE = 8192;

	private final DelayListener delayListener;
	private final SpeedListener speedListener;
	private final String host;
	private final String url;
	private final int maxCount;
	private final int timeOut;
	/**
	 * Holds the one thread allowed to report. start replaces it and stop clears it; volatile so
	 * the worker sees the change.
	 */
	private volatile Thread worker;

	private SpeedManager(Builder builder) {
		this.delayListener = builder.delayListener;
		this.speedListener = builder.speedListener;
		this.host = builder.host;
		this.url = builder.url;
		this.maxCount = builder.maxCount;
		// Narrowed to int because the connection timeouts and isReachable take int milliseconds.
		this.timeOut = (int) builder.timeOut;
	}

	/**
	 * Starts a test and returns at once; a test still running is stopped first.
	 */
	public void start() {
		// Clears worker before the new thread is assigned, so an old thread still running counts
		// as stopped and reports nothing.
		stop();
		Thread thread = new Thread(this::measure, "speed-test");
		// Assigned before start, so the new thread never sees itself as stopped on its first
		// check.
		worker = thread;
		thread.start();
	}

	/**
	 * Stops the running test; it reports nothing more.
	 */
	public void stop() {
		Thread thread = worker;
		worker = null;
		if (thread != null) {
			thread.interrupt();
		}
	}

	private boolean stopped() {
		// Compares thread identity, not a flag, so an interrupted thread still blocked in a read
		// stays stopped even after a new start.
		return worker != Thread.currentThread();
	}

	private void measure() {
		if (delayListener != null && host != null) {
			String delay = ping();
			if (delay != null && !stopped()) {
				delayListener.result(delay);
			}
		}
		if (speedListener == null) {
			return;
		}
		Meter down = new Meter(-1);
		long downSpeed = download(down);
		// Upload runs only after a download that moved data, and sends as many bytes as were
		// downloaded. Its samples repeat the download speed.
		long upSpeed = downSpeed > 0 ? upload(new Meter(downSpeed), down.total) : 0;
		if (!stopped()) {
			speedListener.finishSpeed(downSpeed, upSpeed);
		}
	}

	/**
	 * @return the mean time of PING_COUNT echo requests to the host in whole ms, or null when it
	 *         can't be reached
	 */
	private String ping() {
		try {
			InetAddress address = InetAddress.getByName(host);
			long total = 0;
			for (int i = 0; i < PING_COUNT; i++) {
				long begin = System.nanoTime();
				// One unreached probe fails the whole ping; no partial mean is reported.
				if (!address.isReachable(timeOut)) {
					return null;
				}
				total += System.nanoTime() - begin;
			}
			// Example: probes of 30, 40 and 50 ms total 120e6 ns, and 120e6 / 1e6 / 3 = 40.
			return String.valueOf(Math.round(total / 1e6 / PING_COUNT));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return the mean download speed in bytes per second, 0 on failure
	 */
	private long download(Meter meter) {
		HttpURLConnection connection = null;
		try {
			connection = open();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			// Ends at end of stream or when the meter says stop. The average then covers only the
			// bytes read so far.
			while ((read = in.read(buffer)) != -1 && meter.add(read)) {
			}
			return meter.average();
		} catch (IOException e) {
			return 0;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Posts size bytes to the speed URL.
	 *
	 * @return the mean upload speed in bytes per second, 0 on failure
	 */
	private long upload(Meter meter, long size) {
		HttpURLConnection connection = null;
		try {
			connection = open();
			connection.setDoOutput(true);
			// Streams the body in chunks instead of buffering all of it before sending.
			connection.setChunkedStreamingMode(BUFFER_SIZE);
			OutputStream out = connection.getOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			boolean going = true;
			// left drops to zero or below after the last, shorter write, and that ends the loop.
			for (long left = size; left > 0 && going; left -= buffer.length) {
				int count = (int) Math.min(buffer.length, left);
				out.write(buffer, 0, count);
				going = meter.add(count);
			}
			// The body is closed before getResponseCode, which finishes the request.
			out.close();
			// A non-2xx reply turns the upload speed into 0 even though the bytes were sent.
			return connection.getResponseCode() / 100 == 2 ? meter.average() : 0;
		} catch (IOException e) {
			return 0;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private HttpURLConnection open() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeOut);
		connection.setReadTimeout(timeOut);
		connection.setUseCaches(false);
		return connection;
	}

	/**
	 * Counts the bytes moved and reports their rate to the speed listener about once a second,
	 * up to maxCount times.
	 */
	private final class Meter {
		/** The finished download's speed while measuring upload, -1 while measuring download. */
		private final long downSpeed;
		private final long begin = System.currentTimeMillis();
		private long sampleBegin = begin;
		private long sampleBytes;
		private long total;
		private int count;

		Meter(long downSpeed) {
			this.downSpeed = downSpeed;
		}

		/**
		 * @return whether to go on: false once maxCount samples are reported or the test is
		 *         stopped
		 */
		boolean add(int bytes) {
			total += bytes;
			sampleBytes += bytes;
			long now = System.currentTimeMillis();
			// A sample is reported only after a full second since the last one; a stopped test
			// reports none.
			if (now - sampleBegin >= SAMPLE_MILLIS && !stopped()) {
				// Example: 3,000,000 bytes over 1,500 ms gives 2,000,000 bytes per second.
				long rate = sampleBytes * 1000 / (now - sampleBegin);
				// A negative downSpeed marks the download phase, so upload is reported as 0.
				if (downSpeed < 0) {
					speedListener.speeding(rate, 0);
				} else {
					speedListener.speeding(downSpeed, rate);
				}
				count++;
				sampleBegin = now;
				sampleBytes = 0;
			}
			// With maxCount 0 or less, the transfer stops after its first chunk.
			return count < maxCount && !stopped();
		}

		long average() {
			// max(1, ...) avoids dividing by zero when everything arrives within one millisecond.
			return total * 1000 / Math.max(1, System.currentTimeMillis() - begin);
		}
	}

	public static class Builder {
		private DelayListener delayListener;
		private SpeedListener speedListener;
		private String host;
		private String url;
		private int maxCount = 10;
		private long timeOut = 2000L;

		public Builder setDelayListener(DelayListener delayListener) {
			this.delayListener = delayListener;
			return this;
		}

		public Builder setSpeedListener(SpeedListener speedListener) {
			this.speedListener = speedListener;
			return this;
		}

		/**
		 * @param host the host whose round-trip delay is measured
		 */
		public Builder setHost(String host) {
			this.host = host;
			return this;
		}

		/**
		 * @param url the file downloaded, and the address the upload is posted to
		 */
		public Builder setUrl(String url) {
			this.url = url;
			return this;
		}

		/**
		 * @param maxCount the most speed samples reported for each of download and upload
		 */
		public Builder setMaxCount(int maxCount) {
			this.maxCount = maxCount;
			return this;
		}

		/**
		 * @param timeOut the connect, read and ping timeout in ms
		 */
		public Builder setTimeOut(long timeOut) {
			this.timeOut = timeOut;
			return this;
		}

		/**
		 * Each call returns a new SpeedManager with these settings.
		 */
		public SpeedManager builder() {
			return new SpeedManager(this);
		}
	}
}
