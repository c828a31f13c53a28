/*
 * Tests StorageManager end to end against a local HTTP service seeded with storage records and
 * KEY. Each test builds a fresh database holding our own recipient 1 and an account row, opens an
 * EquationManager on it and syncs as Main does. synced also waits for the threads that write
 * contacts, and remote reads back what the service now holds.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.storage.SignalStorageRecord;
import io.pelvilin.stubs.SignalServiceStandIn;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.whispersystems.signalservice.api.storage.*;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;
import org.whispersystems.signalservice.internal.storage.AccountRecord.PinnedConversation;
import org.whispersystems.signalservice.internal.storage.ManifestRecord.Identifier.Type;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

class StorageManagerTest {

    /**
     * The key the service is started with; tests that want the local key to match it pass KEY to
     * start as well.
     */
    static final StorageKey KEY = new StorageKey(new byte[32]);
    static final String CONTACT = "5d1c6b1e-8f1e-4d2a-9b5e-1f2a3b4c5d02";
    /**
     * Used both as a group master key and, in one test, as the bytes of a storage key that does
     * not match KEY.
     */
    static final ByteString MASTER_KEY = ByteString.copyFromUtf8("0123456789abcdef0123456789abcdef");
    @TempDir
    Path dir;
    SignalServiceStandIn service;
    EquationManager manager;
    RecipientData recipients;
    String db;

    /** A fresh database and service, synced as Main does at its start. */
    StorageManager start(List<StorageRecord> records, StorageKey localKey) throws Exception {
        service = SignalServiceStandIn.start(0, KEY, records);
        db = Files.createTempFile(dir, "db", "").toString();
        SqliteStorageBean bean = new SqliteStorageBean(db);
        // EquationManager's constructor reads the account row and looks up its recipient, whose
        // aci must parse as a UUID, so both rows are written first.
        bean.update("INSERT INTO recipient (id, type, aci) VALUES (1, 'CONTACT', '5d1c6b1e-8f1e-4d2a-9b5e-1f2a3b4c5d00')");
        bean.update("INSERT INTO account VALUES (1, 2)");
        // A null localKey leaves the storage table empty, which is the missing-key case.
        if (localKey != null) {
            bean.update("INSERT INTO storage VALUES (?)", localKey.serialize());
        }
        manager = new EquationManager(db, "http://localhost:" + service.port());
        recipients = manager.getSqliteStorageBean().getRecipientData();
        manager.getStorageManager().syncStorage();
        return manager.getStorageManager();
    }

    static List<StorageRecord> records() throws Exception {
        return SignalServiceStandIn.read(Path.of("stubs/records.txt"));
    }

    StorageManager synced() throws Exception {
        StorageManager storageManager = start(records(), KEY);
        // the sync's pool stores the contacts, then its threads end
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The default thread factory of Executors names threads pool-N-thread-M; each such
            // thread gets five seconds to finish and must then be gone.
            if (thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        return storageManager;
    }

    /**
     * Reads the manifest with KEY, then every record it lists, decrypted with the manifest's ikm.
     */
    List<SignalStorageRecord> remote() throws Exception {
        SignalStorageManifest manifest = manager.getStorageManager().getStorageManifest(KEY);
        return manager.getAccountManager().readStorageRecords(KEY, manifest.getStorageIds(), manifest.getIkm());
    }

    /**
     * Every storage id in the remote manifest must be stored locally on a contact or group, and no
     * local id may be left over; ByteString gives the set content equality. Exactly one channel
     * must end up pinned, for the expected aci.
     */
    @Test
    void syncStoresRemoteRecordsWithTheirStorageIds() throws Exception {
        StorageManager storageManager = synced();
        Set<ByteString> local = new HashSet<>();
        recipients.getContactStorageIds().forEach(raw -> local.add(ByteString.copyFrom(raw)));
        recipients.getGroupV2StorageIds().forEach(raw -> local.add(ByteString.copyFrom(raw)));
        storageManager.getStorageManifest(KEY).getStorageIds().forEach(id -> assertTrue(local.remove(ByteString.copyFrom(id.getRaw()))));
        assertTrue(local.isEmpty());
        var pinned = manager.getSqliteStorageBean().getChannelData().findAll().stream().filter(c -> c.pinned()).toList();
        assertEquals(1, pinned.size());
        assertEquals("5d1c6b1e-8f1e-4d2a-9b5e-1f2a3b4c5d01", manager.getUserByRecipientKey(pinned.get(0).recipient().key()).aci().toServiceIdString());
    }

    /**
     * A second EquationManager on the same file calls setMuteUntil without syncing. After one
     * contact is muted and one group is muted twice, the manifest is at version 4 with four
     * records, the group holds only the later 3000 and the contact holds 1000.
     */
    @Test
    void muteUploadsContactAndGroupUnderNewIds() throws Exception {
        synced();
        // a later start mutes before it syncs
        StorageManager storageManager = new EquationManager(db, "http://localhost:" + service.port()).getStorageManager();
        storageManager.setMuteUntil(recipients.storeContact(CONTACT, null), 1000);
        RecipientKey group = recipients.storeGroup(MASTER_KEY.toByteArray(), null);
        storageManager.setMuteUntil(group, 2000);
        storageManager.setMuteUntil(group, 3000);
        assertEquals(4, storageManager.getStorageManifest(KEY).getVersion());
        List<SignalStorageRecord> records = remote();
        assertEquals(4, records.size());
        assertEquals(List.of(3000L), records.stream().filter(r -> r.isGroupV2()).map(r -> r.getRecord().getGroupV2().getMutedUntilTimestamp()).toList());
        assertEquals(List.of(1000L), records.stream().map(r -> r.getRecord().getContact())
                .filter(c -> c.getAci().equals(CONTACT)).map(c -> c.getMutedUntilTimestamp()).toList());
    }

    /**
     * Pins a contact and a group locally and uploads the account record, which must then list
     * exactly those two pins, and the last sent message must ask for the latest fetch. A fresh
     * start from only the first three records must make updateStorageAccount throw
     * IllegalArgumentException.
     */
    @Test
    void accountUploadSendsLocalPins() throws Exception {
        StorageManager storageManager = synced();
        manager.getSqliteStorageBean().getChannelData().setPinned(List.of(recipients.storeContact(CONTACT, null), recipients.storeGroup(MASTER_KEY.toByteArray(), null)));
        storageManager.updateStorageAccount(manager.getAccount());
        var account = remote().stream().filter(r -> r.isAccount()).findFirst().orElseThrow().getRecord().getAccount();
        assertEquals(Set.of(PinnedConversation.newBuilder().setGroupMasterKey(MASTER_KEY).build(),
                PinnedConversation.newBuilder().setContact(PinnedConversation.Contact.newBuilder().setServiceId(CONTACT)).build()),
                Set.copyOf(account.getPinnedConversationsList()));
        assertTrue(service.messages.get(service.messages.size() - 1).hasFetchLatest());
        StorageManager withoutAccount = start(records().subList(0, 3), KEY);
        assertThrows(IllegalArgumentException.class, () -> withoutAccount.updateStorageAccount(manager.getAccount()));
    }

    /**
     * With no local key and with one that is not KEY alike, the sync must send exactly one KEYS
     * request and store no group storage ids.
     */
    @Test
    void missingOrWrongKeyIsRequestedFromOurDevices() throws Exception {
        for (StorageKey localKey : new StorageKey[] {null, new StorageKey(MASTER_KEY.toByteArray())}) {
            start(records(), localKey);
            assertEquals(List.of(SyncMessage.Request.Type.KEYS), service.messages.stream().map(m -> m.getRequest().getType()).toList());
            assertTrue(recipients.getGroupV2StorageIds().isEmpty());
        }
    }

    /**
     * With no records the service's manifest is at version 1: asking with 1 yields empty, and
     * asking with 0 returns the manifest.
     */
    @Test
    void manifestIsReadOnlyWhenItsVersionChanged() throws Exception {
        StorageManager storageManager = start(List.of(), KEY);
        assertTrue(storageManager.getStorageManifestIfDifferentVersion(KEY, 1).isEmpty());
        assertEquals(1, storageManager.getStorageManifestIfDifferentVersion(KEY, 0).orElseThrow().getVersion());
    }

    /**
     * The item's key is the record's raw id, and its value must decrypt back to the same record
     * under the key derived from KEY and that id alone, with no ikm.
     */
    @Test
    void storageRecordToItemEncryptsUnderItsKey() throws Exception {
        StorageRecord record = records().get(0);
        var item = StorageManager.storageRecordToItem(record, KEY);
        assertEquals(record, StorageRecord.parseFrom(SignalStorageCipher.decrypt(KEY.deriveItemKey(item.getKey().toByteArray()), item.getValue().toByteArray())));
    }

    /**
     * removeByType drops the sticker pack id and keeps the other two; removeExisting drops only
     * the contact, because the group id with the same raw byte has a different type.
     */
    @Test
    void idsAreFilteredByTypeAndByTypedRawBytes() throws Exception {
        StorageManager storageManager = start(List.of(), KEY);
        List<StorageId> ids = List.of(StorageId.forContact(new byte[] {1}), StorageId.forGroupV2(new byte[] {1}), StorageId.forType(new byte[] {2}, Type.STICKER_PACK_VALUE));
        assertEquals(ids.subList(0, 2), storageManager.removeByType(ids, Type.STICKER_PACK_VALUE));
        assertEquals(ids.subList(1, 3), storageManager.removeExisting(ids, List.of(StorageId.forContact(new byte[] {1}))));
    }
}
