// Stands in for the Signal service library's SignalStorageManifest.
package org.whispersystems.signalservice.api.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class SignalStorageManifest {

    private final long version;
    private final int sourceDevice;
    private final byte[] ikm;
    private final List<StorageId> storageIds;

    public SignalStorageManifest(long version, int sourceDevice, byte[] ikm, List<StorageId> storageIds) {
        this.version = version;
        this.sourceDevice = sourceDevice;
        this.ikm = ikm;
        this.storageIds = List.copyOf(storageIds);
    }

    public long getVersion() {
        return version;
    }

    public byte[] getIkm() {
        return ikm;
    }

    public List<StorageId> getStorageIds() {
        return new ArrayList<>(storageIds);
    }

    public Map<Integer, List<StorageId>> getStorageIdsByType() {
        return storageIds.stream().collect(Collectors.groupingBy(StorageId::getType));
    }

    @Override
    public String toString() {
        return "SignalStorageManifest(version " + version + " from device " + sourceDevice + ", " + storageIds.size() + " ids)";
    }
}
