// Stands in for the Signal service library's SignalStorageCipher.
package org.whispersystems.signalservice.api.storage;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.protocol.InvalidKeyException;

/** AES-256-GCM with the random 12-byte IV that the cipher draws before the ciphertext. */
public final class SignalStorageCipher {

    public interface Key {
        byte[] key();
    }

    public static byte[] encrypt(Key key, byte[] plaintext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.key(), "AES"));
            byte[] ciphertext = cipher.doFinal(plaintext);
            return ByteBuffer.allocate(12 + ciphertext.length).put(cipher.getIV()).put(ciphertext).array();
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }

    /** Throws InvalidKeyException when the tag does not verify, as under a wrong key. */
    public static byte[] decrypt(Key key, byte[] data) throws InvalidKeyException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.key(), "AES"), new GCMParameterSpec(128, data, 0, 12));
            return cipher.doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e);
        }
    }
}
