/*
 * Keeps the account's encrypted remote storage in step with the local SQLite data. syncStorage
 * fetches the current manifest and drops identifiers of types it does not handle, as well as those
 * already known locally. It then reads and decrypts the remaining records and hands each group,
 * contact or account record to the EquationManager. Changes flow the other way through
 * updateStorageAccount and setMuteUntil, which rebuild one record and pass it to
 * sendStorageUpdate; that method uploads the re-encrypted item with a manifest one version higher
 * and then sends a fetch-latest sync message. All these paths share the cached storage key, which
 * is loaded lazily from the database or otherwise requested through the signal bridge.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.StorageNetworkAPI;
import io.pelvilin.equation.storage.SignalStorageModels;
import io.pelvilin.equation.storage.SignalStorageRecord;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.util.Goodies;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.whispersystems.signalservice.api.push.exceptions.NoContentException;
import org.whispersystems.signalservice.api.storage.SignalStorageCipher;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageItemKey;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.api.storage.StorageManifestKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ManifestRecord;
import org.whispersystems.signalservice.internal.storage.StorageItem;
import org.whispersystems.signalservice.internal.storage.StorageManifest;
import org.whispersystems.signalservice.internal.storage.StorageRecord;
import org.whispersystems.signalservice.internal.storage.WriteOperation;

public class StorageManager {

    private final AccountManager accountManager;
    /**
     * Cached manifest; when it is set, updateStorageAccount and getStorageRecord ask the server
     * only for a version different from this one instead of fetching the manifest outright.
     */
    private SignalStorageManifest localManifest;
    private final EquationManager waveManager;
    private final SqliteStorageBean sqliteStorageBean;
    /**
     * Written as the source device into every manifest that sendStorageUpdate builds.
     */
    private final int localDeviceId;
    private final StorageNetworkAPI storageNetworkAPI;
    private final NetworkAPI networkAPI;
    /**
     * Cached storage key, null until loaded. syncStorage resets it to null when it catches
     * InvalidKeyException, so the next getStorageKey call reads it again from the database.
     * sendStorageUpdate and getStorageRecord read this field directly rather than going through
     * getStorageKey.
     */
    private StorageKey storageKey;
    private static final Logger LOG = Logger.getLogger(StorageManager.class.getName());

    /**
     * Copies its collaborators out of the EquationManager once, so that manager must already
     * provide its account manager, database bean and signal bridge when this is constructed.
     */
    public StorageManager(EquationManager waveManager) {
        this.waveManager = waveManager;
        this.accountManager = waveManager.getAccountManager();
        this.localDeviceId = waveManager.getLocalDeviceId();
        this.sqliteStorageBean = waveManager.getSqliteStorageBean();
        this.networkAPI = waveManager.getSignalBridge().getNetworkAPI();
        this.storageNetworkAPI = waveManager.getSignalBridge().getNetworkAPI().getStorageNetworkAPI();
    }

    /**
     * Fills the cached key through getStorageKey, which reads the database and, if the database
     * has none, starts a key request. No exception is raised when no key is found, so the field
     * can still be null on return.
     */
    private void ensureStorageKey() {
        if (storageKey == null) {
            LOG.info("No storageKey locally yet, retrieve from DB");
            storageKey = getStorageKey();
            if (storageKey == null) {
                LOG.info("No storageKey in DB, requested from Signal Server");
                return;
            }
        }

    }

    /**
     * Pulls remote storage changes into the local database and never throws to the caller. I/O
     * errors are printed. An invalid key clears the cached key and starts a new key request, so a
     * later call can retry with a fresh key.
     */
    public void syncStorage() {
        LOG.info("SyncStorage");
        try {
            // Without a key the whole sync is skipped; getStorageKey has already started a request
            // in that case, so a later call can succeed.
            if (storageKey == null) {
                LOG.info("No storageKey locally yet, retrieve from DB");
                storageKey = getStorageKey();
                if (storageKey == null) {
                    LOG.info("No storageKey in DB, requested from Signal Server");
                    return;
                }
            }
            LOG.info("StorageKey = " + Goodies.obfuscate(storageKey.serialize()));

            SignalStorageManifest storageManifest = getStorageManifest(storageKey);
            LOG.info("StorageManifest = " + storageManifest + " with version = " + storageManifest.getVersion());
            LOG.finest("StorageIds = " + storageManifest.getStorageIdsByType());
            // Full list of remote identifiers; the steps below narrow it down to the ids that
            // still need to be fetched and processed.
            List<StorageId> storageIds = storageManifest.getStorageIds();
            LOG.info("Got " + storageIds.size() + " storageIds and manifest version = " + storageManifest.getVersion());
            // If any filtering step throws, the list keeps whatever narrowing was done up to that
            // point and the sync still goes on. As a result, more records may be fetched and
            // processed again instead of the run being aborted.
            try {
                // Story distribution lists and sticker packs have no handler in the loop below, so
                // their ids are dropped before anything is read.
                storageIds = removeByType(storageIds, ManifestRecord.Identifier.Type.STORY_DISTRIBUTION_LIST_VALUE);
                LOG.info("After removing distribution ids, we have " + storageIds.size() + " left.");
                storageIds = removeByType(storageIds, ManifestRecord.Identifier.Type.STICKER_PACK_VALUE);
                LOG.info("After removing stickerpack ids, we have " + storageIds.size() + " left.");
                // collect all the group storageids we have locally into a set
                final List<StorageId> localGroups = sqliteStorageBean.getRecipientData().getGroupV2StorageIds().stream()
                        .map(rawStorageId -> StorageId.forGroupV2(rawStorageId))
                        .toList();
                // Groups whose storage id is already stored locally are not fetched again. This
                // relies on updated records getting a new id, which is what sendStorageUpdate does
                // for local changes.
                storageIds = removeExisting(storageIds, localGroups);
                LOG.info("After removing exiting group ids (" + localGroups.size() + "), we have " + storageIds.size() + " left.");
                // Collected into a mutable ArrayList because the local account's own id is
                // appended to it below.
                final List<StorageId> localUsers = sqliteStorageBean.getRecipientData().getContactStorageIds().stream()
                        .map(rawStorageId -> StorageId.forContact(rawStorageId))
                        .collect(Collectors.toCollection(ArrayList::new));
                LOG.info("We got local info about " + localUsers.size() + " contacts");
                // remove local user
                byte[] raw = sqliteStorageBean.getRecipientData().getStorageIdByRecipientKey(waveManager.getAccount().getUser().recipient().key());
                localUsers.add(StorageId.forAccount(raw));
                storageIds = removeExisting(storageIds, localUsers);
                LOG.info("After removing exiting user ids, we have " + storageIds.size() + " left.");
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "(caught) error when trying to diff StorageIds", t);
            }
            // The manifest's ikm is needed to derive the per-item keys that decrypt the records.
            byte[] ikm = storageManifest.getIkm();
            List<SignalStorageRecord> records = accountManager.readStorageRecords(storageKey, storageIds, ikm);
            // Eight-thread pool that only processContact receives; group and account records are
            // processed on this thread.
            ExecutorService syncStorageWorkerService = Executors.newFixedThreadPool(8);
            // Each record is handled on its own: an exception in one is logged and the loop moves
            // on to the next. The three type checks are independent, and a record matching none of
            // them is ignored.
            for (SignalStorageRecord record : records) {
                LOG.info("Record " + record + " with type " + record.getType());
                LOG.info("Record " + record + " with id " + Base64.getEncoder().encodeToString(record.getId().getRaw()) + " and type " + record.getType());

                try {
                    if (record.isGroupV2()) {
                        waveManager.processGroup(record); // also takes care of updating the storageid
                    }
                    if (record.isContact()) {
                        waveManager.processContact(record, syncStorageWorkerService); // store it locally and store its storage id and so on
                    }
                    if (record.isAccount()) {
                        waveManager.processAccount(record); // process account settings
                    }

                } catch (Exception e) {
                    System.err.println("ERR!!! " + e);
                    LOG.log(Level.SEVERE, "Major error parsing a storagerecord", e);
                }
            }
            // shutdown refuses new tasks and lets queued contact tasks finish, but it does not
            // wait for them, so syncStorage can return before contact processing is complete.
            syncStorageWorkerService.shutdown();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (InvalidKeyException ex) {
            ex.printStackTrace();
            LOG.severe("Our StorageKey is invalid. Request a new one and return.");
            try {
                storageKey = null;
                requestStorageKey();
            } catch (IOException ex1) {
                LOG.log(Level.SEVERE, null, ex1);
            }
        }
    }

    /**
     * Returns a new unmodifiable list without ids of the given manifest type and leaves the input
     * untouched. For example, ids typed [CONTACT, STICKER_PACK, CONTACT] filtered with
     * STICKER_PACK_VALUE leave the two contacts, in their original order.
     */
    List<StorageId> removeByType(List<StorageId> storageIds, int type) {
        return storageIds.stream()
                .filter(sid -> sid.getType() != type)
                .toList();
    }

    /**
     * Keeps the remote ids absent from local, in remote order. Membership is tested with
     * List.contains, so a match depends on StorageId.equals, and each remote id costs one scan of
     * the local list.
     */
    List<StorageId> removeExisting(List<StorageId> remote, List<StorageId> local) {
        LOG.fine("#elements in local list = " + local.size());
        return remote.stream()
                .filter(rem -> !local.contains(rem))
                .toList();
    }

    /**
     * Writes the locally pinned conversations into the remote account record, uploads it under a
     * fresh id and signals other devices. Exactly one account id must be in the manifest and
     * exactly one record must come back; otherwise IllegalArgumentException is thrown before
     * anything is uploaded.
     */
    public void updateStorageAccount(Account act) throws IOException, InvalidKeyException {
        LOG.info("update " + act);
        StorageKey sk = waveManager.getStorageKey();
        SignalStorageManifest manifest;
        // first, get our manifest
        if (localManifest != null) {
            // With a cached manifest, the server is asked only for a different version; an empty
            // answer or an absent one falls back to the cached copy.
            manifest = getStorageManifestIfDifferentVersion(sk, localManifest.getVersion())
                    .orElse(localManifest);
        } else {
            manifest = getStorageManifest(sk);
        }
        
        List<StorageId> storageIds = manifest.getStorageIds();
        byte[] ikm = manifest.getIkm();
        LOG.info("storageIds = " + storageIds);
        List<StorageId> accounts = storageIds.stream()
                .filter(sid -> sid.getType() == ManifestRecord.Identifier.Type.ACCOUNT_VALUE)
                .toList();

        if (accounts.size() == 0) {
            throw new IllegalArgumentException("No account in manifest");
        }
        if (accounts.size() > 1) {
            throw new IllegalArgumentException("More than 1 account in manifest");
        }
        StorageId accountStorageId = accounts.get(0);
        // read the current account  storage record
        List<SignalStorageRecord> records = accountManager.readStorageRecords(sk, List.of(accountStorageId), ikm);
        if (records.size() != 1) {
            throw new IllegalArgumentException("Required exactly 1 record");
        }
        SignalStorageRecord ssr = records.get(0);

        LOG.finest("Old record = " + ssr.getRecord());

        // merge our current settings with new AccountRecord
        StorageRecord.Builder storageRecordBuilder = merge(ssr.getRecord(), act);
        StorageRecord storageRecord = storageRecordBuilder.build();
        LOG.finest("New record = " + storageRecord);

        // The old account id is swapped for a newly generated one in a manifest whose version is
        // one higher.
        StorageId newStorageId = sendStorageUpdate(storageRecord, accountStorageId, ikm,
                ManifestRecord.Identifier.Type.ACCOUNT_VALUE, manifest);

        LOG.info("Done uploading new manifest, new storageId = " + newStorageId);

        SignalServiceProtos.SyncMessage syncMessage = SignalServiceProtos.SyncMessage.newBuilder()
                .setFetchLatest(SignalServiceProtos.SyncMessage.FetchLatest.newBuilder()
                        .setType(SignalServiceProtos.SyncMessage.FetchLatest.Type.STORAGE_MANIFEST))
                .build();
        waveManager.getSignalBridge().sendSyncMessage(syncMessage);
        LOG.info("Done sending sync message to other devices");
    }

    /**
     * Sets the muted-until timestamp on the remote contact or group record of a recipient and
     * uploads it. It then stores the new storage id locally so that later lookups by recipient key
     * find the uploaded record. The recipient must already exist in the database with a storage
     * id.
     */
    public void setMuteUntil(RecipientKey recipientKey, long muteUntil) throws IOException, InvalidKeyException {
        LOG.info("Will set mute for " + recipientKey + " to " + muteUntil);
        SignalStorageManifest oldManifest = getStorageManifest(getStorageKey());
        byte[] ikm = oldManifest.getIkm();
        RecipientRecord recipientRecord = sqliteStorageBean.getRecipientData().findByKey(recipientKey);
        byte[] raw = sqliteStorageBean.getRecipientData().getStorageIdByRecipientKey(recipientKey);
        // Group recipients map to GROUPV2 ids and all others to contact ids, built from the raw id
        // stored for that recipient.
        StorageId storageId = recipientRecord.isGroup() ? StorageId.forGroupV2(raw) : StorageId.forContact(raw);
        SignalStorageRecord storageRecord = getStorageRecord(storageId);
        LOG.finest("Got storageRecord " + storageRecord + " with real record " + storageRecord.getRecord());

        // The builder starts as a copy of the fetched record, so every other field is kept and
        // only the mute timestamp changes.
        StorageRecord.Builder newStorageRecordBuilder = StorageRecord.newBuilder(storageRecord.getRecord());

        int type = 0;
        // The type of the new id follows the fetched record: a contact record gets CONTACT_VALUE,
        // and any other record is handled as a group.
        if (storageRecord.isContact()) {
            newStorageRecordBuilder.getContactBuilder().setMutedUntilTimestamp(muteUntil);
            type = ManifestRecord.Identifier.Type.CONTACT_VALUE;
        } else {
            newStorageRecordBuilder.getGroupV2Builder().setMutedUntilTimestamp(muteUntil);
            type = ManifestRecord.Identifier.Type.GROUPV2_VALUE;
        }

        StorageRecord newStorageRecord = newStorageRecordBuilder.build();

        // now we execute the StorageManifest write operation flow
        StorageId newStorageId = sendStorageUpdate(newStorageRecord, storageId, ikm, type, oldManifest);
        // Without this update the database would keep pointing at the old id, which the new
        // manifest no longer lists.
        sqliteStorageBean.getRecipientData().updateUserRecipient(recipientKey, newStorageId.getRaw(), recipientRecord.type());
        LOG.info("Done setting mute for " + recipientKey + " to " + muteUntil);
    }

    /* *
     First, generate new storageid for the new record.
     Then, the new manifest will not contain the oldStorageId but instead the new generated for the updated record.
     Then, upload both record (based on new generated storageid) and updated manifest.
     */
    StorageId sendStorageUpdate(StorageRecord newStorageRecord, StorageId oldStorageId, byte[] ikm, int type, SignalStorageManifest oldManifest) throws IOException {
        // A fresh random 16-byte raw id names the new item. Its encryption key is derived from the
        // cached storage key, that raw id and the manifest ikm, so reading the item back needs the
        // same three values.
        byte[] rawId = new byte[16];
        SecureRandom r = new SecureRandom();
        r.nextBytes(rawId);
        StorageId storageId = StorageId.forType(rawId, type); // we generate our own new raw gupid
        StorageItemKey itemKey = storageKey.deriveItemKey(rawId, ikm);
        // Now encrypt the new item to upload and create a StorageItem
        LOG.finest("New storageRecord = " + newStorageRecord);
        // Only the serialized record is encrypted; the raw id goes in the clear as the item key so
        // the server and the manifest can refer to it.
        byte[] encryptedRecord = SignalStorageCipher.encrypt(itemKey, newStorageRecord.toByteArray());
        StorageItem storageItem = StorageItem.newBuilder()
                .setKey(ByteString.copyFrom(rawId))
                .setValue(ByteString.copyFrom(encryptedRecord))
                .build();

        // now create a new manifest
        List<StorageId> storageIds = oldManifest.getStorageIds();
        // The old id is removed and the new one appended. If the old id is not in the list, remove
        // changes nothing and the new id is simply added.
        storageIds.remove(oldStorageId);
        storageIds.add(storageId);
        // The version is raised by one, and the manifest key is derived for that new version; for
        // example, an old version of 41 gives a manifest encrypted and stored as version 42.
        long manifestVersion = oldManifest.getVersion() + 1;
        StorageManifestKey manifestKey = storageKey.deriveManifestKey(manifestVersion);
        // The old manifest's ikm is carried over unchanged, so item keys already derived from it
        // for other records stay valid.
        ManifestRecord.Builder manifestRecordBuilder = ManifestRecord.newBuilder()
                .setRecordIkm(ByteString.copyFrom(oldManifest.getIkm()))
                .setSourceDevice(localDeviceId)
                .setVersion(manifestVersion);

        // Every id, including those of untouched records, is written out, because the new manifest
        // replaces the whole identifier list.
        for (StorageId id : storageIds) {
            ManifestRecord.Identifier idProto = ManifestRecord.Identifier.newBuilder()
                    .setRaw(ByteString.copyFrom(id.getRaw()))
                    .setTypeValue(id.getType())
                    .build();
            manifestRecordBuilder.addIdentifiers(idProto);
        }
        ManifestRecord newManifestRecord = manifestRecordBuilder.build();
        LOG.finest("Ready to upload new manifestrecord: " + newManifestRecord);
        // encrypt the manifest record
        byte[] encryptedManifestRecord = SignalStorageCipher.encrypt(manifestKey, newManifestRecord.toByteArray());
        StorageManifest storageManifest = StorageManifest.newBuilder()
                .setVersion(manifestVersion)
                .setValue(ByteString.copyFrom(encryptedManifestRecord))
                .build();

        // The manifest and the new item go up in one write operation, so the server receives the
        // item together with the manifest that references it.
        WriteOperation.Builder writeBuilder = WriteOperation.newBuilder()
                .setManifest(storageManifest);

        writeBuilder.addInsertItem(storageItem);
        // A storage auth token is requested for each write.
        String authToken = networkAPI.getStorageAuth();
        networkAPI.getStorageNetworkAPI().writeStorageItems(authToken, writeBuilder.build());
        // now send a message to ourselves to get others to fetch storage
        SignalServiceProtos.SyncMessage syncMessage = SignalServiceProtos.SyncMessage.newBuilder()
                .setFetchLatest(SignalServiceProtos.SyncMessage.FetchLatest.newBuilder()
                        .setType(SignalServiceProtos.SyncMessage.FetchLatest.Type.STORAGE_MANIFEST))
                .build();
        waveManager.getSignalBridge().sendSyncMessage(syncMessage);

        // Callers need the returned id to record where the item now lives, as setMuteUntil does.
        return storageId;
    }

    /**
     * Reads and decrypts a single record. The manifest is fetched and decrypted first to obtain
     * the ikm, then the record is read with that ikm, and only the first result is returned.
     */
    private SignalStorageRecord getStorageRecord(StorageId storageId) throws IOException, InvalidKeyException {
        ensureStorageKey();
        String authToken = networkAPI.getStorageAuth();

        waveManager.getStorageKey();
        StorageManifest manifest;

        // first, get our manifest
        if (localManifest != null) {
            manifest = storageNetworkAPI.getStorageManifestIfDifferentVersion(authToken, localManifest.getVersion());
        } else {
            manifest = storageNetworkAPI.getStorageManifest(authToken);
        }
        // The manifest key depends on the version, so it is derived from the version that the
        // server returned.
        byte[] rawRecord = SignalStorageCipher.decrypt(storageKey.deriveManifestKey(manifest.getVersion()), manifest.getValue().toByteArray());
        ManifestRecord manifestRecord = ManifestRecord.parseFrom(rawRecord);
        byte[] ikm = manifestRecord.getRecordIkm().toByteArray();
        List<SignalStorageRecord> records = accountManager.readStorageRecords(storageKey, List.of(storageId), ikm);
        return records.get(0);
    }

    /**
     * Copies the original storage record and replaces its account's pinned list with every channel
     * marked pinned in the local database. Groups are pinned by master key and contacts by their
     * ACI service id string, in the order findAll returns them. All other fields keep their
     * original values, and a database error becomes IllegalStateException.
     */
    private StorageRecord.Builder merge(StorageRecord orig, Account act) {
        StorageRecord.Builder result =  StorageRecord.newBuilder(orig);
        AccountRecord.Builder builder = result.getAccountBuilder();
        try {
            // Clearing first makes the remote list match the local state exactly instead of
            // appending to the pins already there.
            builder.clearPinnedConversations();
            List<ChannelRecord> pinned = waveManager.getSqliteStorageBean().getChannelData().findAll().stream().filter(cr -> cr.pinned()).toList();
            LOG.info("pinned conversations = " + pinned);
            for (ChannelRecord channelRecord : pinned) {
                if (channelRecord.recipient().isGroup()) {
                    RecipientKey recipientKey = channelRecord.recipient().key();
                    GroupRecord groupRecord = waveManager.getGroupRecordByRecipientKey(recipientKey);
                    byte[] mkb = groupRecord.masterKeyBytes();
                    AccountRecord.PinnedConversation pc = AccountRecord.PinnedConversation.newBuilder()
                            .setGroupMasterKey(ByteString.copyFrom(mkb))
                            .build();
                    builder.addPinnedConversations(pc);
                } else {
                    UserRecord userRecord = waveManager.getUserByRecipientKey(channelRecord.recipient().key());
                    AccountRecord.PinnedConversation pc = AccountRecord.PinnedConversation.newBuilder()
                            .setContact(AccountRecord.PinnedConversation.Contact.newBuilder()
                                    .setServiceId(userRecord.aci().toServiceIdString())
                                    .build())
                            .build();
                    builder.addPinnedConversations(pc);

                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return result;
    }

    private AccountRecord merge(AccountRecord orig, Account act) {
        AccountRecord.Builder builder = AccountRecord.newBuilder(orig);

        // pinned conversations
        try {
            builder.clearPinnedConversations();
            List<ChannelRecord> pinned = waveManager.getSqliteStorageBean().getChannelData().findAll().stream().filter(cr -> cr.pinned()).toList();
            for (ChannelRecord channelRecord : pinned) {
                if (channelRecord.recipient().isGroup()) {
                    RecipientKey recipientKey = channelRecord.recipient().key();
                    GroupRecord groupRecord = waveManager.getGroupRecordByRecipientKey(recipientKey);
                    byte[] mkb = groupRecord.masterKeyBytes();
                    AccountRecord.PinnedConversation pc = AccountRecord.PinnedConversation.newBuilder()
                            .setGroupMasterKey(ByteString.copyFrom(mkb))
                            .build();
                    builder.addPinnedConversations(pc);
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return builder.build();
    }

    /**
     * Wraps a record as an upload item under a fresh random 16-byte id. Unlike sendStorageUpdate,
     * the item key here is derived without a manifest ikm. The random id is available to the
     * caller only as the key of the returned item.
     */
    public static StorageItem storageRecordToItem(StorageRecord record, StorageKey storageKey) {
        byte[] storageId = new byte[16];
        new SecureRandom().nextBytes(storageId);
        StorageItemKey itemKey = storageKey.deriveItemKey(storageId);
        byte[] encryptedRecord = SignalStorageCipher.encrypt(itemKey, record.toByteArray());
        return StorageItem.newBuilder()
                .setKey(ByteString.copyFrom(storageId))
                .setValue(ByteString.copyFrom(encryptedRecord))
                .build();
    }

    /**
     * Returns the cached key, loading it from the database on first use. When the database has
     * none, it starts a key request through the signal bridge and logs an I/O failure instead of
     * throwing. The request does not assign the field here, so the value returned is whatever the
     * field holds afterwards.
     */
    public StorageKey getStorageKey() {
        if (this.storageKey == null) {
            this.storageKey = waveManager.getSqliteStorageBean().storage().getStorageKey();
            if (storageKey == null) {
                try {
                    requestStorageKey();
                } catch (IOException ex) {
                    LOG.severe("Could not request storageKey");
                    ex.printStackTrace();
                }
            }
        }
        return this.storageKey;
    }

    private void requestStorageKey() throws IOException {
        waveManager.getSignalBridge().requestStorageKey();

    }

    /**
     * Returns empty when the server reports no different version (NoContentException) or sends a
     * manifest with an empty value; otherwise it returns the manifest decrypted with the given
     * key. Callers use the empty case to keep their cached copy.
     */
    public Optional<SignalStorageManifest> getStorageManifestIfDifferentVersion(StorageKey storageKey, long manifestVersion) throws IOException, InvalidKeyException {
        try {
            String authToken = networkAPI.getStorageAuth();
            StorageManifest storageManifest = storageNetworkAPI.getStorageManifestIfDifferentVersion(authToken, manifestVersion);

            if (storageManifest.getValue().isEmpty()) {
                LOG.warning("Got an empty storage manifest!");
                return Optional.empty();
            }

            return Optional.of(SignalStorageModels.remoteToLocalStorageManifest(storageManifest, storageKey));

        } catch (NoContentException e) {
            return Optional.empty();
        }
    }

    /**
     * Fetches and decrypts the current manifest with a new storage auth token on every call,
     * without consulting the cached manifest.
     */
    public SignalStorageManifest getStorageManifest(StorageKey storageKey) throws IOException, InvalidKeyException {
        String authToken = networkAPI.getStorageAuth();
        return storageNetworkAPI.getSignalStorageManifest(authToken, storageKey);
    }
}
