/*
 * Calls the storage service endpoints through NetworkAPI.send with an authorization header that
 * the caller supplies, and parses the protobuf bodies. The manifest comes either plain or, through
 * getSignalStorageManifest, decrypted by SignalStorageModels. Items are read and written as
 * ReadOperation and WriteOperation bodies.
 */
package io.pelvilin.equation.net;

import io.pelvilin.equation.storage.SignalStorageModels;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.List;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.whispersystems.signalservice.api.push.exceptions.NoContentException;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.*;

public class StorageNetworkAPI {

    private final NetworkAPI networkAPI;

    StorageNetworkAPI(NetworkAPI networkAPI) {
        this.networkAPI = networkAPI;
    }

    public StorageManifest getStorageManifest(String auth) throws IOException {
        return StorageManifest.parseFrom(networkAPI.send("GET", "/v1/storage/manifest", auth, null).body());
    }

    /** Throws NoContentException when the given version is still the current one. */
    public StorageManifest getStorageManifestIfDifferentVersion(String auth, long version) throws IOException {
        HttpResponse<byte[]> response = networkAPI.send("GET", "/v1/storage/manifest/version/" + version, auth, null);
        // send lets every 2xx status through, so a 204 reaches this point; it has no body to parse
        // and is reported as a NoContentException instead.
        if (response.statusCode() == 204) {
            throw new NoContentException("Manifest version " + version + " is current");
        }
        return StorageManifest.parseFrom(response.body());
    }

    public SignalStorageManifest getSignalStorageManifest(String auth, StorageKey storageKey) throws IOException, InvalidKeyException {
        // Fetches the current manifest whatever its version, then decrypts it with the given key.
        return SignalStorageModels.remoteToLocalStorageManifest(getStorageManifest(auth), storageKey);
    }

    public void writeStorageItems(String auth, WriteOperation operation) throws IOException {
        networkAPI.send("PUT", "/v1/storage", auth, operation.toByteArray());
    }

    public List<StorageItem> readStorageItems(String auth, ReadOperation operation) throws IOException {
        // The read is a PUT that carries the requested keys, and the reply lists only the items
        // the service holds.
        return StorageItems.parseFrom(networkAPI.send("PUT", "/v1/storage/read", auth, operation.toByteArray()).body()).getItemsList();
    }
}
