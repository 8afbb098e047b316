/*
 * Keeps a public key id and key text in a private SharedPreferences file and encrypts data with
 * that key. encrypt reads the stored key, or the built-in default, and passes it through
 * RsaCipher.unshiftKey and parsePublicKey before encrypting. Parse errors surface as a
 * RuntimeException. setRsaKey saves with apply, which updates the in-memory preferences at once
 * and writes to disk in the background.
 */
package com.wellara.luban.comm.conn.core.rsa;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellara.luban.comm.conn.core.crypto.RsaKey;
import com.wellara.luban.comm.conn.core.crypto.RsaKeyHolder;

/**
 * RsaKeyHolder默认实现
 */
public class RsaKeyStore implements RsaKeyHolder {

    private Context context;

    private SharedPreferences prefs() {
        return context.getSharedPreferences("RSA-PREF", Context.MODE_PRIVATE);
    }

    public RsaKeyStore(Context context) {
        this.context = context;
    }

    @Override public byte[] encrypt(byte[] data) {
        String rsaKey = RsaCipher.unshiftKey(getRsaKey().publicKey, data);
        try {
            // A null from encryptRsa is returned to the caller as is; only parse exceptions are
            // wrapped.
            return RsaCipher.encryptRsa(data, RsaCipher.parsePublicKey(rsaKey));
        } catch (Exception e) {
            throw new RuntimeException("RSA 问题",e);
        }
    }

    @Override public void setRsaKey(RsaKey key) {
        prefs().edit().putInt("PUBLIC_ID", key.publicId)
                .putString("PUBLIC_KEY", key.publicKey)
                .apply();
    }

    @Override public RsaKey getRsaKey() {
        SharedPreferences prefs = prefs();
        // This built-in key and id 1 are used until setRsaKey stores a pair.
        String key = prefs.getString("PUBLIC_KEY",
                "WSQpWK0QMCaQCSl3NAOLKAEKK4QXKNMLsAULqANsEWnOg/kwLblL+ffcQlj4jQ6MCtbxP8QwU1DiXlxt7ZR7qMbzTwBGe0l/YtYMD6BmAo4ffD56iugaKaV+RRNSoRjookhIRTMpSZzLWHgZqTE49jyPQYzQCzdcSiqXbSEpQ1Ie2T/1FBXsDoPYvzFo8eaXiY51KFQBCgGPD+xbzgSNKAKL");
        int keyId = prefs.getInt("PUBLIC_ID", 1);
        return new RsaKey(keyId, key);
    }
}
