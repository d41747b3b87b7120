package kd.macc.cad.algox.calc.helper;

import static kd.macc.cad.TestData.load;
import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.Store;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Period-end calculation after a cost update: the effect operation of a cost-update bill runs
 * {@code new CostUpdateWipCalServiceHelper(bill, productEntry, isFirst).doCalc()} on
 * examples/cost-update-period-end.sql. Bill 5001 updates pump 201 and motor 202 into the costing
 * cost type of org 100 (cost account 200, current period 301 = the bill's period); org 100's cost
 * objects 701 (pump) and 702 (motor) have those calculation keys, 703 (pump, lot L1) and 704
 * (housing) not. Bill 5002's org 110 (cost account 210) has no open period.
 */
public class CostUpdateWipCalServiceHelperTest {

    private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    @BeforeEach
    void setUp() {
        load("examples/cost-update-period-end.sql");
    }

    private static void effect(long billId) {
        new CostUpdateWipCalServiceHelper(BusinessDataServiceHelper.loadSingle(billId, "cad_costupdatenew"), null, true)
                .doCalc();
    }

    @Test
    void calculatesTheUpdatedProductsCostObjectsAndKeepsTheCheckReport() {
        effect(5001L);
        // the two cost objects whose keys the bill updated reach the calculation; both reports get type 4
        assertEquals(Arrays.asList("100 200 301 check 2 4", "100 200 301 calc 2 4"), query("select forgid, fcostaccountid,"
                + " fperiodid, fcalctype, fcostobjectcount, freporttype from t_sca_calcreport order by fid"));
        assertEquals(query("select fid from t_sca_calcreport where fcalctype = 'check'").get(0), cache.get("100&200&301"));
        assertNull(cache.get("100&200&301_calOpErrMsg"));
        // the pdend lock of the cost account is given back
        assertTrue(MutexHelper.enableReentrant(CalcMutexHelper.ENTITY_SCA_WIPCALWIZARDS, 200L, "calculate"));
    }

    @Test
    void updatedMaterialsWithoutCalculationKeyGetNoneAndReachNoCostObject() {
        // the bill also updates gear 204, which has no calculation key, nor has the pump of lot L1 (703)
        Store.runScript("INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid) VALUES (204, 'P-204', 'Gear', 204);"
                + " INSERT INTO t_cad_costobject (fid, forgid, fmanuorgid, fcostcenterid, fmaterialid, flot) VALUES (705, 100, 100, 601, 204, ' ');"
                + " INSERT INTO t_cad_costupdatenewentry (fid, fentryid, fseq, fmaterialid) VALUES (5001, 50013, 3, 204);");
        effect(5001L);
        assertEquals(Arrays.asList("check 2", "calc 2"), query("select fcalctype, fcostobjectcount from t_sca_calcreport order by fid"));
        assertEquals(Arrays.asList("3"), query("select count(*) from t_cad_keycol"));
    }

    @Test
    void noInitialisedAccountOfTheTargetCostTypeCalculatesNothing() {
        // cost account 200 is not initialised: no org and book qualifies, not even those of other cost types
        Store.runScript("UPDATE t_sca_startstdcostentry SET fisinit = '0' WHERE fentryid = 11;");
        CacheFactory.all().clear();
        effect(5001L);
        assertEquals(Arrays.asList("0"), query("select count(*) from t_sca_calcreport"));
        assertNull(cache.get("110&210&0_calOpErrMsg"));
    }

    @Test
    void anAccountBusyInAnotherCalculationIsNotCalculated() {
        // the material cost allocation of cost account 200 is running
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.MATDIST, 200L, false));
        try {
            effect(5001L);
            assertEquals(Arrays.asList("0"), query("select count(*) from t_sca_calcreport"));
        } finally {
            CalcMutexHelper.releaseXMutex(CalcMutexHelper.MATDIST, 200L);
        }
    }

    @Test
    void anAccountWithoutOpenPeriodEndsTheRunQuietly() throws Exception {
        // the missing current period fails inside doCalc; the failure is logged and its message kept in the cache
        effect(5002L);
        assertEquals(Arrays.asList("0"), query("select count(*) from t_sca_calcreport"));
        assertNull(cache.get("110&210&0"));
        assertNotNull(cache.get("110&210&0_calOpErrMsg"));
    }
}
