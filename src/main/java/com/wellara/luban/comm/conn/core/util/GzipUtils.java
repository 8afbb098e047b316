/*
 * Decompresses a whole gzip byte array into a new array. It copies through a 2048-byte buffer into
 * an output sized first to the compressed length, and closes both streams in finally, printing
 * close failures instead of throwing them.
 */
package com.wellara.luban.comm.conn.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class GzipUtils {

    /**
     * 解压缩字节数组
     */
    public static byte[] gunzip(byte[] gzipData) throws IOException {
        ByteArrayOutputStream out = null;
        GZIPInputStream in = null;
        // Bad gzip header bytes make this constructor throw before out exists, and finally then
        // closes only what was created.
        try {
            in = new GZIPInputStream(new ByteArrayInputStream(gzipData));
            out = new ByteArrayOutputStream(gzipData.length);
            copy(in, out);
            out.flush();
            return out.toByteArray();
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[2048];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
