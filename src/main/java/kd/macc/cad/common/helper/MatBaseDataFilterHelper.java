package kd.macc.cad.common.helper;

import java.util.List;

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
    public static QFilter getOrgCtrlQfilter(List<Long> orgIds, String entity) {
        QFilter filter = new QFilter("id", QCP.equals, -1L);
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                filter.or(BaseDataServiceHelper.getBaseDataFilter(entity, orgId));
            }
        }
        return filter;
    }
}
