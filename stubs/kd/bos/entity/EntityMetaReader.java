package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ParentBasedataProp;

/**
 * Part of the stand-in for the host platform: reads the entity metadata files
 * ({@code metadata/<entity>.meta} on the classpath) into {@link MainEntityType}s, and says how
 * each property is stored.
 * <p>
 * Rules and the defaults chosen:
 * <ul>
 * <li>Lines: {@code entity <name>}, optionally {@code table <name>}, then one field a line,
 * {@code <field> <type> [col=<column>]}; {@code entry <name> <table>} starts an entry and
 * {@code subentry <name> <table>} a sub-entry inside it, their fields indented under them.</li>
 * <li>{@code #} starts a comment; blank lines are skipped. A line indented two spaces more than an
 * {@code entry} (or {@code subentry}) line belongs to that entry.</li>
 * <li>The head table is {@code t_<entity>} unless a {@code table} line names it. Every head has
 * {@code id} (column {@code fid}, primary key). An entry under the head has {@code id}
 * ({@code fentryid}) and {@code seq} ({@code fseq}) and points at its head through {@code fid}; an
 * entry under an entry (a sub-entry) has {@code id} ({@code fdetailid}) and {@code seq}
 * ({@code fseq}) and points at its entry through {@code fentryid}.</li>
 * <li>Column of a field: {@code col=...} when given, else {@code f} + the field name in lower case;
 * a reference gets {@code f} + field + {@code id}, except when its name already ends in
 * {@code id} ({@code keycolid} is {@code fkeycolid}, {@code masterid} is {@code fmasterid}).</li>
 * <li>Types: {@code text} VARCHAR, {@code long} BIGINT, {@code int} INT, {@code decimal}
 * NUMERIC(38,10), {@code date} TIMESTAMP, {@code bool} CHAR(1) holding '1'/'0' (read through the
 * ORM as Boolean), {@code ref <entity>} BIGINT id of the target row, {@code mulref <entity> <table>}
 * a child table with {@code fid} (the owner) and {@code fbasedataid} (the target id).</li>
 * <li>Columns are NOT NULL with defaults: text ' ' (the given SQL compares with ' ', e.g.
 * {@code lot!=' '}), numbers and references 0, bool '0'. A NULL written to them becomes the
 * default (H2 {@code DEFAULT ON NULL}), as the given SQL inserts the empty cells of DataSets.
 * Dates have no default and may be null (the code tests dates for null).</li>
 * <li>A reference named {@code parent} to its own entity is a tree parent
 * ({@link ParentBasedataProp}).</li>
 * </ul>
 */
public final class EntityMetaReader {

    private static final String DIR = "metadata/";
    private static final String SUFFIX = ".meta";

    private EntityMetaReader() {
    }

    /** Reads {@code metadata/<entity>.meta}; fails when there is none. */
    public static MainEntityType read(String entityName) {
        try (InputStream in = loader().getResourceAsStream(DIR + entityName + SUFFIX)) {
            if (in == null) {
                throw new IllegalArgumentException("No entity metadata " + DIR + entityName + SUFFIX + " on the classpath");
            }
            return parse(entityName, new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean exists(String entityName) {
        return loader().getResource(DIR + entityName + SUFFIX) != null;
    }

    /** The names of all entities with a metadata file on the classpath (directories and jars). */
    public static Set<String> listEntities() {
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(root.toURI()), "*" + SUFFIX)) {
                        for (Path file : files) {
                            String fileName = file.getFileName().toString();
                            names.add(fileName.substring(0, fileName.length() - SUFFIX.length()));
                        }
                    }
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String entryName = entries.nextElement().getName();
                        if (entryName.startsWith(DIR) && entryName.endsWith(SUFFIX) && entryName.indexOf('/', DIR.length()) < 0) {
                            names.add(entryName.substring(DIR.length(), entryName.length() - SUFFIX.length()));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return names;
    }

    /** The SQL column definition of a stored property (without the column name). */
    public static String columnDefinition(DynamicProperty property) {
        Class<?> type = property.getPropertyType();
        if (property instanceof BasedataProp || type == Long.class) {
            return "BIGINT DEFAULT 0 DEFAULT ON NULL NOT NULL";
        } else if (type == Integer.class) {
            return "INT DEFAULT 0 DEFAULT ON NULL NOT NULL";
        } else if (type == BigDecimal.class) {
            return "NUMERIC(38,10) DEFAULT 0 DEFAULT ON NULL NOT NULL";
        } else if (type == Boolean.class) {
            return "CHAR(1) DEFAULT '0' DEFAULT ON NULL NOT NULL";
        } else if (type == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ' ' DEFAULT ON NULL NOT NULL";
    }

    static MainEntityType parse(String entityName, BufferedReader reader) throws IOException {
        MainEntityType head = new MainEntityType(entityName);
        head.setStore("t_" + entityName, "fid", null);
        head.addProperty(new DynamicSimpleProperty("id", "fid", Long.class));
        // containers.get(d) receives the lines indented by 2*d spaces
        List<DynamicObjectType> containers = new ArrayList<>();
        containers.add(head);
        String line;
        int lineNo = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            int indent = 0;
            while (line.charAt(indent) == ' ') {
                indent++;
            }
            int depth = indent / 2;
            if (depth >= containers.size()) {
                throw new IllegalArgumentException(entityName + SUFFIX + ":" + lineNo + ": indented under no entry");
            }
            while (containers.size() > depth + 1) {
                containers.remove(containers.size() - 1);
            }
            DynamicObjectType owner = containers.get(depth);
            String[] words = line.trim().split("\\s+");
            String first = words[0];
            if (depth == 0 && "entity".equals(first)) {
                continue;
            }
            if (depth == 0 && "table".equals(first)) {
                head.setStore(words[1], "fid", null);
                continue;
            }
            if ("entry".equals(first) || "subentry".equals(first)) {
                if (words.length < 3) {
                    throw new IllegalArgumentException(entityName + SUFFIX + ":" + lineNo + ": an entry needs a name and a table");
                }
                DynamicObjectType entry = new DynamicObjectType(words[1]);
                entry.setParent(owner);
                if (owner == head) {
                    entry.setStore(words[2], "fentryid", "fid");
                    entry.addProperty(new DynamicSimpleProperty("id", "fentryid", Long.class));
                } else {
                    entry.setStore(words[2], "fdetailid", "fentryid");
                    entry.addProperty(new DynamicSimpleProperty("id", "fdetailid", Long.class));
                }
                entry.addProperty(new DynamicSimpleProperty("seq", "fseq", Integer.class));
                owner.addProperty(new DynamicCollectionProperty(words[1], entry));
                containers.add(entry);
                continue;
            }
            owner.addProperty(field(entityName, owner, words, lineNo));
        }
        return head;
    }

    private static DynamicProperty field(String entityName, DynamicObjectType owner, String[] words, int lineNo) {
        if (words.length < 2) {
            throw new IllegalArgumentException(entityName + SUFFIX + ":" + lineNo + ": a field needs a type");
        }
        String name = words[0];
        String kind = words[1];
        String column = null;
        List<String> args = new ArrayList<>();
        for (int i = 2; i < words.length; i++) {
            if (words[i].startsWith("col=")) {
                column = words[i].substring(4);
            } else {
                args.add(words[i]);
            }
        }
        String lower = name.toLowerCase(Locale.ROOT);
        switch (kind) {
            case "text":
                return new DynamicSimpleProperty(name, column != null ? column : "f" + lower, String.class);
            case "long":
                return new DynamicSimpleProperty(name, column != null ? column : "f" + lower, Long.class);
            case "int":
                return new DynamicSimpleProperty(name, column != null ? column : "f" + lower, Integer.class);
            case "decimal":
                return new DynamicSimpleProperty(name, column != null ? column : "f" + lower, BigDecimal.class);
            case "date":
                return new DynamicSimpleProperty(name, column != null ? column : "f" + lower, Date.class);
            case "bool":
                return new DynamicSimpleProperty(name, column != null ? column : "f" + lower, Boolean.class);
            case "ref": {
                if (args.isEmpty()) {
                    throw new IllegalArgumentException(entityName + SUFFIX + ":" + lineNo + ": ref needs the target entity");
                }
                String target = args.get(0);
                String refColumn = column != null ? column : "f" + lower + (lower.endsWith("id") ? "" : "id");
                if ("parent".equals(lower) && target.equals(entityName) && owner.getParent() == null) {
                    return new ParentBasedataProp(name, refColumn, target);
                }
                return new BasedataProp(name, refColumn, target);
            }
            case "mulref": {
                if (args.size() < 2) {
                    throw new IllegalArgumentException(entityName + SUFFIX + ":" + lineNo + ": mulref needs the target entity and a table");
                }
                DynamicObjectType itemType = new DynamicObjectType(name);
                itemType.setParent(owner);
                itemType.setStore(args.get(1), null, "fid");
                itemType.addProperty(new BasedataProp("fbasedataid", "fbasedataid", args.get(0)));
                return new MulBasedataProp(name, itemType);
            }
            default:
                throw new IllegalArgumentException(entityName + SUFFIX + ":" + lineNo + ": unknown type " + kind);
        }
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : EntityMetaReader.class.getClassLoader();
    }
}
