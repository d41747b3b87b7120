package kd.macc.cad.algox.mfgfee.function;

import static kd.macc.cad.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.macc.cad.TestData;

/**
 * The allocation-dimension step of the inner allocation, grouped as InnerAlloc groups it (benefcostcenter,
 * costdriver). Rows have InnerAlloc's layout: the bill's dimension columns first, the bill, then from "unit" on the
 * standard and the cost object with its dimensions prefixed "costobject".
 */
public class InnerAllocDimFunctionTest {

    private static final String COLUMNS = "project:L tracknumber:L id:L billno:S benefcostcenter:L costdriver:L amount:D unit:L"
        + " costobject:L material:L value:D producttype:S costobjectproject:L costobjecttracknumber:L";

    @Test
    void costObjectsMustMatchTheBillInEveryDimensionOfAMultiDimensionStandard() {
        Map<String, String> allocDimMap = new HashMap<>();
        allocDimMap.put("501@701", "project,tracknumber");
        // A single dimension is not applied (InnerAlloc selects no columns for it).
        allocDimMap.put("502@701", "project");
        List<String> rows = reduce(allocDimMap,
            // bill 9001 (project 31, tracknumber 0): cost object 8001 matches, 8002 has another project
            "31 0 9001 B9001 501 701 1000 801 8001 8801 3 C 31 0", "31 0 9001 B9001 501 701 1000 801 8002 8802 5 C 32 0",
            // bill 9002 (project 33): no cost object matches -> one row without standard, bill columns kept
            "33 0 9002 B9002 501 701 400 801 8001 8801 3 C 31 0", "33 0 9002 B9002 501 701 400 801 8003 8803 2 C 33 9",
            // bill 9003 had no standard at all
            "31 0 9003 B9003 501 701 70 - - - - - - -",
            // bill 9004 under the single-dimension standard: both cost objects stay
            "40 0 9004 B9004 502 701 600 801 8003 8803 2 C 33 9", "40 0 9004 B9004 502 701 600 801 8004 8804 4 C 41 0");
        assertEquals(List.of("9001 B9001 1000 801 8001 3", "9002 B9002 400 null null null", "9003 B9003 70 null null null",
            "9004 B9004 600 801 8003 2", "9004 B9004 600 801 8004 4"), rows);
    }

    /** "id billno amount unit costobject value" per output row, in output order. */
    private static List<String> reduce(Map<String, String> allocDimMap, String... lines) {
        DataSet innerAllocBill = rows(COLUMNS, lines);
        List<String> rows = new ArrayList<>();
        for (Row row : TestData.reduce(innerAllocBill, new String[] {"benefcostcenter", "costdriver"},
            new InnerAllocDimFunction(innerAllocBill.getRowMeta(), allocDimMap))) {
            rows.add(row.getLong("id") + " " + row.getString("billno") + " " + row.getBigDecimal("amount").toPlainString()
                + " " + row.getLong("unit") + " " + row.getLong("costobject") + " " + row.getBigDecimal("value"));
        }
        return rows;
    }
}
