// Stands in for the Signal service library's StorageId.
package org.whispersystems.signalservice.api.storage;

import java.util.Arrays;
import java.util.Base64;
import org.whispersystems.signalservice.internal.storage.ManifestRecord.Identifier.Type;

/** A record's raw id with its manifest type; equal on both. */
public final class StorageId {

    private final byte[] raw;
    private final int type;

    private StorageId(byte[] raw, int type) {
        this.raw = raw;
        this.type = type;
    }

    public static StorageId forContact(byte[] raw) {
        return new StorageId(raw, Type.CONTACT_VALUE);
    }

    public static StorageId forGroupV2(byte[] raw) {
        return new StorageId(raw, Type.GROUPV2_VALUE);
    }

    public static StorageId forAccount(byte[] raw) {
        return new StorageId(raw, Type.ACCOUNT_VALUE);
    }

    public static StorageId forType(byte[] raw, int type) {
        return new StorageId(raw, type);
    }

    public int getType() {
        return type;
    }

    public byte[] getRaw() {
        return raw;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageId other && type == other.type && Arrays.equals(raw, other.raw);
    }

    @Override
    public int hashCode() {
        return 31 * type + Arrays.hashCode(raw);
    }

    @Override
    public String toString() {
        return "StorageId(" + type + ", " + Base64.getEncoder().encodeToString(raw) + ")";
    }
}
