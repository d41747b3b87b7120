package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 引入服务工具类
 */
public class ImportServiceHelper {

    /**
     * The orgs of the function (e.g. "04" production) the accounting org accounts for, itself
     * included when it has that function, that the current user may work in.
     */
    public static List<Long> getUserHasPermOrgs(long orgId, String viewType) {
        List<Long> orgs = OrgUnitServiceHelper.getAllToOrg("10", viewType, orgId, true);
        List<Long> permOrgs = new ArrayList<>(orgs == null ? 0 : orgs.size());
        if (orgs == null || orgs.isEmpty()) {
            return permOrgs;
        }
        Set<Long> userOrgs = new HashSet<>(
                PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId()).getHasPermOrgs());
        for (Long org : orgs) {
            if (userOrgs.contains(org)) {
                permOrgs.add(org);
            }
        }
        return permOrgs;
    }
}
