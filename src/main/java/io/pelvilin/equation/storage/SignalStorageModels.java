/*
 * Turns encrypted storage service data into local models. The manifest is decrypted with a key
 * derived from the storage key and its version. Each record is decrypted with a key derived from
 * the storage key, its raw id and the manifest's ikm. The plaintext is then parsed as a protobuf
 * and wrapped with its typed storage ids.
 */
package io.pelvilin.equation.storage;

import java.io.IOException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.whispersystems.signalservice.api.storage.SignalStorageCipher;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.ManifestRecord;
import org.whispersystems.signalservice.internal.storage.StorageItem;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

/** Decrypts what the storage service holds. A wrong key gives InvalidKeyException. */
public final class SignalStorageModels {

    private SignalStorageModels() {
    }

    public static SignalStorageManifest remoteToLocalStorageManifest(StorageManifest manifest, StorageKey storageKey) throws IOException, InvalidKeyException {
        // The key is derived from the outer, unencrypted version, while the result is built from
        // the version inside the decrypted record.
        byte[] raw = SignalStorageCipher.decrypt(storageKey.deriveManifestKey(manifest.getVersion()), manifest.getValue().toByteArray());
        ManifestRecord record = ManifestRecord.parseFrom(raw);
        return new SignalStorageManifest(record.getVersion(), record.getSourceDevice(), record.getRecordIkm().toByteArray(),
                record.getIdentifiersList().stream().map(id -> StorageId.forType(id.getRaw().toByteArray(), id.getTypeValue())).toList());
    }

    public static SignalStorageRecord remoteToLocalStorageRecord(StorageItem item, int type, StorageKey storageKey, byte[] ikm) throws IOException, InvalidKeyException {
        byte[] raw = item.getKey().toByteArray();
        byte[] plaintext = SignalStorageCipher.decrypt(storageKey.deriveItemKey(raw, ikm), item.getValue().toByteArray());
        // The item carries only its raw id, so the type comes from the caller, who knows it from
        // the manifest.
        return new SignalStorageRecord(StorageId.forType(raw, type), StorageRecord.parseFrom(plaintext));
    }
}
