package kd.macc.cad.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.macc.cad.algox.calc.helper.AnalysisBOMStructHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * Configured BOM lists as the tracking-number roll-up reads them (BOMExpand) and parses them
 * (AnalysisBOMStructHelper): configured code 31 of material 201 has a list made by org 100:
 * 201 (route 501) over 2 x 202 and 1 x 203, the latter no longer in force; code 32 of material 202
 * has no list.
 */
public class StdCalculateHelperTest {

    @BeforeEach
    void setUp() {
        Store.reset();
        Store.runScript("INSERT INTO t_bd_configuredcode (fid, fnumber, fmaterialid) VALUES (31, 'CFG-31', 201), (32, 'CFG-32', 202);"
                + "INSERT INTO t_pdm_configlist (fid, fconfiguredcodeid, fcreateorgid) VALUES (41, 31, 100);"
                + "INSERT INTO t_pdm_configlistentry (fid, fentryid, fseq, fpid, fentrymaterialid, fentrymaterialattr, fentryqty,"
                + " froute, fentryvaliddate, fentryinvaliddate) VALUES"
                + " (41, 411, 1, 0, 201, '10030', 1, 501, '2024-01-01 00:00:00', '2999-12-31 00:00:00'),"
                + " (41, 412, 2, 411, 202, '10050', 2, 0, '2024-01-01 00:00:00', '2999-12-31 00:00:00'),"
                + " (41, 413, 3, 411, 203, '10040', 1, 0, '2024-01-01 00:00:00', '2024-03-01 00:00:00');");
    }

    @Test
    void configuredBomListsParseIntoTheRollupTree() {
        Set<Long> failMatIds = new HashSet<>();
        List<String> lists = StdCalculateHelper.getConfigBomInfoJsStrNew(100L, Arrays.asList(31L, 32L),
                new Date(124, 5, 30), false, failMatIds);
        assertEquals(1, lists.size());
        assertEquals(Collections.singleton(202L), failMatIds);

        StandCostCalcParam param = new StandCostCalcParam();
        List<String> rows = new ArrayList<>();
        for (Object[] row : AnalysisBOMStructHelper.analysisBOMResultExt(param, lists.get(0))) {
            // id, pid, material, qty, keycol
            rows.add(row[0] + " " + row[1] + " " + row[5] + " " + ((BigDecimal) row[17]).stripTrailingZeros() + " " + row[18]);
        }
        assertEquals(Arrays.asList("411 0 201 1 201", "412 411 202 2 202"), rows);
        assertEquals(Collections.singletonMap("201", 501L), param.getConfigBomKeycolRouteMap());
    }
}
