package kd.macc.cad.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;

/**
 * Cost types and orgs as the roll-up and the allocations resolve them: simulation cost type 1001
 * (created by org 200) lists costing cost type 1002, which accounting org 100 (also a production
 * org) binds under cost account 50 to inventory org 120; production org 110 hands over to 120.
 */
public class CostTypeHelperTest {

    @BeforeEach
    void setUp() {
        Store.reset();
        Store.runScript("INSERT INTO t_bos_org (fid, fnumber, fname) VALUES (100, 'O100', 'Accounting'), (110, 'O110', 'Plant'),"
                + " (120, 'O120', 'Store'), (200, 'O200', 'Group');"
                + "INSERT INTO t_bos_org_structure (fid, fviewtype, forgid, fparentid) VALUES (1, '10', 100, 0), (2, '04', 100, 0),"
                + " (3, '04', 110, 0), (4, '05', 120, 0);"
                + "INSERT INTO t_bos_org_orgrelation (fid, ffromviewtype, ffromorgid, ftoviewtype, ftoorgid) VALUES"
                + " (1, '10', 100, '04', 110), (2, '04', 110, '05', 120);"
                + "INSERT INTO t_cad_costtype (fid, fnumber, fcreateorgid, ftype, fenable, fstatus) VALUES"
                + " (1001, 'SIM', 200, '1', '1', 'C'), (1002, 'STD', 100, '0', '1', 'C');"
                + "INSERT INTO t_cad_costtypeentry (fid, fentryid, fseq, fcosttypeid, fcosttypeattr) VALUES (1001, 1, 1, 1002, '0'),"
                + " (1002, 2, 1, 1001, '1');"
                + "INSERT INTO t_cal_bd_costtypeorg (fid, fcosttypeid, fcalorgid, fcostaccountid, fstorageorgunitid, fbizstatus,"
                + " feffectdate, finvaliddate) VALUES (1, 1002, 100, 50, 120, '1', '2020-01-01 00:00:00', '2999-12-31 00:00:00');");
    }

    @Test
    void simulationCostTypeLeadsToItsCostingCostTypeAndOrgs() {
        assertEquals(Collections.singletonList(1002L), CostTypeHelper.getHsCostByMn(1001L));
        assertEquals(Collections.singletonMap(1001L, 1002L), CostTypeHelper.getMnHsCostMapByMn(Arrays.asList(1001L, 1002L)));
        assertEquals(Collections.singletonList(100L), CostTypeHelper.getOrgByCostType(1001L));
        // sca: the org binding the costing cost type; aca: the cost type's creating org
        assertEquals(Long.valueOf(100L), OrgHelper.getCalcOrgByCostType(1001L, 0L, "sca"));
        assertEquals(Long.valueOf(200L), OrgHelper.getCalcOrgByCostType(1001L, 0L, "aca"));
        assertEquals(Arrays.asList(100L, 110L), OrgHelper.getProOrgIdsByCalcOrg(100L));
        assertEquals(Arrays.asList(100L, 110L), ImportServiceHelper.getUserHasPermOrgs(100L, "04"));
    }

    @Test
    void productionOrgFindsTheCostingCostTypeOfItsInventoryOrg() {
        assertEquals(Long.valueOf(1002L), CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(50L, 100L, 110L));
        assertEquals(Long.valueOf(1002L), CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(50L, 100L, null));
        // org 100 hands over to no inventory org, and cost account 51 has no binding
        assertEquals(Long.valueOf(0L), CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(50L, 100L, 100L));
        assertEquals(Long.valueOf(0L), CostTypeHelper.getCostTypeIdByManuOrgIdFromCal(51L, 100L, null));
        assertEquals(Collections.singletonMap(110L, 1002L),
                CostTypeHelper.getHsCostTypeByOrg(100L, new HashSet<>(Arrays.asList(100L, 110L))));
    }
}
