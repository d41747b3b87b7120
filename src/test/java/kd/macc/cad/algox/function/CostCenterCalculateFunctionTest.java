package kd.macc.cad.algox.function;

import static kd.macc.cad.TestData.map;
import static kd.macc.cad.TestData.reduce;
import static kd.macc.cad.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.Store;
import kd.macc.cad.algox.utils.FormulaUtil;

/**
 * A complex cost-center driver's formula evaluated per cost center, as FormulaUtil.doCalculateOnCostCenter runs it:
 * drivers 11 and 12 (cad_costdriver rows), beneficiaries 501-503 of cost center 500, 601 of cost center 600.
 */
public class CostCenterCalculateFunctionTest {

    @BeforeEach
    void setUp() {
        Store.reset();
        Store.runScript("INSERT INTO t_cad_costdriver (fid) VALUES (11);\nINSERT INTO t_cad_costdriver (fid) VALUES (12);");
    }

    /** costdriver org manuorg costcenter benefcostcenter value. */
    private static final String[] ROWS = {"11 101 0 500 501 30", "11 101 0 500 502 20", "12 101 0 500 501 10",
        "12 101 0 500 503 5", "11 101 0 600 601 8", "12 101 0 600 601 2"};

    @Test
    void driversCombineByBeneficiaryAsTheCostObjectTwinDoes() {
        // + keeps every beneficiary; one missing on a side gets no value, emitted as 0. "12" is a driver, "2" a number.
        assertEquals("{500/501=80, 500/502=0, 500/503=0, 600/601=20}", calculate("(11+12)*2", false, ROWS));
        // - keeps the left side's beneficiaries, a missing right value leaves the left one.
        assertEquals("{500/501=20, 500/502=20, 600/601=6}", calculate("11-12", false, ROWS));
        // / keeps beneficiaries on both sides; dividing by the number 0 gives 0.
        assertEquals("{500/501=3, 600/601=4}", calculate("11/12", false, ROWS));
        assertEquals("{500/501=0, 500/502=0, 600/601=0}", calculate("11/0", false, ROWS));
        // A number added to a driver has no branch: nothing is emitted.
        assertEquals("{}", calculate("11+2", false, ROWS));
    }

    @Test
    void multipleFactoriesKeepManufacturingOrgsApart() {
        String[] rows = {"11 101 1 500 501 30", "11 101 2 500 501 20", "12 101 1 500 501 10", "12 101 2 500 501 15"};
        assertEquals("{500/501/1=3, 500/501/2=1.3333333333}", calculate("11/12", true, rows));
        // Without multiple factories the two orgs' values are one beneficiary's.
        assertEquals("{500/501=2}", calculate("11/12", false, rows));
    }

    /** Runs the function grouped by cost center; "costcenter/benefcostcenter[/manuorg]=value" sorted. */
    private static String calculate(String formula, boolean enableMulFactory, String[] lines) {
        DataSet totalDs = rows("costdriver:L org:L manuorg:L costcenter:L benefcostcenter:L value:D", lines);
        Map<String, Object> paramMap = map("exp", FormulaUtil.analyticFormula(formula), "enableMulFactory", enableMulFactory);
        Map<String, String> results = new TreeMap<>();
        for (Row row : reduce(totalDs, new String[] {"costcenter"}, new CostCenterCalculateFunction(totalDs.getRowMeta(), paramMap))) {
            String key = row.getLong("costcenter") + "/" + row.getLong("benefcostcenter")
                + (enableMulFactory ? "/" + row.getLong("manuorg") : "");
            BigDecimal value = row.getBigDecimal("value");
            results.put(key, value.compareTo(BigDecimal.ZERO) == 0 ? "0"
                : value.setScale(Math.min(value.scale(), 10), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
        }
        return results.toString();
    }
}
