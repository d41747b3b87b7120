/*
 * Reads cad_costtype records. It lists the enabled cost types with status C within the current
 * user's org range and turns them into an id filter. It also loads single cost types from cache
 * with a chosen field list and reads settings such as the version flag and the currency's price
 * precision. getCalcOrgByCostType and getMaterialByCostType resolve a cost type's create org and
 * control strategy into an org range through ElementRelationHelper. getMaterialByCostType then
 * gathers the material ids visible to each org in that range.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class CostTypeHelper {
    public static DynamicObject[] getCostType(int type) {
        List<QFilter> qfilters = new ArrayList<QFilter>();
        // A type of -1 leaves out the type filter, which getCurrUserUsableCostTypeFilter relies on
        // to get every type.
        if (type != -1) {
            qfilters.add(new QFilter("type", "=", type));
        }
        qfilters.add(new QFilter("enable", "=", true));
        qfilters.add(new QFilter("status", "=", "C"));
        HasPermOrgResult permOrgList =
            PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        // The user's permitted orgs are widened through ElementRelationHelper with strategy "5".
        // When that yields no orgs, the createorg filter is left out, so the query is not limited
        // by org.
        List<Long> orgs = ElementRelationHelper.getOrgRangBy(permOrgList.getHasPermOrgs(), "5");
        if (!CadEmptyUtils.isEmpty(orgs)) {
            qfilters.add(new QFilter("createorg", "in", orgs));
        }

        // Results come sorted by type ascending, and sortByType gives the reverse order.
        DynamicObject[] costAccts = BusinessDataServiceHelper.load("cad_costtype",
            "number,name,id", qfilters.toArray(new QFilter[0]), "type asc");
        return costAccts;
    }

    /**
     * 根据成本类型中的“是否标准成本版本控制物料”参数判断（功能及默认值不要改）
     * 
     * @param costTypeId
     *            : 成本核算，卷算单据的成本类型
     * @return 是否按照物料编码取对应物料版本 <br/>
     *         true--版本，false--最新版本
     */
    public static boolean isUseMatVersion(Long costTypeId) {
        /* 默认是true,如果成本类型中的“是否启用标准成本版本管理”为勾选，则返回false */
        DynamicObject costType = QueryServiceHelper.queryOne("cad_costtype", "isuseversion",
            new QFilter[] {new QFilter("id", "=", costTypeId)});
        if (costType == null) {
            return true;
        }
        return !costType.getBoolean("isuseversion");
    }

    public static void sortByType(List<DynamicObject> costTypeList) {
        Collections.sort(costTypeList, new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                // Descending by type: o2 minus o1, so type 2 sorts before type 1.
                return o2.getInt("type") - o1.getInt("type");
            }
        });
    }

    public static DynamicObject getCostType(Long costTypeId, String queryFields) {
        String qFields = "id,number,name,status,enable,createtime,masterid,ctrlstrategy,type,isupdate,issystem,currency,elementtype";
        // A null field list loads the default field set. A given list replaces that set rather
        // than adding to it.
        if (queryFields != null) {
            qFields = queryFields;
        }
        QFilter filter = new QFilter("id", "=", costTypeId);
        DynamicObject costType =
            BusinessDataServiceHelper.loadSingleFromCache("cad_costtype", qFields, new QFilter[] {filter});
        return costType;
    }

    public static int getPriceprecision(Long costTypeId) {
        DynamicObject costType = getCostType(costTypeId, "id,currency.priceprecision");
        // A cost type that is not found falls back to a price precision of 6.
        if (costType == null) {
            return 6;
        }
        return costType.getInt("currency.priceprecision");
    }

    public static List<Long> getCalcOrgByCostType(String costtypeid) {
        // The id arrives as text and goes through Long.valueOf, which throws NumberFormatException
        // on non-numeric input. An unknown cost type returns null.
        QFilter costtypeFilter = new QFilter("id", "=", Long.valueOf(costtypeid));
        DynamicObjectCollection costtypes = QueryServiceHelper.query("cad_costtype",
            "masterid,createorg.masterid,ctrlstrategy", new QFilter[] {costtypeFilter});
        if (costtypes == null || costtypes.size() < 1) {
            return null;
        }
        DynamicObject costtype = costtypes.get(0);
        // 取对象主组织
        Long orgId = costtype.getLong("createorg.masterid");
        String strategy = costtype.getString("ctrlstrategy");
        // The create org's master id and the cost type's own control strategy together decide the
        // org range.
        List<Long> orgs = ElementRelationHelper.getOrgRangBy(Collections.singletonList(orgId), strategy);
        return orgs;
    }

    public static QFilter getCurrUserUsableCostTypeFilter() {
        DynamicObject[] costType = CostTypeHelper.getCostType(-1);

        if (costType != null && costType.length > 0) {
            List<Long> list = Arrays.stream(costType).map(e -> e.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", "in", list);
        }
        // 三无结果过滤，无权限/无效/无生效 成本核算
        return new QFilter("id", "=", -1);
    }

    public static Set<Long> getMaterialByCostType(String costTypeId) {
        Set<Long> mats = new HashSet<>();
        QFilter costtypeFilter = new QFilter("id", "=", Long.valueOf(costTypeId));
        DynamicObjectCollection costtypes = QueryServiceHelper.query("cad_costtype",
            "masterid,createorg.masterid,ctrlstrategy", new QFilter[] {costtypeFilter});
        // Uses the same org range as getCalcOrgByCostType. An unknown cost type or an empty range
        // gives an empty set rather than null.
        if (costtypes == null || costtypes.size() < 1) {
            return mats;
        }
        DynamicObject costtype = costtypes.get(0);
        // 取对象主组织
        Long orgId = costtype.getLong("createorg.masterid");
        String strategy = costtype.getString("ctrlstrategy");
        List<Long> orgs = ElementRelationHelper.getOrgRangBy(Collections.singletonList(orgId), strategy);
        if (orgs == null || orgs.size() < 1) {
            return mats;
        }
        for (int index = 0; index < orgs.size(); index++) {
            QFilter materialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgs.get(index));
            // Each org's bd_material base-data filter is cast on the assumption that its value is
            // a Set of material ids. Ids from all orgs are merged, so a material shared by several
            // orgs appears once.
            Set<Object> matsSet = (Set<Object>)materialFilter.getValue();
            for (Object mat : matsSet) {
                mats.add((Long)mat);
            }
        }
        return mats;
    }

}
