package kd.macc.cad.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.Store;

/**
 * Rules the jobs rest on: background parameters with their defaults, the open-ended expiry date
 * the SQL skips, and the union of driver value sets built in different column orders.
 */
public class CommonUtilsTest {

    @BeforeEach
    void setUp() {
        Store.reset();
        Store.runScript("INSERT INTO t_cad_bgparam (fid, fkey, fvalue) VALUES (1, 'calcLimitSize', ' 50 '),"
                + " (2, 'configBomMaxSize', 'many'), (3, 'newAllocType', '0');");
    }

    @Test
    void backgroundParametersFallBackToTheirDefaults() {
        assertEquals(50, CadBgParamUtils.getCadParamForInt("calcLimitSize", 100000));
        assertEquals(20000, CadBgParamUtils.getCadParamForInt("configBomMaxSize", 20000));
        assertEquals(200, CadBgParamUtils.getCadParamForInt("configBomPartitionSize", 200));
        assertEquals("0", CadBgParamUtils.getCadBgParamForString("newAllocType", "1"));
        assertEquals("1", CadBgParamUtils.getCadBgParamForString("mergeNonProdImport", "1"));
    }

    @Test
    void defaultExpiryDateIsTheOpenEndTheExpiryQueriesSkip() {
        assertEquals(Timestamp.valueOf("2999-12-31 23:59:59"), new Timestamp(DateUtils.getDeFaultExpDate().getTime()));
        assertEquals(Timestamp.valueOf("1900-01-01 00:00:00"), new Timestamp(DateUtils.getDefaultEffectDate().getTime()));
        assertTrue(DateUtils.getDayEndTime(DateUtils.parseShortDate("2024-02-29")).before(DateUtils.parseShortDate("2024-03-01")));
        assertEquals("2024-02-27", DateUtils.formatDate(DateUtils.getPreSeveralBeginDay(Timestamp.valueOf("2024-02-29 18:30:00"), 2), null));
    }

    @Test
    void unionLinesColumnsUpByNameAndSkipsAMissingSide() {
        DataSet costCenter = dataSet(new String[]{"costdriver", "value"}, new Object[]{1L, 3L});
        DataSet costObject = dataSet(new String[]{"value", "costdriver"}, new Object[]{5L, 2L});
        List<String> rows = new ArrayList<>();
        for (Row row : DataSetUtils.union(costCenter, costObject)) {
            rows.add(row.getLong("costdriver") + ":" + row.getLong("value"));
        }
        assertEquals(Arrays.asList("1:3", "2:5"), rows);
        DataSet only = dataSet(new String[]{"costdriver", "value"}, new Object[]{1L, 3L});
        assertSame(only, DataSetUtils.union(null, only));
        assertSame(only, DataSetUtils.union(only, null));
    }

    private static DataSet dataSet(String[] names, Object[] row) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], DataType.LongType);
        }
        return Algo.create("CommonUtilsTest").createDataSet(Collections.singletonList(row).iterator(), new RowMeta(fields));
    }
}
