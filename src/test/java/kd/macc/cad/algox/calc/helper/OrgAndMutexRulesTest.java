package kd.macc.cad.algox.calc.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The org structure walk and the calculation mutex the jobs rest on. Orgs: company 1 accounts for
 * itself and its factories 2 and 3 (3 under 2); company 4 stands alone and makes nothing; factory
 * 2 keeps its stock in inventory org 5.
 */
public class OrgAndMutexRulesTest {

    @BeforeEach
    void setUp() {
        Store.reset();
        Store.runScript("insert into t_bos_org (fid, fnumber, fname, fiscompany) values"
                + " (1, 'C1', 'Company 1', '1'), (2, 'F2', 'Factory 2', '0'), (3, 'F3', 'Factory 3', '0'),"
                + " (4, 'C4', 'Company 4', '1'), (5, 'W5', 'Warehouse 5', '0');"
                + "insert into t_bos_org_structure (fid, fviewtype, forgid, fparentid) values"
                + " (11, '01', 1, 0), (12, '01', 2, 1), (13, '01', 3, 2), (14, '01', 4, 0), (15, '01', 5, 1),"
                + " (21, '10', 1, 0), (22, '10', 2, 1), (23, '10', 3, 2), (24, '10', 4, 0),"
                + " (31, '04', 1, 0), (32, '04', 2, 0), (33, '04', 3, 0), (35, '05', 5, 0);"
                + "insert into t_bos_org_orgrelation (fid, ffromviewtype, ffromorgid, ftoviewtype, ftoorgid) values"
                + " (41, '10', 1, '04', 2), (42, '10', 1, '04', 3), (43, '04', 2, '05', 5);"
                + "insert into t_cad_costtype (fid, fnumber, fname) values (7, 'CT7', 'Standard 7');");
    }

    @Test
    void orgStructureWalk() {
        // Subordinates at any depth in the accounting view, the given orgs first (strategies 1 and 6).
        assertEquals(Arrays.asList(1L, 2L, 3L), ElementRelationHelper.getOrgRangBy(Collections.singletonList(1L), "1"));
        assertEquals(Arrays.asList(4L), ElementRelationHelper.getOrgRangBy(Collections.singletonList(4L), "6"));

        // Accounting org -> production orgs; "include self" only where the org itself produces.
        assertEquals(Arrays.asList(1L, 2L, 3L), OrgUnitServiceHelper.getAllToOrg("10", "04", 1L, true));
        assertEquals(Arrays.asList(2L, 3L), OrgUnitServiceHelper.getAllToOrg("10", "04", 1L, false));
        assertEquals(Arrays.asList(), OrgUnitServiceHelper.getAllToOrg("10", "04", 4L, true));
        // Backwards: the production orgs whose stock inventory org 5 keeps.
        assertEquals(Arrays.asList(2L), OrgUnitServiceHelper.getFromOrgs("05", 5L, "04", true));
        OrgRelationParam param = new OrgRelationParam();
        param.setFromViewType("04");
        param.setToViewType("05");
        param.setOrgId(2L);
        param.setIncludeSelf(true);
        param.setDirectViewType("toorg");
        assertEquals(Arrays.asList(5L), OrgUnitServiceHelper.getBizRelationOrgIds(param));

        // A factory's company is the nearest company above it; a company is its own.
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(3L, Boolean.FALSE, Boolean.TRUE);
        assertEquals(1L, company.get("id"));
        assertEquals(4L, OrgUnitServiceHelper.getCompanyByOrg(4L, Boolean.FALSE, Boolean.TRUE).get("id"));
        assertEquals(true, OrgUnitServiceHelper.checkOrgFunction(3L, "04"));
        assertEquals(false, OrgUnitServiceHelper.checkOrgFunction(4L, "04"));
    }

    @Test
    void calcMutexRefusesASecondRunUntilReleased() {
        Set<Long> costTypes = new HashSet<>(Collections.singletonList(7L));
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.STDCALC, costTypes));
        // The same operation again, and another calculation of the same cost type, are refused by name.
        assertEquals("“Standard 7”正在进行卷算，请稍后执行。",
                CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.STDCALC, costTypes));
        assertEquals("“Standard 7”正在进行卷算，请稍后执行。",
                CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.UPDATE, costTypes));
        assertEquals(true, CalcMutexHelper.releaseXMutex(CalcMutexHelper.STDCALC, costTypes));
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.UPDATE, costTypes));
        assertEquals(true, CalcMutexHelper.releaseXMutex(CalcMutexHelper.UPDATE, costTypes));
    }
}
