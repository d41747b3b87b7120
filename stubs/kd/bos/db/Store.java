package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetaReader;
import kd.bos.entity.EntityMetadataCache;

/**
 * Part of the stand-in for the host platform (not a host class): the store behind the ORM and
 * {@link DB}, one in-memory H2 database per JVM on one connection. When it opens, it creates a
 * table for every head, entry, sub-entry and multi-select field of every entity metadata file on
 * the classpath ({@code metadata/*.meta}); entities sharing a table share its columns. Then, as the
 * host installs an application's preset data, it runs each {@code preset/data.sql} on the classpath
 * (the application's is in src/main/resources). Ids for new rows come from one counter, which
 * starts at 1000000000001 so as not to meet the small ids of loaded data.
 */
public final class Store {

    private static final String URL = "jdbc:h2:mem:kdstore;DB_CLOSE_DELAY=-1";
    private static final String PRESET_DATA = "preset/data.sql";
    private static final long FIRST_ID = 1000000000001L;
    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);

    private static Connection connection;
    private static boolean inTransaction;
    private static boolean rollbackOnly;

    private Store() {
    }

    /** The one connection to the store, opened and filled with the tables on first use. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(URL);
                createTables();
                loadPresetData();
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot open the store: " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /** Runs an SQL script: statements separated by ';' (outside quotes), '--' comments allowed. */
    public static void runScript(String sqlText) {
        Connection conn = connection();
        synchronized (Store.class) {
            try (Statement statement = conn.createStatement()) {
                for (String sql : splitScript(sqlText)) {
                    try {
                        statement.execute(sql);
                    } catch (SQLException e) {
                        throw new IllegalStateException("Script statement failed: " + sql + ": " + e.getMessage(), e);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /** Drops everything, creates the tables again with the preset data and restarts the id counter. */
    public static synchronized void reset() {
        Connection conn = connection();
        try {
            if (!conn.getAutoCommit()) {
                conn.rollback();
                conn.setAutoCommit(true);
            }
            inTransaction = false;
            rollbackOnly = false;
            try (Statement statement = conn.createStatement()) {
                statement.execute("DROP ALL OBJECTS");
            }
            createTables();
            loadPresetData();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot reset the store: " + e.getMessage(), e);
        }
        NEXT_ID.set(FIRST_ID);
    }

    /** Stand-in transaction state: begins a transaction unless one is open; true if it began one. */
    public static synchronized boolean beginTransaction() {
        if (inTransaction) {
            return false;
        }
        try {
            connection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        inTransaction = true;
        rollbackOnly = false;
        return true;
    }

    /** Marks the open transaction, if any, so that it ends with a rollback. */
    public static synchronized void markRollbackOnly() {
        if (inTransaction) {
            rollbackOnly = true;
        }
    }

    /** Ends the open transaction: rollback when marked, else commit. */
    public static synchronized void endTransaction() {
        if (!inTransaction) {
            return;
        }
        try {
            if (rollbackOnly) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            inTransaction = false;
            rollbackOnly = false;
        }
    }

    /** A new id from the store's counter (used for every generated id). */
    public static long nextId() {
        return NEXT_ID.getAndIncrement();
    }

    private static void createTables() throws SQLException {
        // table (lower case) -> column -> definition, merged over all entities
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        Map<String, String> keys = new LinkedHashMap<>();
        for (String entity : EntityMetaReader.listEntities()) {
            collect(EntityMetadataCache.getDataEntityType(entity), tables, keys);
        }
        try (Statement statement = connection.createStatement()) {
            for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
                StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table.getKey()).append(" (");
                boolean first = true;
                for (Map.Entry<String, String> column : table.getValue().entrySet()) {
                    if (!first) {
                        ddl.append(", ");
                    }
                    first = false;
                    ddl.append(column.getKey()).append(' ').append(column.getValue());
                }
                String key = keys.get(table.getKey());
                if (key != null) {
                    ddl.append(", PRIMARY KEY (").append(key).append(')');
                }
                statement.execute(ddl.append(')').toString());
            }
        }
    }

    private static void loadPresetData() {
        try {
            Enumeration<java.net.URL> files = Store.class.getClassLoader().getResources(PRESET_DATA);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void collect(DynamicObjectType type, Map<String, Map<String, String>> tables, Map<String, String> keys) {
        String table = type.getTableName().toLowerCase();
        Map<String, String> columns = tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
        if (type.getPkColumn() != null) {
            columns.put(type.getPkColumn().toLowerCase(), "BIGINT NOT NULL");
            keys.putIfAbsent(table, type.getPkColumn().toLowerCase());
        }
        if (type.getParentColumn() != null) {
            columns.putIfAbsent(type.getParentColumn().toLowerCase(), "BIGINT DEFAULT 0 DEFAULT ON NULL NOT NULL");
        }
        List<DynamicObjectType> children = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof DynamicCollectionProperty) {
                children.add(((DynamicCollectionProperty) property).getItemType());
            } else if (!property.getAlias().equalsIgnoreCase(type.getPkColumn())) {
                columns.putIfAbsent(property.getAlias().toLowerCase(), EntityMetaReader.columnDefinition(property));
            }
        }
        for (DynamicObjectType child : children) {
            collect(child, tables, keys);
        }
    }

    static List<String> splitScript(String sqlText) {
        List<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int i = 0;
        int n = sqlText.length();
        while (i < n) {
            char c = sqlText.charAt(i);
            if (c == '\'' || c == '"') {
                int end = i + 1;
                while (end < n) {
                    if (sqlText.charAt(end) == c) {
                        if (end + 1 < n && sqlText.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                current.append(sqlText, i, Math.min(end + 1, n));
                i = end + 1;
            } else if (c == '-' && i + 1 < n && sqlText.charAt(i + 1) == '-') {
                while (i < n && sqlText.charAt(i) != '\n') {
                    i++;
                }
            } else if (c == ';') {
                addStatement(statements, current);
                i++;
            } else {
                current.append(c);
                i++;
            }
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String sql = current.toString().trim();
        if (!sql.isEmpty()) {
            statements.add(sql);
        }
        current.setLength(0);
    }
}
