/*
 * Loads a Bitmap with a plain HTTP GET through HttpURLConnection and returns null instead of
 * throwing on any failure.
 */
package app.push.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpBitmapLoader  implements BitmapLoader {

    /**
     * 通过url加载图片，超时3s
     *
     * @param imageUrl 图片url
     * @return 加载失败时返回null
     */
    @Override
    public Bitmap load(String imageUrl) {
        Bitmap bitmap = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(imageUrl);
            conn = (HttpURLConnection) url.openConnection();
            // The connect and each read wait up to 3000 ms before failing.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(true);
            conn.setDoOutput(false);
            conn.setRequestMethod("GET");
            // Asks the server to close the connection after this response instead of keeping it
            // alive.
            conn.setRequestProperty("Connection", "close");
            in = conn.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image, and that null
            // becomes the result.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any exception, such as a malformed URL or an HTTP error status from getInputStream,
            // is printed and leaves bitmap null.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
