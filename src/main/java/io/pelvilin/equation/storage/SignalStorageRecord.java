/*
 * Pairs a decrypted StorageRecord with its typed StorageId; the is methods report which record
 * kind the protobuf holds.
 */
package io.pelvilin.equation.storage;

import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

/** A decrypted storage record with the id it is stored under. */
public final class SignalStorageRecord {

    private final StorageId id;
    private final StorageRecord record;

    public SignalStorageRecord(StorageId id, StorageRecord record) {
        this.id = id;
        this.record = record;
    }

    public StorageId getId() {
        return id;
    }

    /**
     * The type comes from the id, not from the record's contents, so it can disagree with
     * isContact and the other is methods.
     */
    public int getType() {
        return id.getType();
    }

    public StorageRecord getRecord() {
        return record;
    }

    public boolean isContact() {
        return record.hasContact();
    }

    public boolean isGroupV2() {
        return record.hasGroupV2();
    }

    public boolean isAccount() {
        return record.hasAccount();
    }

    @Override
    public String toString() {
        // Prints the id and the record kind only, never the record's fields.
        return "SignalStorageRecord(" + id + ", " + record.getRecordCase() + ")";
    }
}
