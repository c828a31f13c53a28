/*
 * Keeps per-recipient channel rows with a pinned flag; they are read joined to their recipients
 * and rewritten as one whole pin set.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;

import java.sql.SQLException;
import java.util.List;

public class ChannelData {

    private final SqliteStorageBean bean;

    public ChannelData(SqliteStorageBean bean) {
        this.bean = bean;
    }

    public List<ChannelRecord> findAll() throws SQLException {
        // The inner join leaves out channels whose recipient row is missing; the columns keep the
        // labels id and type, which RecipientData.record reads by name.
        return bean.query("SELECT r.id, r.type, c.pinned FROM channel c JOIN recipient r ON r.id = c.recipient_id",
                rs -> new ChannelRecord(RecipientData.record(rs), rs.getBoolean("pinned")));
    }

    /** Pins the channels of these recipients, creating those that are missing, and unpins all others. */
    public void setPinned(List<RecipientKey> pinned) throws SQLException {
        // Clearing first and then upserting makes the stored pins exactly the given list; an empty
        // list unpins everything, and a key listed twice is simply pinned again.
        bean.update("UPDATE channel SET pinned = 0");
        for (RecipientKey key : pinned) {
            // ON CONFLICT needs a unique constraint on recipient_id in the schema.
            bean.update("INSERT INTO channel (recipient_id, pinned) VALUES (?, 1) ON CONFLICT (recipient_id) DO UPDATE SET pinned = 1", key.id());
        }
    }
}
