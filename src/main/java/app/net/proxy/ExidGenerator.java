package app.net.proxy;

import com.quavatro.ingkee.atom.device.Md5Utils;

import java.nio.charset.StandardCharsets;

/**
 * Id of one request for the network log: MD5 hex of path, uid, xid and send time.
 */
public class ExidGenerator {

    /**
     * A null part counts as "".
     */
    public static String generate(String path, String uid, String xid, String sentMillis) {
        StringBuilder builder = new StringBuilder();
        // The parts are joined without a separator, and null equals "". So ("ab", "c") and ("a",
        // "bc") give the same id.
        for (String part : new String[]{path, uid, xid, sentMillis}) {
            builder.append(part == null ? "" : part);
        }
        return Md5Utils.encode(builder.toString().getBytes(StandardCharsets.UTF_8));
    }
}
