package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Algo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.SqlRows;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Part of the stand-in for the host platform (not a host class): translates an ORM query on an
 * entity (select list, {@link QFilter}s, order-by string) into SQL on the store and runs it.
 * <ul>
 * <li>A property path walks from the head: {@code material.number} joins the referenced row
 * ({@code material.id} reads the reference column itself), {@code entryentity.qty} joins the
 * entry rows and gives one result row per entry row (likewise multi-select rows,
 * {@code resource.fbasedataid}); an entry may be named without the entries above it. Joins are
 * LEFT joins, one per path.</li>
 * <li>Select items: {@code path}, {@code path alias}, {@code path as alias}, literals
 * ({@code 0L x}, {@code ' ' keycol}), {@code case ... end}, {@code cast(x as String)}, arithmetic.
 * An item without alias is named by its text, so a dotted path keeps its dotted name. A bool
 * field reads as Boolean.</li>
 * <li>A filter on an entry that the select list does not walk into keeps one row per selected row
 * (the head row appears once if any of its entry rows matches).</li>
 * <li>Order by: comma-separated paths (or select names) with asc/desc. Rows are then ordered by the
 * head id and the entry sequence, so results do not depend on the database's order.</li>
 * </ul>
 */
public final class OrmQuery {

    /** A resolved path: its SQL column and the Java type of its values (Long for references). */
    public static final class Column {
        final String sql;
        final Class<?> type;

        Column(String sql, Class<?> type) {
            this.sql = sql;
            this.type = type;
        }
    }

    /** The names, types and rows of a query. */
    public static final class Result {
        private final String[] names;
        private final DataType[] types;
        private final List<Object[]> rows;

        Result(String[] names, DataType[] types, List<Object[]> rows) {
            this.names = names;
            this.types = types;
            this.rows = rows;
        }

        public DataSet toDataSet(String algoKey) {
            Field[] fields = new Field[names.length];
            for (int i = 0; i < names.length; i++) {
                fields[i] = new Field(names[i], types[i]);
            }
            return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(fields));
        }

        /** The rows as flat DynamicObjects whose properties are the result names ("id" is the key). */
        public DynamicObjectCollection toCollection(String entityName) {
            DynamicObjectType type = new DynamicObjectType(entityName);
            type.setStore(null, "id", null);
            for (String name : names) {
                if (!type.hasProperty(name)) {
                    type.addProperty(new DynamicSimpleProperty(name, name, Object.class));
                }
            }
            DynamicObjectCollection collection = new DynamicObjectCollection(type);
            for (Object[] row : rows) {
                DynamicObject object = new DynamicObject(type);
                for (int i = 0; i < names.length; i++) {
                    object.putValue(names[i], row[i]);
                }
                collection.add(object);
            }
            return collection;
        }
    }

    private static final class Node {
        final String alias;
        final DynamicObjectType type;
        final boolean multiplies;
        final Node parent;

        Node(String alias, DynamicObjectType type, boolean multiplies, Node parent) {
            this.alias = alias;
            this.type = type;
            this.multiplies = multiplies;
            this.parent = parent;
        }
    }

    private static final class Item {
        final String label;
        final String sql;
        final Class<?> type;

        Item(String label, String sql, Class<?> type) {
            this.label = label;
            this.sql = sql;
            this.type = type;
        }
    }

    private static final Set<String> KEYWORDS = new HashSet<>(java.util.Arrays.asList(
            "case", "when", "then", "else", "end", "and", "or", "not", "in", "is", "null", "like", "as",
            "true", "false", "between", "asc", "desc"));

    private final MainEntityType main;
    private final Node root;
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final StringBuilder joins = new StringBuilder();
    private final Set<Node> selectedNodes = new LinkedHashSet<>();
    private boolean selecting;

    public OrmQuery(MainEntityType main) {
        this.main = main;
        this.root = new Node("t0", main, false, null);
        nodes.put("", root);
    }

    public static OrmQuery of(String entityName) {
        return new OrmQuery(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Runs a select list with filters and an order-by string (null for none); top < 0 for all rows. */
    public Result select(String selectFields, QFilter[] filters, String orderBy, int top) {
        selecting = true;
        selectedNodes.add(root);
        List<Item> items = new ArrayList<>();
        for (String text : splitTopLevel(selectFields)) {
            items.add(item(text));
        }
        List<String> order = orderBy(orderBy, items);
        selecting = false;
        List<Object> params = new ArrayList<>();
        String where = where(filters, params);
        boolean dedupe = false;
        for (Node node : nodes.values()) {
            dedupe |= node.multiplies && !selectedNodes.contains(node);
        }
        // rows are told apart by the head id and the keys of the entry rows selected
        List<String> keys = new ArrayList<>();
        keys.add(root.alias + "." + main.getPkColumn());
        order.add(root.alias + "." + main.getPkColumn());
        for (Node node : nodes.values()) {
            if (node.multiplies && selectedNodes.contains(node)) {
                if (node.type.getPkColumn() != null) {
                    if (node.type.hasProperty("seq")) {
                        order.add(node.alias + ".fseq");
                    }
                    keys.add(node.alias + "." + node.type.getPkColumn());
                } else {
                    keys.add(node.alias + ".fbasedataid");
                }
                order.add(keys.get(keys.size() - 1));
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < items.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(items.get(i).sql).append(" AS \"").append(items.get(i).label.replace("\"", "")).append('"');
        }
        if (dedupe) {
            for (int i = 0; i < keys.size(); i++) {
                sql.append(", ").append(keys.get(i)).append(" AS \"__k").append(i).append('"');
            }
        }
        sql.append(from()).append(where.isEmpty() ? "" : " WHERE " + where);
        sql.append(" ORDER BY ").append(String.join(", ", order));
        if (top >= 0 && !dedupe) {
            sql.append(" LIMIT ").append(top);
        }
        SqlRows result = SqlRows.query(sql.toString(), params, false);
        List<Object[]> rows = result.getRows();
        if (dedupe) {
            rows = distinctByKeys(rows, items.size(), keys.size(), top);
        }
        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            names[i] = item.label;
            if (item.type == Boolean.class) {
                types[i] = DataType.BooleanType;
                for (Object[] row : rows) {
                    row[i] = row[i] == null ? null : "1".equals(row[i].toString().trim());
                }
            } else {
                types[i] = SqlRows.dataType(result.getSqlTypes()[i]);
            }
        }
        return new Result(names, types, rows);
    }

    /** The head ids matching the filters, in order, each once; top < 0 for all. */
    public List<Object> ids(QFilter[] filters, String orderBy, int top) {
        selecting = true;
        List<String> order = orderBy(orderBy, new ArrayList<>());
        selecting = false;
        List<Object> params = new ArrayList<>();
        String where = where(filters, params);
        StringBuilder sql = new StringBuilder("SELECT ").append(root.alias).append('.').append(main.getPkColumn());
        for (int i = 0; i < order.size(); i++) {
            sql.append(", ").append(order.get(i).replaceAll("(?i) (asc|desc)$", "")).append(" AS \"__o").append(i).append('"');
        }
        order.add(root.alias + "." + main.getPkColumn());
        sql.append(from()).append(where.isEmpty() ? "" : " WHERE " + where).append(" ORDER BY ").append(String.join(", ", order));
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] row : SqlRows.query(sql.toString(), params, false).getRows()) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(row[0]);
        }
        return new ArrayList<>(ids);
    }

    /** The AND of the filters (nulls skipped), or "" for none. */
    String where(QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add("(" + filter.toSql(this, params) + ")");
                }
            }
        }
        return String.join(" AND ", conditions);
    }

    /** Resolves a property path to its column, adding the joins it needs. */
    Column column(String path) {
        String[] segments = path.trim().split("\\s*\\.\\s*");
        Node node = root;
        String key = "";
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            DynamicProperty property = node.type.getProperty(segment);
            if (property == null && segment.toLowerCase(Locale.ROOT).endsWith("_id")) {
                DynamicProperty ref = node.type.getProperty(segment.substring(0, segment.length() - 3));
                if (ref instanceof BasedataProp && last) {
                    use(node);
                    return new Column(node.alias + "." + ref.getAlias(), Long.class);
                }
            }
            if (property == null) {
                List<DynamicCollectionProperty> chain = entryChain(node.type, segment);
                if (chain == null) {
                    throw new IllegalArgumentException("Entity " + node.type.getName() + " has no property " + segment
                            + " (path " + path + " on " + main.getName() + ")");
                }
                for (DynamicCollectionProperty entry : chain) {
                    key = key + "/" + entry.getName().toLowerCase(Locale.ROOT);
                    node = child(node, entry, key);
                }
                if (last) {
                    use(node);
                    return keyColumn(node);
                }
                continue;
            }
            if (property instanceof DynamicCollectionProperty) {
                key = key + "/" + property.getName().toLowerCase(Locale.ROOT);
                node = child(node, (DynamicCollectionProperty) property, key);
                if (last) {
                    use(node);
                    return keyColumn(node);
                }
            } else if (property instanceof BasedataProp) {
                String refColumn = node.alias + "." + property.getAlias();
                if (last || i == segments.length - 2 && "id".equalsIgnoreCase(segments[i + 1])) {
                    use(node);
                    return new Column(refColumn, Long.class);
                }
                key = key + "/" + property.getName().toLowerCase(Locale.ROOT);
                node = reference(node, (BasedataProp) property, refColumn, key);
            } else {
                if (!last) {
                    throw new IllegalArgumentException("Entity " + main.getName() + ": " + segment + " in " + path + " is not a reference");
                }
                use(node);
                return new Column(node.alias + "." + property.getAlias(), property.getPropertyType());
            }
        }
        throw new IllegalArgumentException("Entity " + main.getName() + ": empty path " + path);
    }

    /** Translates an expression on property paths into SQL ('?' placeholders stay). */
    String expression(String text) {
        return translate(tokenize(text));
    }

    private Item item(String text) {
        List<String> tokens = tokenize(text);
        String label = null;
        int end = tokens.size();
        if (tokens.size() >= 2 && isName(tokens.get(end - 1)) && !KEYWORDS.contains(tokens.get(end - 1).toLowerCase(Locale.ROOT))
                && depthAt(tokens, end - 1) == 0) {
            String before = tokens.get(end - 2);
            if ("as".equalsIgnoreCase(before)) {
                label = tokens.get(end - 1);
                end -= 2;
            } else if (endsValue(before)) {
                label = tokens.get(end - 1);
                end -= 1;
            }
        }
        List<String> expr = tokens.subList(0, end);
        if (expr.size() == 1 && isName(expr.get(0))) {
            Column column = column(expr.get(0));
            return new Item(label != null ? label : expr.get(0), column.sql, column.type);
        }
        return new Item(label != null ? label : text.trim(), translate(expr), null);
    }

    private List<String> orderBy(String orderBy, List<Item> items) {
        List<String> order = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return order;
        }
        for (String text : splitTopLevel(orderBy)) {
            List<String> tokens = tokenize(text);
            String direction = "";
            String last = tokens.get(tokens.size() - 1);
            if (tokens.size() > 1 && ("asc".equalsIgnoreCase(last) || "desc".equalsIgnoreCase(last))) {
                direction = " " + last.toUpperCase(Locale.ROOT);
                tokens = tokens.subList(0, tokens.size() - 1);
            }
            String sql = null;
            if (tokens.size() == 1 && isName(tokens.get(0))) {
                try {
                    sql = column(tokens.get(0)).sql;
                } catch (IllegalArgumentException e) {
                    for (Item item : items) {
                        if (item.label.equalsIgnoreCase(tokens.get(0))) {
                            sql = item.sql;
                        }
                    }
                    if (sql == null) {
                        throw e;
                    }
                }
            } else {
                sql = translate(tokens);
            }
            order.add(sql + direction);
        }
        return order;
    }

    private String from() {
        return " FROM " + main.getTableName() + " " + root.alias + joins;
    }

    private void use(Node node) {
        if (selecting) {
            for (Node n = node; n != null; n = n.parent) {
                selectedNodes.add(n);
            }
        }
    }

    private Node child(Node parent, DynamicCollectionProperty property, String key) {
        Node node = nodes.get(key);
        if (node == null) {
            DynamicObjectType itemType = property.getItemType();
            node = new Node("t" + nodes.size(), itemType, true, parent);
            joins.append(" LEFT JOIN ").append(itemType.getTableName()).append(' ').append(node.alias)
                    .append(" ON ").append(node.alias).append('.').append(itemType.getParentColumn())
                    .append(" = ").append(parent.alias).append('.').append(parent.type.getPkColumn());
            nodes.put(key, node);
        }
        return node;
    }

    private Node reference(Node parent, BasedataProp property, String refColumn, String key) {
        Node node = nodes.get(key);
        if (node == null) {
            MainEntityType target = EntityMetadataCache.getDataEntityType(property.getBaseEntityId());
            node = new Node("t" + nodes.size(), target, false, parent);
            joins.append(" LEFT JOIN ").append(target.getTableName()).append(' ').append(node.alias)
                    .append(" ON ").append(node.alias).append('.').append(target.getPkColumn()).append(" = ").append(refColumn);
            nodes.put(key, node);
        }
        return node;
    }

    private static Column keyColumn(Node node) {
        if (node.type.getPkColumn() != null) {
            return new Column(node.alias + "." + node.type.getPkColumn(), Long.class);
        }
        return new Column(node.alias + ".fbasedataid", Long.class);
    }

    /** The entries leading from a type to a nested entry of that name, or null. */
    private static List<DynamicCollectionProperty> entryChain(DynamicObjectType type, String name) {
        for (Object p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicCollectionProperty entry = (DynamicCollectionProperty) p;
                List<DynamicCollectionProperty> chain = new ArrayList<>();
                chain.add(entry);
                if (entry.getName().equalsIgnoreCase(name)) {
                    return chain;
                }
                List<DynamicCollectionProperty> below = entryChain(entry.getItemType(), name);
                if (below != null) {
                    chain.addAll(below);
                    return chain;
                }
            }
        }
        return null;
    }

    private static List<Object[]> distinctByKeys(List<Object[]> rows, int width, int keyCount, int top) {
        Map<List<Object>, Object[]> distinct = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = java.util.Arrays.asList(row).subList(width, width + keyCount);
            if (!distinct.containsKey(key)) {
                if (top >= 0 && distinct.size() >= top) {
                    break;
                }
                distinct.put(key, java.util.Arrays.copyOf(row, width));
            }
        }
        return new ArrayList<>(distinct.values());
    }

    // ---- expressions ----

    private String translate(List<String> tokens) {
        StringBuilder sql = new StringBuilder();
        String previous = "";
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            String next = i + 1 < tokens.size() ? tokens.get(i + 1) : "";
            String lower = token.toLowerCase(Locale.ROOT);
            String out;
            if (token.startsWith("'")) {
                out = token;
            } else if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.') {
                out = lower.endsWith("l") ? "CAST(" + token.substring(0, token.length() - 1) + " AS BIGINT)" : token;
            } else if (isName(token)) {
                if ("as".equalsIgnoreCase(previous)) {
                    out = sqlType(token);
                } else if (KEYWORDS.contains(lower)) {
                    out = lower.toUpperCase(Locale.ROOT);
                } else if ("(".equals(next)) {
                    out = lower.toUpperCase(Locale.ROOT);
                } else {
                    out = column(token).sql;
                }
            } else if (("=".equals(token) || "==".equals(token)) && "null".equalsIgnoreCase(next)) {
                out = "IS";
            } else if (("!=".equals(token) || "<>".equals(token)) && "null".equalsIgnoreCase(next)) {
                out = "IS NOT";
            } else if ("==".equals(token)) {
                out = "=";
            } else if ("&&".equals(token)) {
                out = "AND";
            } else if ("||".equals(token)) {
                out = "OR";
            } else {
                out = token;
            }
            if (sql.length() > 0) {
                sql.append(' ');
            }
            sql.append(out);
            previous = token;
        }
        return sql.toString();
    }

    private static String sqlType(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "string":
                return "VARCHAR";
            case "long":
                return "BIGINT";
            case "int":
            case "integer":
                return "INT";
            case "bigdecimal":
            case "decimal":
                return "DECIMAL(38,10)";
            case "boolean":
                return "BOOLEAN";
            case "date":
                return "TIMESTAMP";
            default:
                return name;
        }
    }

    private static boolean isName(String token) {
        char c = token.charAt(0);
        return Character.isLetter(c) || c == '_';
    }

    private static boolean endsValue(String token) {
        if (")".equals(token) || token.startsWith("'") || Character.isDigit(token.charAt(0))) {
            return true;
        }
        if (isName(token)) {
            String lower = token.toLowerCase(Locale.ROOT);
            return !KEYWORDS.contains(lower) || "end".equals(lower) || "null".equals(lower)
                    || "true".equals(lower) || "false".equals(lower);
        }
        return false;
    }

    private static int depthAt(List<String> tokens, int index) {
        int depth = 0;
        for (int i = 0; i < index; i++) {
            if ("(".equals(tokens.get(i))) {
                depth++;
            } else if (")".equals(tokens.get(i))) {
                depth--;
            }
        }
        return depth;
    }

    /** Splits at commas outside parentheses and quotes. */
    static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                addPart(parts, text.substring(start, i));
                start = i + 1;
            }
        }
        addPart(parts, text.substring(start));
        return parts;
    }

    private static void addPart(List<String> parts, String part) {
        if (!part.trim().isEmpty()) {
            parts.add(part.trim());
        }
    }

    /** Tokens: names (dotted paths are one token), numbers (with exponent and L), strings, operators. */
    static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int end = i + 1;
                while (end < n) {
                    if (text.charAt(end) == '\'') {
                        if (end + 1 < n && text.charAt(end + 1) == '\'') {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                tokens.add(text.substring(i, Math.min(end + 1, n)));
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'
                        || text.charAt(end) == '.' && end + 1 < n && (Character.isLetter(text.charAt(end + 1)) || text.charAt(end + 1) == '_'))) {
                    end++;
                }
                tokens.add(text.substring(i, end));
                i = end;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                int end = i;
                while (end < n && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                    end++;
                }
                if (end < n && (text.charAt(end) == 'e' || text.charAt(end) == 'E')) {
                    int exp = end + 1;
                    if (exp < n && (text.charAt(exp) == '+' || text.charAt(exp) == '-')) {
                        exp++;
                    }
                    if (exp < n && Character.isDigit(text.charAt(exp))) {
                        end = exp;
                        while (end < n && Character.isDigit(text.charAt(end))) {
                            end++;
                        }
                    }
                }
                if (end < n && (text.charAt(end) == 'L' || text.charAt(end) == 'l')) {
                    end++;
                }
                tokens.add(text.substring(i, end));
                i = end;
            } else {
                String two = i + 1 < n ? text.substring(i, i + 2) : "";
                if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)
                        || "&&".equals(two) || "||".equals(two)) {
                    tokens.add(two);
                    i += 2;
                } else {
                    tokens.add(String.valueOf(c));
                    i++;
                }
            }
        }
        return tokens;
    }
}
