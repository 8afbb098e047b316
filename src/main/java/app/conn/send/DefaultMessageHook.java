/*
 * Default MessageHook. prepare writes the request id as "id" into the body's "b" object, and a
 * reply matches the sent packet when both carry a seq with equal int values.
 */
package app.conn.send;

import com.wellara.luban.comm.conn.core.InkeProtocol;

import org.json.JSONException;
import org.json.JSONObject;

class DefaultMessageHook implements MessageHook {

    static final DefaultMessageHook DEFAULT = new DefaultMessageHook();

    @Override
    public void prepare(SendRequest ctx, String id) {
        putId(id, ctx.body);
    }

    private void putId(String id, JSONObject body) {
        JSONObject json = body.optJSONObject("b");
        // A body without a "b" object is sent without the id.
        if (json != null) {
            try {
                json.put("id", id);
            } catch (JSONException e) {
                throw new RuntimeException("impossible", e);
            }
        }
    }

    @Override
    public boolean isSameConnection(InkeProtocol expect, InkeProtocol reply) {
        // A missing seq on either side never matches.
        return expect.seq != null &&
                reply.seq != null &&
                expect.seq.toInt() == reply.seq.toInt();
    }
}
