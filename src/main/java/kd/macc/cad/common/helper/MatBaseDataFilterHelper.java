package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 受组织控制的基础资料过滤
 */
public class MatBaseDataFilterHelper {

    /**
     * Filter on the rows of the base-data entity that any of the orgs may use, as the platform's
     * base-data control gives them; no org gives a filter that matches nothing.
     */
    @SuppressWarnings("unchecked")
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String entity) {
        Set<Object> ids = new HashSet<>(16);
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                Object value = BaseDataServiceHelper.getBaseDataFilter(entity, orgId).getValue();
                if (value instanceof Set) {
                    ids.addAll((Set<Object>) value);
                }
            }
        }
        if (ids.isEmpty()) {
            ids.add(-1L);
        }
        return new QFilter("id", QCP.in, ids);
    }
}
