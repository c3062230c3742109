/*
 * Encrypts and decrypts strings with a password: UTF-8 text goes through DES in ECB mode with
 * PKCS5 padding and comes out as Base64, and decryption runs the same steps in reverse. Both
 * directions build their cipher through the same key derivation, so a string only decrypts under
 * the password that encrypted it.
 */
package nio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {
    public static String easyEncrypt(String data, String pwd) throws Exception {
        // Null data returns null before the password is used, so a null password only throws when
        // there is data.
        if(data == null) {
            return null;
        }
        byte[] bs = cipher(Cipher.ENCRYPT_MODE, pwd).doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(bs);
    }

    public static String easyDecrypt(String data, String pwd) throws Exception {
        if(data == null) {
            return null;
        }
        // Bad Base64 or a wrong key throws here; under a wrong key the padding check usually
        // fails.
        byte[] bs = cipher(Cipher.DECRYPT_MODE, pwd).doFinal(Base64.getDecoder().decode(data));
        return new String(bs, StandardCharsets.UTF_8);
    }

    // The key is the first 8 bytes of the password's SHA-256, so a password of any length keys it.
    private static Cipher cipher(int mode, String pwd) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
        return cipher;
    }
}
