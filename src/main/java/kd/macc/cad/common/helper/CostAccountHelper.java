package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿（cal_bd_costaccount）工具类
 */
public class CostAccountHelper {

    /**
     * The main cost account of the accounting org (the first enabled one when none is marked
     * main); 0 when it has none. The account books are shared by the cost applications, so appNum
     * does not narrow the choice.
     */
    public static Long getCostAccountByOrg(long orgId, String appNum) {
        QFilter filter = new QFilter("calorg", QCP.equals, orgId);
        filter.and("enable", QCP.equals, Boolean.TRUE);
        DynamicObjectCollection accounts = QueryServiceHelper.query("cal_bd_costaccount", "id,ismainaccount",
                new QFilter[]{filter}, "id asc");
        if (accounts.isEmpty()) {
            return 0L;
        }
        for (DynamicObject account : accounts) {
            if (account.getBoolean("ismainaccount")) {
                return account.getLong("id");
            }
        }
        return accounts.get(0).getLong("id");
    }
}
