/*
 * Reads and writes the recipient table through the shared bean, wrapping SQLException with
 * unchecked so callers see only runtime failures. Single-row lookups go through first, which
 * yields null for an unknown id. Contacts and groups are upserted by aci or master key through
 * store, which returns the row's key.
 */
package io.pelvilin.clientdata.recipient;

import static io.pelvilin.clientdata.SqliteStorageBean.unchecked;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Contacts, groups and our own user, each with the raw id of its storage record. */
public class RecipientData {

    private final SqliteStorageBean bean;

    public RecipientData(SqliteStorageBean bean) {
        this.bean = bean;
    }

    public static RecipientRecord record(ResultSet rs) throws SQLException {
        // Reads columns by label, so any query using it must select id and type; a type text other
        // than CONTACT or GROUP makes valueOf throw IllegalArgumentException.
        return new RecipientRecord(new RecipientKey(rs.getLong("id")), RecipientRecord.Type.valueOf(rs.getString("type")));
    }

    public List<byte[]> getGroupV2StorageIds() {
        return storageIds(RecipientRecord.Type.GROUP);
    }

    public List<byte[]> getContactStorageIds() {
        return storageIds(RecipientRecord.Type.CONTACT);
    }

    private List<byte[]> storageIds(RecipientRecord.Type type) {
        // Rows without a storage id are skipped, so a recipient stored with a null id is absent
        // from this list.
        return unchecked(() -> bean.query("SELECT storage_id FROM recipient WHERE type = ? AND storage_id IS NOT NULL", rs -> rs.getBytes(1), type.name()));
    }

    public byte[] getStorageIdByRecipientKey(RecipientKey key) {
        return first("SELECT storage_id FROM recipient WHERE id = ?", rs -> rs.getBytes(1), key);
    }

    public RecipientRecord findByKey(RecipientKey key) {
        return first("SELECT id, type FROM recipient WHERE id = ?", RecipientData::record, key);
    }

    public String findAci(RecipientKey key) {
        return first("SELECT aci FROM recipient WHERE id = ?", rs -> rs.getString(1), key);
    }

    public GroupRecord findGroup(RecipientKey key) {
        return first("SELECT master_key FROM recipient WHERE id = ?", rs -> new GroupRecord(rs.getBytes(1)), key);
    }

    public void updateUserRecipient(RecipientKey key, byte[] rawStorageId, RecipientRecord.Type type) {
        unchecked(() -> {
            // If no row has this id, nothing changes and no error is raised.
            bean.update("UPDATE recipient SET storage_id = ?, type = ? WHERE id = ?", rawStorageId, type.name(), key.id());
            return null;
        });
    }

    /** Inserts or updates; a null storage id keeps the one stored. */
    public RecipientKey storeContact(String aci, byte[] rawStorageId) {
        return store(RecipientRecord.Type.CONTACT, "aci", aci, rawStorageId);
    }

    public RecipientKey storeGroup(byte[] masterKey, byte[] rawStorageId) {
        return store(RecipientRecord.Type.GROUP, "master_key", masterKey, rawStorageId);
    }

    private RecipientKey store(RecipientRecord.Type type, String column, Object value, byte[] rawStorageId) {
        // column is joined into the SQL text, so it must only be one of the fixed names passed by
        // storeContact and storeGroup, and it needs a unique constraint for ON CONFLICT. On a
        // conflict only storage_id can change and type stays. coalesce keeps the old id when the
        // new one is null, so storeContact(aci, null) on an existing row leaves its storage id,
        // while storeContact(aci, id) replaces it. RETURNING gives the one row inserted or
        // updated.
        return unchecked(() -> bean.query("INSERT INTO recipient (type, " + column + ", storage_id) VALUES (?, ?, ?) ON CONFLICT (" + column
                + ") DO UPDATE SET storage_id = coalesce(excluded.storage_id, storage_id) RETURNING id",
                rs -> new RecipientKey(rs.getLong(1)), type.name(), value, rawStorageId).get(0));
    }

    private <T> T first(String sql, SqliteStorageBean.Row<T> row, RecipientKey key) {
        List<T> rows = unchecked(() -> bean.query(sql, row, key.id()));
        return rows.isEmpty() ? null : rows.get(0);
    }
}
