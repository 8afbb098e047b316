/*
 * Turns stored public key text into an RSA PublicKey and encrypts with it. unshiftKey round-trips
 * the text through UTF-8 and shifts its ASCII letters back ten places. parsePublicKey
 * Base64-decodes the result as an X.509 key, and encryptRsa encrypts with RSA/ECB/PKCS1Padding.
 */
package com.wellara.luban.comm.conn.core.rsa;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher {

    public static String unshiftKey(String rsaKey, byte[] key) {
        String text = "";
        try {
            text = new String((rsaKey).getBytes("UTF-8"));
            // false selects the backward shift of ten.
            text = rotateText(text, false);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return text;
    }

    //加密方式，向后移动10位
    public static String rotateText(String text, boolean isEncrypt) {
        StringBuilder result = new StringBuilder(text.length() + 20);
        for (int i = 0, n = text.length(); i < n; i++) {
            char ch = text.toCharArray()[i];
            result.append(rotateChar(ch, isEncrypt));
        }
        // rotateChar maps each char to exactly one char, so the result already has the input's
        // length.
        return result.substring(0, text.length() + 0);
    }

    private static char rotateChar(char ch, boolean isEncrypt) {
        char result;

        int delta = isEncrypt ? 10 : -10;
        final int a = 'a';
        final int A = 'A';
        final int alphabetSize = 26;

        if ((ch >= 'a') && (ch <= 'z')) {
            // Adding alphabetSize keeps the sum non-negative before the modulo, so backward shifts
            // wrap. For 'c' going back: (2 - 10 + 26) % 26 = 18, which gives 's'.
            result = (char) ((ch - a + delta + alphabetSize) % alphabetSize + a);
        } else if ((ch >= 'A') && (ch <= 'Z')) {
            result = (char) ((ch - A + delta + alphabetSize) % alphabetSize + A);
        } else
            result = ch;
        return result;
    }

    /**
     * RSA公钥加密
     *
     * @return 加密后的密文
     */
    public static byte[] encryptRsa(byte[] str, PublicKey rsaKey) {
        Cipher ci = null;
        try {
            // PKCS#1 v1.5 padding limits input to the key's byte length minus 11.
            ci = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            ci.init(Cipher.ENCRYPT_MODE, rsaKey);
            return ci.doFinal(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any cipher failure is printed and reported as null instead of thrown.
        return null;
    }

    /**
     * Only these three failures are rewrapped with a message. Other runtime exceptions, such as
     * IllegalArgumentException from Base64.decode on malformed input, propagate as they are.
     */
    public static PublicKey parsePublicKey(String keyData) throws Exception {
        try {
            byte[] decoded = Base64.decode(keyData, Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePublic(new X509EncodedKeySpec(decoded));
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法");
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法");
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空");
        }
    }
}
