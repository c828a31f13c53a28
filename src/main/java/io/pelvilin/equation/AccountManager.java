/*
 * Fetches storage records from the service by id and decrypts each one. The requested ids carry a
 * type that the returned items lack, so the types are remembered by raw bytes. Each type is then
 * rejoined to its item before SignalStorageModels decrypts the item with the storage key and the
 * manifest's ikm.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.storage.SignalStorageModels;
import io.pelvilin.equation.storage.SignalStorageRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.ReadOperation;
import org.whispersystems.signalservice.internal.storage.StorageItem;

public class AccountManager {

    private final NetworkAPI networkAPI;

    public AccountManager(NetworkAPI networkAPI) {
        this.networkAPI = networkAPI;
    }

    /** Reads and decrypts the records of these ids; ids that the service lacks are left out. */
    public List<SignalStorageRecord> readStorageRecords(StorageKey storageKey, List<StorageId> storageIds, byte[] ikm) throws IOException, InvalidKeyException {
        ReadOperation.Builder read = ReadOperation.newBuilder();
        // ByteString keys compare by content, which byte[] keys would not, so an item's key finds
        // the type of the id it answers.
        Map<ByteString, Integer> types = new HashMap<>();
        for (StorageId id : storageIds) {
            types.put(ByteString.copyFrom(id.getRaw()), id.getType());
            read.addReadKey(ByteString.copyFrom(id.getRaw()));
        }
        List<SignalStorageRecord> records = new ArrayList<>();
        // A fresh storage credential is fetched for each read, and the records keep the order in
        // which the service returns them.
        for (StorageItem item : networkAPI.getStorageNetworkAPI().readStorageItems(networkAPI.getStorageAuth(), read.build())) {
            records.add(SignalStorageModels.remoteToLocalStorageRecord(item, types.get(item.getKey()), storageKey, ikm));
        }
        return records;
    }
}
