/*
 * Sends one POST with the given body over HttpURLConnection and returns the whole response body as
 * bytes. Timeouts are in milliseconds, and the read timeout is the first argument. Any status
 * other than 200 throws, and in every case the connection is disconnected and both streams are
 * closed quietly.
 */
package app.backup.http;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPoster {

    public static byte[] post(int readTimeout,
                              int connectionTimeout,
                              String urlStr, byte[] content)
            throws Exception {
        InputStream in = null;
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Asks the server to close the connection after this exchange instead of keeping it
            // alive.
            conn.setRequestProperty("Connection", "close");
            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectionTimeout);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setDoOutput(true);

            out = conn.getOutputStream();
            out.write(content);
            out.flush();
            int rspCode = conn.getResponseCode();
            // Only 200 counts as success. Any other code, including another 2xx, raises
            // IllegalStateException with the code in its message.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
                byte[] buf = new byte[128];
                int read;
                // Reads in 128-byte chunks until end of stream. The output buffer starts at 256
                // bytes and grows as needed.
                while ((read = in.read(buf)) != -1) {
                    bos.write(buf, 0, read);
                }
                return bos.toByteArray();
            } else {
                throw new IllegalStateException("rspCode: " + rspCode);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            ConnUtils.closeQuietly(in);
            ConnUtils.closeQuietly(out);
        }
    }

}
