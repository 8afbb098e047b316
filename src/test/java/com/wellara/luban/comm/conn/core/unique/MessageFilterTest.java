/*
 * Sends four inbound packets through a MessageFilter on a Netty EmbeddedChannel and checks which
 * of them reach the end of the pipeline, testing the filter's drop rule without a socket.
 */
package com.wellara.luban.comm.conn.core.unique;

import static org.junit.Assert.assertEquals;

import com.wellara.luban.comm.conn.core.InkeProtocol;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageFilterTest {

    /** A msg-id already seen is dropped; ids not seen and packets without one pass. */
    @Test
    public void repeatedMsgIdIsDropped() {
        EmbeddedChannel channel = new EmbeddedChannel(new MessageFilter(new RecentIdCache(2000)));
        channel.writeInbound(packet("{\"msg-id\":7}"), packet("{\"msg-id\":7}"), packet("{\"msg-id\":8}"), packet(""));
        List<String> passed = new ArrayList<>();
        // readInbound gives null once the inbound queue is empty, which ends the loop; packets the
        // filter dropped never reach the queue.
        for (InkeProtocol p; (p = channel.readInbound()) != null; ) {
            passed.add(p.headerInJson);
        }
        // The second msg-id 7 is missing, and the packet with an empty header passes as the empty
        // last entry.
        assertEquals("[{\"msg-id\":7}, {\"msg-id\":8}, ]", passed.toString());
    }

    private static InkeProtocol packet(String header) {
        InkeProtocol packet = new InkeProtocol();
        packet.headerInJson = header;
        return packet;
    }
}
