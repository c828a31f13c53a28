// Stands in for the Signal service library's StorageManifestKey.
package org.whispersystems.signalservice.api.storage;

public record StorageManifestKey(byte[] key) implements SignalStorageCipher.Key {
}
