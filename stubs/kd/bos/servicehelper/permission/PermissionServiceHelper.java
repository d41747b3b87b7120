package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.permission.PermissionServiceHelper}.
 * There is no permission model here: every user may work in every org of the store
 * ({@code bos_org}).
 */
public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(long userId) {
        List<Long> orgIds = new ArrayList<>(16);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
            orgIds.add(org.getLong("id"));
        }
        return () -> orgIds;
    }
}
