package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/**
 * Reads the work-in-process cost check data (aca_wipcostcheck): one row per cost object with its
 * ending work-in-process quantity in the period.
 */
public class WipCostCheckService {

    private static final String ENTITY_WIPCOSTCHECK = "aca_wipcostcheck";

    /**
     * Rows of org, cost account and period, with the columns org, manuorg, costcenter, costobject,
     * material and endproducting. A manuOrgId of 0 or null takes every manufacturing org, and a
     * null or empty costCenterIds every cost center.
     */
    public DataSet loadWipCostCheckDataSet(Long orgId, Long manuOrgId, Long costAccountId, Collection<Long> costCenterIds,
                                           Long periodId) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", QCP.equals, orgId));
        filters.add(new QFilter("costaccount", QCP.equals, costAccountId));
        filters.add(new QFilter("period", QCP.equals, periodId));
        if (!CadEmptyUtils.isEmpty(manuOrgId)) {
            filters.add(new QFilter("manuorg", QCP.equals, manuOrgId));
        }
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filters.add(new QFilter("costcenter", QCP.in, costCenterIds));
        }
        return QueryServiceHelper.queryDataSet(WipCostCheckService.class.getName() + ".loadWipCostCheckDataSet",
                ENTITY_WIPCOSTCHECK, "org,manuorg,costcenter,costobject,material,endproducting",
                filters.toArray(new QFilter[0]), null);
    }
}
