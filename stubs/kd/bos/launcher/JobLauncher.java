/*
 * Stand-in for the host platform's part in starting a job: not part of the host API.
 * It opens the stand-in store, loads a data script, calls a job's entry the way the host's
 * forms, reports and operations do, and prints what the job returned and the rows of queries.
 *
 *   ./run DATA.sql ENTRY 'JSON-ARGS' ['SQL query' ...]
 *
 * ENTRY is package.Class#method (static, or on an instance made with the no-arg constructor, or,
 * when the method takes none of the arguments, on one constructed with them), or package.Class
 * for a Runnable task constructed with the JSON arguments and run; several tasks joined by commas
 * are started together on their own threads, as a form starts them.
 */
package kd.bos.launcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class JobLauncher {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ./run DATA.sql ENTRY 'JSON-ARGS' ['SQL query' ...]");
            System.exit(2);
        }
        Store.connection();
        if (!"-".equals(args[0])) {
            Store.runScript(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        }
        JSONArray jsonArgs = JSON.parseArray(args[2]);
        Object result = run(args[1], jsonArgs);
        print(result);
        for (Map.Entry<String, String> value : new TreeMap<>(CacheFactory.all()).entrySet()) {
            System.out.println("distributed cache " + value.getKey() + ": " + value.getValue());
        }
        for (int i = 3; i < args.length; i++) {
            System.out.println();
            System.out.println("> " + args[i]);
            printQuery(args[i]);
        }
        System.exit(0);
    }

    /** Calls the entry with the JSON arguments and returns what it returned (null for tasks). */
    public static Object run(String entry, JSONArray jsonArgs) throws Exception {
        int hash = entry.indexOf('#');
        if (hash < 0) {
            List<Thread> threads = new ArrayList<>();
            for (String className : entry.split(",")) {
                Class<?> clazz = Class.forName(className.trim());
                Constructor<?> ctor = (Constructor<?>) find(clazz.getConstructors(), jsonArgs.size());
                Runnable task = (Runnable) ctor.newInstance(convertAll(ctor, jsonArgs));
                Thread thread = new Thread(task, clazz.getSimpleName());
                thread.start();
                threads.add(thread);
            }
            for (Thread thread : threads) {
                thread.join();
            }
            for (Map.Entry<String, Map<String, String>> page : PageCache.all().entrySet()) {
                System.out.println("page cache " + page.getKey() + ": " + page.getValue());
            }
            return null;
        }
        Class<?> clazz = Class.forName(entry.substring(0, hash));
        String name = entry.substring(hash + 1);
        List<Method> candidates = new ArrayList<>();
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(name)) {
                candidates.add(method);
            }
        }
        if (candidates.stream().noneMatch(m -> m.getParameterCount() == jsonArgs.size())) {
            // an object the host makes with its data, then sets to work: the arguments go to the constructor
            Constructor<?> ctor = (Constructor<?>) find(clazz.getConstructors(), jsonArgs.size());
            return ((Method) find(candidates.toArray(new Executable[0]), 0)).invoke(ctor.newInstance(convertAll(ctor, jsonArgs)));
        }
        Method method = (Method) find(candidates.toArray(new Executable[0]), jsonArgs.size());
        Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.getConstructor().newInstance();
        return method.invoke(target, convertAll(method, jsonArgs));
    }

    private static Executable find(Executable[] candidates, int count) {
        for (Executable candidate : candidates) {
            if (candidate.getParameterCount() == count) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("no entry taking " + count + " arguments");
    }

    private static Object[] convertAll(Executable executable, JSONArray jsonArgs) {
        Class<?>[] types = executable.getParameterTypes();
        Type[] genericTypes = executable.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(jsonArgs.get(i), types[i], genericTypes[i]);
        }
        return values;
    }

    /** Converts one JSON value to a parameter type, as the host hands its objects to the plug-in. */
    static Object convert(Object json, Class<?> type, Type genericType) {
        if (type == RequestContext.class) {
            return RequestContext.get();
        }
        if (json == null) {
            return null;
        }
        if (type == DataSet.class) {
            return toDataSet((JSONArray) json);
        }
        if (type == DynamicObjectCollection.class && json instanceof JSONArray) {
            // [{"entity": name, "id": pk}, ...]: base data chosen on the form.
            DynamicObjectCollection chosen = new DynamicObjectCollection();
            for (Object ref : (JSONArray) json) {
                chosen.add((DynamicObject) convert(ref, DynamicObject.class, DynamicObject.class));
            }
            return chosen;
        }
        if (type == DynamicObject.class || type == DynamicObjectCollection.class) {
            // {"entity": name, "id": pk[, "entry": entry name]}: the object the host's form holds.
            JSONObject ref = (JSONObject) json;
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(ref.getLong("id"), ref.getString("entity"));
            return type == DynamicObject.class ? bill : bill.getDynamicObjectCollection(ref.getString("entry"));
        }
        Map<Method, Object> objectProperties = new LinkedHashMap<>();
        if (json instanceof JSONObject && !Map.class.isAssignableFrom(type)) {
            // A parameter object's DynamicObject properties are loaded like parameters of their own.
            json = ((JSONObject) json).clone();
            for (Method setter : type.getMethods()) {
                Class<?>[] setterTypes = setter.getParameterTypes();
                String property = setter.getName().length() > 3 ? Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4) : "";
                if (setter.getName().startsWith("set") && setterTypes.length == 1 && ((JSONObject) json).containsKey(property)
                        && (setterTypes[0] == DynamicObject.class || setterTypes[0] == DynamicObjectCollection.class)) {
                    objectProperties.put(setter, convert(((JSONObject) json).remove(property), setterTypes[0], setterTypes[0]));
                }
            }
        }
        Object value = JSON.parseObject(JSON.toJSONString(json), genericType);
        for (Map.Entry<Method, Object> property : objectProperties.entrySet()) {
            try {
                property.getKey().invoke(value, property.getValue());
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(property.getKey().getName(), e);
            }
        }
        if (value instanceof Map) {
            // A parameter map holds its collections as Sets (e.g. the import's "allocDim").
            ((Map<String, Object>) value).replaceAll((key, v) -> v instanceof JSONArray ? new LinkedHashSet<>((JSONArray) v) : v);
        }
        return value;
    }

    /** A JSON array of row objects as a DataSet: the columns of the first row, typed by their values (decimal if any row has one). */
    static DataSet toDataSet(JSONArray rows) {
        Map<String, DataType> columns = new LinkedHashMap<>();
        for (Object row : rows) {
            for (Map.Entry<String, Object> cell : ((JSONObject) row).entrySet()) {
                DataType type = typeOf(cell.getValue());
                if (!columns.containsKey(cell.getKey()) || (columns.get(cell.getKey()) == null && type != null)
                        || type == DataType.BigDecimalType) {
                    columns.put(cell.getKey(), type);
                }
            }
        }
        List<Field> fields = new ArrayList<>();
        for (Map.Entry<String, DataType> column : columns.entrySet()) {
            fields.add(new Field(column.getKey(), column.getValue() == null ? DataType.StringType : column.getValue()));
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        List<Object[]> values = new ArrayList<>();
        for (Object row : rows) {
            JSONObject object = (JSONObject) row;
            Object[] value = new Object[fields.size()];
            for (int i = 0; i < value.length; i++) {
                value[i] = cast(object.get(fields.get(i).getName()), fields.get(i).getDataType());
            }
            values.add(value);
        }
        Iterator<Object[]> iterator = values.iterator();
        return Algo.create(JobLauncher.class.getName()).createDataSet(iterator, rowMeta);
    }

    private static DataType typeOf(Object value) {
        if (value instanceof Integer || value instanceof Long) {
            return DataType.LongType;
        }
        if (value instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        if (value instanceof Boolean) {
            return DataType.BooleanType;
        }
        return value == null ? null : DataType.StringType;
    }

    private static Object cast(Object value, DataType type) {
        if (value == null) {
            return null;
        }
        if (type.equals(DataType.LongType)) {
            return ((Number) value).longValue();
        }
        if (type.equals(DataType.BigDecimalType)) {
            return new BigDecimal(value.toString());
        }
        return type.equals(DataType.StringType) ? value.toString() : value;
    }

    private static void print(Object result) {
        if (result instanceof DataSet) {
            DataSet dataSet = (DataSet) result;
            String[] names = dataSet.getRowMeta().getFieldNames();
            System.out.println(String.join("\t", names));
            for (Row row : dataSet) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < names.length; i++) {
                    cells.add(text(row.get(i)));
                }
                System.out.println(String.join("\t", cells));
            }
        } else if (result != null) {
            System.out.println(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
        }
    }

    private static void printQuery(String sql) throws Exception {
        Connection connection = Store.connection();
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData meta = resultSet.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                names.add(meta.getColumnLabel(i).toLowerCase());
            }
            System.out.println(String.join("\t", names));
            while (resultSet.next()) {
                List<String> cells = new ArrayList<>();
                for (int i = 1; i <= names.size(); i++) {
                    cells.add(text(resultSet.getObject(i)));
                }
                System.out.println(String.join("\t", cells));
            }
        }
    }

    private static String text(Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal decimal = ((BigDecimal) value).stripTrailingZeros();
            return decimal.scale() < 0 ? decimal.setScale(0).toPlainString() : decimal.toPlainString();
        }
        return String.valueOf(value);
    }
}
