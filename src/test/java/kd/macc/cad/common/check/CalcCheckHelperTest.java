package kd.macc.cad.common.check;

import static kd.macc.cad.TestData.query;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;

/**
 * The check framework as the standard-cost check runs it (StandCalcCheckHelper.doCheck): items of
 * cost type 1001 configured for cad_stdcalcnew of app sca, check task 7002.
 */
public class CalcCheckHelperTest {

    private static final String PKG = CalcCheckHelperTest.class.getName();

    /** Fails with two findings and marks product P1 failed. */
    public static class MissingPriceCheck extends AbstractSingleCalcCheckAction {
        @Override
        protected void doCheck() {
            for (String finding : new String[]{"no price for P3", "no price for P4"}) {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(finding);
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
            getContext().getFailProductKeycols().add("P1");
            getSingleCheckContext().setCheckResult("see details");
            getSingleCheckContext().setPass(false);
        }
    }

    /** Fails (a reminder by its configured level) and marks product P2 failed. */
    public static class PendingBillCheck extends AbstractSingleCalcCheckAction {
        @Override
        protected void doCheck() {
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCheckDetailResult("bill CU-1 pending");
            getSingleCheckContext().getCheckDetailResult().add(info);
            getContext().getFailProductKeycols().add("P2");
            getSingleCheckContext().setPass(false);
        }
    }

    public static class PassingCheck extends AbstractSingleCalcCheckAction {
        @Override
        protected void doCheck() {
        }
    }

    @BeforeEach
    void setUp() {
        Store.reset();
        Store.runScript("INSERT INTO t_cad_checkitem (fid, fnumber, fname) VALUES (11, 'C11', 'Purchase prices'),"
                + " (12, 'C12', 'Cost update bills'), (13, 'C13', 'BOM settings'), (14, 'C14', 'Not asked for');"
                + "INSERT INTO t_cad_checktask (fid, fcaltype, fappnum) VALUES (1, 'cad_stdcalcnew', 'sca'),"
                + " (2, 'cad_stdcalcnew_sale', 'sca'), (3, 'cad_stdcalcnew', 'aca');"
                + "INSERT INTO t_cad_checktaskentry (fid, fentryid, fseq, fcheckitemid, flevel, fcheckclass) VALUES"
                + " (1, 101, 1, 12, '1', '" + PKG + "$PendingBillCheck'),"
                + " (1, 102, 2, 14, '2', '" + PKG + "$MissingPriceCheck'),"
                + " (1, 103, 3, 13, '2', '" + PKG + "$PassingCheck'),"
                + " (1, 104, 4, 11, '2', '" + PKG + "$MissingPriceCheck'),"
                + " (2, 201, 1, 11, '2', '" + PKG + "$PassingCheck'),"
                + " (3, 301, 1, 11, '2', '" + PKG + "$PassingCheck');");
    }

    private CalcCheckContext newContext() {
        CalcCheckContext context = new CalcCheckContext();
        context.setCheckResultId(7002L);
        context.setTaskId(7001L);
        context.setTaskType("cad_stdcalcnew");
        context.setCostTypeId(1001L);
        context.setAppNum("sca");
        return context;
    }

    private List<AbstractCalcCheckAction> runChecks(CalcCheckContext context) {
        List<AbstractCalcCheckAction> actions = CalcCheckHelper.getCheckActionList(context,
                Arrays.asList(11L, 12L, 13L), "cad_stdcalcnew", "sca");
        for (AbstractCalcCheckAction action : actions) {
            action.execute();
        }
        return actions;
    }

    @Test
    void configuredItemsRunWithOneContextAndAreCountedByLevel() {
        List<Long> itemIds = new ArrayList<>();
        for (DynamicObject item : CalcCheckHelper.getCheckItems("cad_stdcalcnew", Arrays.asList(11L, 12L, 13L), "sca")) {
            itemIds.add(item.getLong("checkitemid"));
        }
        // entry order, only the items asked for, only this calculation type and app
        assertEquals(Arrays.asList(12L, 13L, 11L), itemIds);

        CalcCheckContext context = newContext();
        List<AbstractCalcCheckAction> actions = runChecks(context);
        assertEquals(Arrays.asList("PendingBillCheck", "PassingCheck", "MissingPriceCheck"),
                Arrays.asList(actions.stream().map(a -> a.getClass().getSimpleName()).toArray()));
        for (AbstractCalcCheckAction action : actions) {
            assertSame(context, action.getContext());
        }
        assertEquals(Long.valueOf(1L), context.getFailCount());
        assertEquals(Long.valueOf(1L), context.getRemindCount());
        assertEquals(new java.util.HashSet<>(Arrays.asList("P1", "P2")), context.getFailProductKeycols());
    }

    @Test
    void eachItemResultIsWrittenOnceUnderTheCheckTaskForItsReaders() {
        // a row the calculation already wrote for item 11 (as the by-product check does) is taken over
        Store.runScript("INSERT INTO t_cad_calccheckresult (fid, fcheckitemid, fcalctaskrecordid, fcheckresult) VALUES (900, 11, 7002, '2');"
                + "INSERT INTO t_cad_calccheckresultentry (fid, fentryid, fseq, ferrordesc) VALUES (900, 9001, 1, 'old finding');");
        runChecks(newContext());
        runChecks(newContext());
        assertEquals(Arrays.asList("11 1001 7002 2 see details", "12 1001 7002 1 查看详情", "13 1001 7002 0 检查通过"),
                query("select fcheckitemid, fcosttypeid, fcalctaskrecordid, fcheckresult, fcheckresultdesc"
                        + " from t_cad_calccheckresult order by 1"));
        assertEquals(Arrays.asList("11 1 no price for P3", "11 2 no price for P4", "12 1 bill CU-1 pending"),
                query("select r.fcheckitemid, e.fseq, e.ferrordesc from t_cad_calccheckresult r"
                        + " join t_cad_calccheckresultentry e on e.fid = r.fid order by 1, 2"));
        // what the calculation gate and the report read back
        assertEquals("Purchase prices", CalcCheckerHelper.getNoPassCheckItem(1001L, 7002L, null));
        int[] counts = StdCalculateHelper.getFailAndWarnCheckCount(7002L);
        assertArrayEquals(new int[]{1, 1}, new int[]{counts[0], counts[1]});
    }
}
