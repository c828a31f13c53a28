/*
 * Reads the storage key row through the shared bean, turning the bytes of the first row into a
 * StorageKey.
 */
package io.pelvilin.clientdata;

import org.whispersystems.signalservice.api.storage.StorageKey;

public class StorageData {

    private final SqliteStorageBean bean;

    StorageData(SqliteStorageBean bean) {
        this.bean = bean;
    }

    /** The storage key held in the database, or null when there is none. */
    public StorageKey getStorageKey() {
        // Every row is read, but only the first one returned counts.
        return SqliteStorageBean.unchecked(() -> bean.query("SELECT storage_key FROM storage", rs -> new StorageKey(rs.getBytes(1))))
                .stream().findFirst().orElse(null);
    }
}
