package kd.macc.cad.common.helper;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本类型工具类
 * <p>
 * A simulation cost type (cad_costtype type "1") lists its costing cost type in costtypeentry with
 * costtypeattr "0". A costing cost type is bound to accounting orgs, cost accounts and inventory
 * orgs by cal_bd_costtypeorg (bizstatus "1", effectdate &lt;= date &lt; invaliddate).
 */
public class CostTypeHelper {

    /**
     * cad_costtype by id with the given fields, or with the default field list when null. Same as
     * the calculation module's CostTypeHelper.getCostType, which does the work.
     */
    public static DynamicObject getCostType(Long costTypeId, String queryFields) {
        return kd.macc.cad.algox.calc.helper.CostTypeHelper.getCostType(costTypeId, queryFields);
    }

    /**
     * The costing cost types of a simulation cost type.
     */
    public static List<Long> getHsCostByMn(Long mnCostTypeId) {
        List<Long> hsCostTypes = new ArrayList<>(2);
        if (CadEmptyUtils.isEmpty(mnCostTypeId)) {
            return hsCostTypes;
        }
        for (Map.Entry<Long, Long> entry : queryMnHsCostTypes(Collections.singletonList(mnCostTypeId))) {
            if (!hsCostTypes.contains(entry.getValue())) {
                hsCostTypes.add(entry.getValue());
            }
        }
        return hsCostTypes;
    }

    /**
     * Simulation cost type -> its (first) costing cost type; types without one are left out.
     */
    public static Map<Long, Long> getMnHsCostMapByMn(List<Long> mnCostTypeIds) {
        Map<Long, Long> mnHsCostMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(mnCostTypeIds)) {
            return mnHsCostMap;
        }
        for (Map.Entry<Long, Long> entry : queryMnHsCostTypes(mnCostTypeIds)) {
            mnHsCostMap.putIfAbsent(entry.getKey(), entry.getValue());
        }
        return mnHsCostMap;
    }

    /**
     * The accounting orgs the cost type is bound to, itself or through its costing cost types; the
     * cost type's creating org when there is no binding.
     */
    public static List<Long> getOrgByCostType(Long costTypeId) {
        Set<Long> costTypes = new LinkedHashSet<>(getHsCostByMn(costTypeId));
        costTypes.add(costTypeId);
        QFilter filter = new QFilter("costtype", QCP.in, costTypes);
        filter.and("bizstatus", QCP.equals, "1");
        Set<Long> orgs = new LinkedHashSet<>(4);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costtypeorg", "calorg", new QFilter[]{filter})) {
            if (!CadEmptyUtils.isEmpty(row.getLong("calorg"))) {
                orgs.add(row.getLong("calorg"));
            }
        }
        if (orgs.isEmpty()) {
            DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "createorg",
                    new QFilter[]{new QFilter("id", QCP.equals, costTypeId)});
            if (costType != null && !CadEmptyUtils.isEmpty(costType.getLong("createorg"))) {
                orgs.add(costType.getLong("createorg"));
            }
        }
        return new ArrayList<>(orgs);
    }

    /**
     * The costing cost type bound to the accounting org and cost account now; with a
     * manufacturing org, the binding of the inventory org that org hands over to (itself when it
     * is one). 0 when there is none.
     */
    public static Long getCostTypeIdByManuOrgIdFromCal(long costAccountId, long orgId, Long manuOrgId) {
        QFilter filter = getEffectCostTypeOrgFilter(orgId);
        filter.and("costaccount", QCP.equals, costAccountId);
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype,storageorgunit",
                new QFilter[]{filter});
        if (rows.isEmpty()) {
            return 0L;
        }
        if (manuOrgId == null) {
            return rows.get(0).getLong("costtype");
        }
        Long costType = findByStorageOrg(rows, getStorageOrgs(manuOrgId));
        return costType == null ? 0L : costType;
    }

    /**
     * Production org -> costing cost type of the accounting org, found through the inventory org
     * each production org hands over to; production orgs without one are left out.
     */
    public static Map<Long, Long> getHsCostTypeByOrg(long orgId, Set<Long> productOrgs) {
        Map<Long, Long> hsCostTypeMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(productOrgs)) {
            return hsCostTypeMap;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_bd_costtypeorg", "costtype,storageorgunit",
                new QFilter[]{getEffectCostTypeOrgFilter(orgId)});
        for (Long productOrg : productOrgs) {
            Long costType = findByStorageOrg(rows, getStorageOrgs(productOrg));
            if (costType != null) {
                hsCostTypeMap.put(productOrg, costType);
            }
        }
        return hsCostTypeMap;
    }

    private static List<Map.Entry<Long, Long>> queryMnHsCostTypes(List<Long> mnCostTypeIds) {
        QFilter filter = new QFilter("id", QCP.in, mnCostTypeIds);
        filter.and("costtypeentry.costtypeattr", QCP.equals, "0");
        List<Map.Entry<Long, Long>> pairs = new ArrayList<>(mnCostTypeIds.size());
        for (DynamicObject row : QueryServiceHelper.query("cad_costtype", "id,costtypeentry.costtype hscosttype",
                new QFilter[]{filter})) {
            if (!CadEmptyUtils.isEmpty(row.getLong("hscosttype"))) {
                pairs.add(new AbstractMap.SimpleEntry<>(row.getLong("id"), row.getLong("hscosttype")));
            }
        }
        return pairs;
    }

    private static QFilter getEffectCostTypeOrgFilter(long orgId) {
        QFilter filter = new QFilter("calorg", QCP.equals, orgId);
        filter.and("bizstatus", QCP.equals, "1");
        filter.and("effectdate", QCP.less_equals, TimeServiceHelper.now());
        filter.and("invaliddate", QCP.large_than, TimeServiceHelper.now());
        return filter;
    }

    /**
     * The inventory orgs a production org hands over to, itself first when it is one.
     */
    private static List<Long> getStorageOrgs(Long manuOrgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setFromViewType("04");
        param.setToViewType("05");
        param.setOrgId(manuOrgId);
        param.setIncludeSelf(true);
        param.setDirectViewType("toorg");
        List<Long> storageOrgs = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        return storageOrgs == null ? new ArrayList<>(0) : storageOrgs;
    }

    private static Long findByStorageOrg(DynamicObjectCollection rows, List<Long> storageOrgs) {
        for (Long storageOrg : storageOrgs) {
            for (DynamicObject row : rows) {
                if (storageOrg.equals(row.getLong("storageorgunit"))) {
                    return row.getLong("costtype");
                }
            }
        }
        return null;
    }
}
