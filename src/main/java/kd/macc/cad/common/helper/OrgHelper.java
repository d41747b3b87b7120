package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 组织工具类
 */
public class OrgHelper {

    /**
     * Whether the accounting org accounts by factory (system parameter multifactoryaccount). Same
     * as MfgfeeAllocHelper.isEnableMulFactory, which does the work.
     */
    public static boolean isOrgEnableMultiFactory(Long orgId) {
        return MfgfeeAllocHelper.isEnableMulFactory(orgId);
    }

    /**
     * The accounting org of a cost type: for aca the cost type's creating org; otherwise the org
     * its costing cost type (hsCostType, or the one the simulation cost type lists) is bound to in
     * cal_bd_costtypeorg. 0 when none is found.
     */
    public static Long getCalcOrgByCostType(Long costType, Long hsCostType, String appNum) {
        if ("aca".equals(appNum)) {
            DynamicObject costTypeObj = QueryServiceHelper.queryOne("cad_costtype", "createorg",
                    new QFilter[]{new QFilter("id", QCP.equals, costType)});
            return costTypeObj == null ? 0L : costTypeObj.getLong("createorg");
        }
        Long hsCostTypeId = hsCostType;
        if (CadEmptyUtils.isEmpty(hsCostTypeId)) {
            List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(costType);
            if (hsCostTypes.isEmpty()) {
                return 0L;
            }
            hsCostTypeId = hsCostTypes.get(0);
        }
        QFilter filter = new QFilter("costtype", QCP.equals, hsCostTypeId);
        filter.and("bizstatus", QCP.equals, "1");
        DynamicObject costTypeOrg = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "calorg", new QFilter[]{filter});
        return costTypeOrg == null ? 0L : costTypeOrg.getLong("calorg");
    }

    /**
     * The production orgs an accounting org accounts for, itself included when it is one.
     */
    public static List<Long> getProOrgIdsByCalcOrg(Long calcOrgId) {
        if (CadEmptyUtils.isEmpty(calcOrgId)) {
            return new ArrayList<>(0);
        }
        List<Long> proOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", calcOrgId, true);
        return proOrgIds == null ? new ArrayList<>(0) : proOrgIds;
    }
}
