package kd.macc.cad.algox.mfgfee.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;

/**
 * The allocation-dimension step of the inner allocation, grouped as InnerAlloc groups it (benefcostcenter,
 * costdriver). Rows have InnerAlloc's layout: the bill's dimension columns first, the bill, then from "unit" on the
 * standard and the cost object with its dimensions prefixed "costobject".
 */
public class InnerAllocDimFunctionTest {

    private static final String[] NAMES = {"project", "tracknumber", "id", "billno", "benefcostcenter", "costdriver",
        "amount", "unit", "costobject", "material", "value", "producttype", "costobjectproject", "costobjecttracknumber"};

    @Test
    void costObjectsMustMatchTheBillInEveryDimensionOfAMultiDimensionStandard() {
        Map<String, String> allocDimMap = new HashMap<>();
        allocDimMap.put("501@701", "project,tracknumber");
        // A single dimension is not applied (InnerAlloc selects no columns for it).
        allocDimMap.put("502@701", "project");
        List<String> rows = reduce(allocDimMap,
            // bill 9001 (project 31, tracknumber 0): cost object 8001 matches, 8002 has another project
            "31 0 9001 501 701 1000 801 8001 8801 3 C 31 0", "31 0 9001 501 701 1000 801 8002 8802 5 C 32 0",
            // bill 9002 (project 33): no cost object matches -> one row without standard, bill columns kept
            "33 0 9002 501 701 400 801 8001 8801 3 C 31 0", "33 0 9002 501 701 400 801 8003 8803 2 C 33 9",
            // bill 9003 had no standard at all
            "31 0 9003 501 701 70 - - - - - - -",
            // bill 9004 under the single-dimension standard: both cost objects stay
            "40 0 9004 502 701 600 801 8003 8803 2 C 33 9", "40 0 9004 502 701 600 801 8004 8804 4 C 41 0");
        assertEquals(List.of("9001 B9001 1000 801 8001 3", "9002 B9002 400 null null null", "9003 B9003 70 null null null",
            "9004 B9004 600 801 8003 2", "9004 B9004 600 801 8004 4"), rows);
    }

    /** "id billno amount unit costobject value" per output row, in output order. */
    private static List<String> reduce(Map<String, String> allocDimMap, String... lines) {
        Field[] fields = new Field[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            DataType type = "amount".equals(NAMES[i]) || "value".equals(NAMES[i]) ? DataType.BigDecimalType
                : "producttype".equals(NAMES[i]) || "billno".equals(NAMES[i]) ? DataType.StringType : DataType.LongType;
            fields[i] = new Field(NAMES[i], type);
        }
        RowMeta rowMeta = new RowMeta(fields);
        List<Object[]> values = new ArrayList<>();
        for (String line : lines) {
            String[] cells = line.split(" ");
            // billno is not in the line: it is "B" + id.
            Object[] value = new Object[NAMES.length];
            for (int i = 0, c = 0; i < NAMES.length; i++) {
                if ("billno".equals(NAMES[i])) {
                    value[i] = "B" + cells[2];
                    continue;
                }
                String cell = cells[c++];
                value[i] = "-".equals(cell) ? null : fields[i].getDataType().equals(DataType.BigDecimalType)
                    ? new BigDecimal(cell) : fields[i].getDataType().equals(DataType.StringType) ? cell : Long.valueOf(cell);
            }
            values.add(value);
        }
        DataSet innerAllocBill = Algo.create("InnerAllocDimFunctionTest").createDataSet(values.iterator(), rowMeta);

        JobSession session = AlgoX.createSession("InnerAllocDimFunctionTest");
        DataSetX dataSetX = session.fromInput(new DataSetInput(innerAllocBill));
        DataSetX result = dataSetX.groupBy(new String[] {"benefcostcenter", "costdriver"})
            .reduceGroup(new InnerAllocDimFunction(innerAllocBill.getRowMeta(), allocDimMap));
        DataSetOutput output = new DataSetOutput(innerAllocBill.getRowMeta());
        result.output(output);
        session.commit(1, TimeUnit.MINUTES);

        List<String> rows = new ArrayList<>();
        for (Row row : session.readDataSet(output.getId())) {
            rows.add(row.getLong("id") + " " + row.getString("billno") + " " + row.getBigDecimal("amount").toPlainString()
                + " " + row.getLong("unit") + " " + row.getLong("costobject") + " " + row.getBigDecimal("value"));
        }
        return rows;
    }
}
