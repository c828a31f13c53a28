// Stands in for the Signal service library's StorageItemKey.
package org.whispersystems.signalservice.api.storage;

public record StorageItemKey(byte[] key) implements SignalStorageCipher.Key {
}
