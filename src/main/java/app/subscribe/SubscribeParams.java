/*
 * Builds the byte body of a subscribe-command packet. `create` fills in the live id and derives
 * the topic from its last two characters. The static `encode` then writes an action code and the
 * four strings, each UTF-8 encoded and preceded by its byte length, in the order domain, group,
 * topic and live id. The domain and group keep their fixed default values.
 */
package app.subscribe;

import com.wellara.luban.comm.conn.core.unsigned.UInt16;
import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Builds the body of a CMD_SUBSCRIBE packet: an action code, then four length-prefixed UTF-8
 * strings in a fixed order that the server reads back in that same order.
 */
public final class SubscribeParams {

    private String domain = "domain";
    private String group = "group";
    /**
     * Replaced by `create` with "topic_" plus the live id's last two characters, so "abc123" gives
     * "topic_23".
     */
    private String topic = "";
    private String liveId;

    /**
     * `liveId` must not be null, because `lastTwoChars` calls `length()` on it and would throw a
     * `NullPointerException`.
     */
    public static SubscribeParams create(String liveId) {
        SubscribeParams ret = new SubscribeParams();
        ret.liveId = liveId;
        ret.topic = "topic_" + lastTwoChars(liveId);
        return ret;
    }

    /**
     * Strings of length 0 to 2 are returned whole, so "7" gives "7" and "" gives "".
     */
    private static String lastTwoChars(String str) {
        int len = str.length();
        if (len <= 2) {
            return str;
        } else {
            return str.substring(len - 2, len);
        }
    }

    @Override
    public String toString() {
        return "SubscribeParams{" +
                "domain='" + domain + '\'' +
                ", group='" + group + '\'' +
                ", topic='" + topic + '\'' +
                ", liveid='" + liveId + '\'' +
                '}';
    }

    static byte[] encode(UInt16 action, SubscribeParams params) {
        byte[] domainBytes = ConnUtils.toUtf8Bytes(params.domain);
        UInt16 domainLen = UInt16.of(domainBytes.length);

        byte[] groupBytes = ConnUtils.toUtf8Bytes(params.group);
        UInt16 groupLen = UInt16.of(groupBytes.length);

        byte[] topicBytes = ConnUtils.toUtf8Bytes(params.topic);
        UInt16 topicLen = UInt16.of(topicBytes.length);

        byte[] liveidBytes = ConnUtils.toUtf8Bytes(params.liveId);
        UInt16 liveidLen = UInt16.of(liveidBytes.length);

        // The constant 10 covers the five `UInt16` values written before and between the strings.
        // With the default domain (6 bytes), group (5), topic "topic_23" (8) and live id "abc123"
        // (6), this gives 6+10+5+8+6 = 35.
        int bufferLen = domainLen.toInt() + 10
                        + groupLen.toInt()
                        + topicLen.toInt()
                        + liveidLen.toInt();

        ByteBuf bodyBuf = Unpooled.buffer(bufferLen);

        action.write(bodyBuf);
        domainLen.write(bodyBuf);
        bodyBuf.writeBytes(domainBytes);
        groupLen.write(bodyBuf);
        bodyBuf.writeBytes(groupBytes);
        topicLen.write(bodyBuf);
        bodyBuf.writeBytes(topicBytes);
        liveidLen.write(bodyBuf);
        bodyBuf.writeBytes(liveidBytes);

        byte[] finalArr = bodyBuf.array();
        bodyBuf.release();

        return finalArr;
    }
}
