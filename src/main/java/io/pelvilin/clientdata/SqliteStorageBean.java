/*
 * Holds one JDBC connection to a SQLite file, applies the bundled schema when it opens, and gives
 * the data classes two synchronized entry points: query, which maps every row through a Row, and
 * update. RecipientData, ChannelData and StorageData each keep a reference to this bean and build
 * their SQL on those two methods. unchecked turns their SQLException into a runtime exception, and
 * prepare binds arguments by position for both entry points.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.recipient.RecipientData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The local database: statements run one at a time, so any thread may call. */
public class SqliteStorageBean {

    private final Connection connection;
    /**
     * These three are built during field initialization, before the constructor sets connection;
     * their constructors only keep the reference, so they must not query from there.
     */
    private final RecipientData recipientData = new RecipientData(this);
    private final ChannelData channelData = new ChannelData(this);
    private final StorageData storageData = new StorageData(this);

    /**
     * Maps the current row of an open ResultSet; it must not advance the cursor, because query
     * calls next itself.
     */
    public interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /** Opens the database and applies schema.sql. */
    public SqliteStorageBean(String path) throws SQLException, IOException {
        connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        // The schema runs at every open, and the tests open the same file more than once, so each
        // statement must succeed against an existing schema. Splitting on every semicolon means no
        // single statement may contain one, not even inside a string literal.
        try (InputStream in = SqliteStorageBean.class.getResourceAsStream("/schema.sql"); Statement st = connection.createStatement()) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }

    public RecipientData getRecipientData() {
        return recipientData;
    }

    public ChannelData getChannelData() {
        return channelData;
    }

    public StorageData storage() {
        return storageData;
    }

    /**
     * The lock is reentrant, so a Row may query again on the same thread, as EquationManager's
     * constructor does. All rows are mapped into the list before the statement and result set
     * close, and no rows gives an empty list.
     */
    public synchronized <T> List<T> query(String sql, Row<T> row, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            List<T> result = new ArrayList<>();
            while (rs.next()) {
                result.add(row.map(rs));
            }
            return result;
        }
    }

    public synchronized void update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            ps.executeUpdate();
        }
    }

    /**
     * Wraps any Exception, checked or not, in an IllegalStateException with the original as its
     * cause; Errors pass through unchanged.
     */
    public static <T> T unchecked(Callable<T> sql) {
        try {
            return sql.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        // JDBC parameter indexes start at 1, so args[0] binds the first ?.
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, args[i]);
        }
        return ps;
    }
}
