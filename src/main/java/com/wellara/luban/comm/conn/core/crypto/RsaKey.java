/*
 * Value object pairing a numeric public-key id with its key text, parsed from JSON with public_id
 * and public_key fields. @Keep stops code shrinking from removing or renaming the class.
 */
package com.wellara.luban.comm.conn.core.crypto;

import androidx.annotation.Keep;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class RsaKey {
    public final int publicId;
    public final String publicKey;

    public RsaKey(int publicId, String publicKey) {
        this.publicId = publicId;
        this.publicKey = publicKey;
    }

    public static RsaKey fromJson(String json) {
        try {
            // A missing field, wrong type or malformed JSON raises JSONException, which is
            // rethrown unchecked. For example, {"public_id":3,"public_key":"k"} gives publicId 3
            // and publicKey "k".
            JSONObject object = new JSONObject(json);
            int id = object.getInt("public_id");
            String key = object.getString("public_key");
            return new RsaKey(id, key);
        } catch (JSONException ex) {
            throw new RuntimeException("impossible", ex);
        }
    }

    public String toString() {
        return "RsaKey{publicId=" + this.publicId + ", publicKey='" + this.publicKey + '\'' + '}';
    }
}
