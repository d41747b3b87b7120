package kd.macc.cad;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.db.Store;

/**
 * The tests' data: SQL scripts loaded into a fresh store, query rows read back as text, DataSets
 * written as text, and AlgoX reduces run on them.
 */
public class TestData {

    /** Empties the store and runs the SQL scripts in turn (paths from the project root). */
    public static void load(String... scripts) {
        Store.reset();
        try {
            for (String script : scripts) {
                Store.runScript(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The rows of a query, one string a row, the cells separated by blanks, texts trimmed, decimals without trailing zeros. */
    public static List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        try (Statement statement = Store.connection().createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            int count = resultSet.getMetaData().getColumnCount();
            while (resultSet.next()) {
                List<String> cells = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    Object cell = resultSet.getObject(i);
                    cells.add(cell instanceof BigDecimal ? ((BigDecimal) cell).stripTrailingZeros().toPlainString()
                            : String.valueOf(cell).trim());
                }
                rows.add(String.join(" ", cells));
            }
        } catch (Exception e) {
            throw new IllegalStateException(sql, e);
        }
        return rows;
    }

    /**
     * A DataSet of the columns "name:T ..." (T one of L long, D decimal, S text, B boolean) and of the
     * lines, their cells split on blanks; "-" is an empty text, or null in a column of another type.
     */
    public static DataSet rows(String columns, String... lines) {
        String[] names = columns.split(" ");
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] nameType = names[i].split(":");
            DataType type = "L".equals(nameType[1]) ? DataType.LongType : "D".equals(nameType[1]) ? DataType.BigDecimalType
                    : "B".equals(nameType[1]) ? DataType.BooleanType : DataType.StringType;
            fields[i] = new Field(nameType[0], type);
        }
        List<Object[]> values = new ArrayList<>();
        for (String line : lines) {
            String[] cells = line.split(" ");
            Object[] value = new Object[cells.length];
            for (int i = 0; i < cells.length; i++) {
                char type = names[i].charAt(names[i].length() - 1);
                value[i] = type == 'S' ? ("-".equals(cells[i]) ? "" : cells[i]) : "-".equals(cells[i]) ? null
                        : type == 'L' ? (Object) Long.valueOf(cells[i]) : type == 'D' ? new BigDecimal(cells[i])
                        : (Object) Boolean.valueOf(cells[i]);
            }
            values.add(value);
        }
        return Algo.create("TestData").createDataSet(values.iterator(), new RowMeta(fields));
    }

    /** Runs the function on the rows grouped by the keys as an AlgoX job, and reads its output back. */
    public static DataSet reduce(DataSet rows, String[] keys, GroupReduceFunction function) {
        JobSession session = AlgoX.createSession("TestData");
        DataSetX result = session.fromInput(new DataSetInput(rows)).groupBy(keys).reduceGroup(function);
        DataSetOutput output = new DataSetOutput(result.getRowMeta());
        result.output(output);
        session.commit(1, TimeUnit.MINUTES);
        return session.readDataSet(output.getId());
    }

    /** A map of the keys and values given in turn. */
    public static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
