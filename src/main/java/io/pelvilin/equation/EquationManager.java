/*
 * Opens the database, loads our own account from it, and builds the network objects and the
 * StorageManager on top, handing them to callers through getters. The process methods take
 * decrypted storage records and write them into the recipient and channel tables. Contacts are
 * written on a given executor, while groups and the account record are written at once.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.storage.SignalStorageRecord;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.AccountRecord;

/** Joins the local data, the service and the StorageManager; applies synced records locally. */
public class EquationManager {

    private static final Logger LOG = Logger.getLogger(EquationManager.class.getName());
    private final SqliteStorageBean sqliteStorageBean;
    private final Account account;
    private final SignalBridge signalBridge;
    private final AccountManager accountManager;
    private final StorageManager storageManager;

    public EquationManager(String databasePath, String serviceUrl) throws SQLException, IOException {
        sqliteStorageBean = new SqliteStorageBean(databasePath);
        // Only the first account row is used, and an empty table makes get(0) throw. The mapper
        // looks up recipients while this result set is still open.
        account = sqliteStorageBean.query("SELECT recipient_id, device_id FROM account",
                rs -> new Account(getUserByRecipientKey(new RecipientKey(rs.getLong(1))), rs.getInt(2))).get(0);
        LOG.info("Loaded " + account);
        NetworkAPI networkAPI = new NetworkAPI(serviceUrl);
        // SignalBridge needs our aci, so the account must be loaded before this point.
        signalBridge = new SignalBridge(networkAPI, account.getUser().aci());
        accountManager = new AccountManager(networkAPI);
        // Built last and given this manager; every other field is set by then, but storageManager
        // stays null until this assignment ends.
        storageManager = new StorageManager(this);
    }

    public AccountManager getAccountManager() {
        return accountManager;
    }

    public SqliteStorageBean getSqliteStorageBean() {
        return sqliteStorageBean;
    }

    public SignalBridge getSignalBridge() {
        return signalBridge;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public Account getAccount() {
        return account;
    }

    public int getLocalDeviceId() {
        return account.deviceId();
    }

    public StorageKey getStorageKey() {
        return storageManager.getStorageKey();
    }

    public GroupRecord getGroupRecordByRecipientKey(RecipientKey key) {
        return recipients().findGroup(key);
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        // Runs two queries on the same id, one for key and type and one for the aci, which
        // UUID.fromString must be able to parse.
        return new UserRecord(recipients().findByKey(key), new ServiceId.Aci(UUID.fromString(recipients().findAci(key))));
    }

    public void processContact(SignalStorageRecord record, ExecutorService executor) {
        // The contact is only queued here: the row is written later on an executor thread, and a
        // failure there surfaces on that thread as an IllegalStateException, not from this call.
        executor.execute(() -> recipients().storeContact(record.getRecord().getContact().getAci(), record.getId().getRaw()));
    }

    public void processGroup(SignalStorageRecord record) {
        recipients().storeGroup(record.getRecord().getGroupV2().getMasterKey().toByteArray(), record.getId().getRaw());
    }

    /** Stores the record's storage id on our own user, and pins what it lists, unpinning all else. */
    public void processAccount(SignalStorageRecord record) throws SQLException {
        // Our own recipient row takes the account record's storage id and keeps the type CONTACT.
        recipients().updateUserRecipient(account.getUser().recipient().key(), record.getId().getRaw(), RecipientRecord.Type.CONTACT);
        List<RecipientKey> pinned = new ArrayList<>();
        for (AccountRecord.PinnedConversation conversation : record.getRecord().getAccount().getPinnedConversationsList()) {
            // Pinned recipients are upserted with a null storage id, so existing rows keep theirs
            // and new rows have none.
            pinned.add(conversation.hasContact()
                    ? recipients().storeContact(conversation.getContact().getServiceId(), null)
                    : recipients().storeGroup(conversation.getGroupMasterKey().toByteArray(), null));
        }
        sqliteStorageBean.getChannelData().setPinned(pinned);
    }

    private RecipientData recipients() {
        return sqliteStorageBean.getRecipientData();
    }
}
