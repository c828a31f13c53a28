// Stands in for the Signal service library's StorageKey.
package org.whispersystems.signalservice.api.storage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StorageKey {

    private final byte[] key;

    public StorageKey(byte[] key) {
        this.key = key.clone();
    }

    public byte[] serialize() {
        return key.clone();
    }

    public StorageManifestKey deriveManifestKey(long version) {
        return new StorageManifestKey(hmac(key, ("Manifest_" + version).getBytes(StandardCharsets.UTF_8)));
    }

    public StorageItemKey deriveItemKey(byte[] raw) {
        return new StorageItemKey(hmac(key, ("Item_" + Base64.getEncoder().encodeToString(raw)).getBytes(StandardCharsets.UTF_8)));
    }

    /** HKDF-SHA256 of the record ikm, the raw id in the info: 32 bytes, one expand block. */
    public StorageItemKey deriveItemKey(byte[] raw, byte[] ikm) {
        byte[] info = ByteBuffer.allocate(raw.length + 6).put("Item_".getBytes(StandardCharsets.UTF_8)).put(raw).put((byte) 1).array();
        return new StorageItemKey(hmac(hmac(new byte[32], ikm), info));
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }
    }
}
