package kd.bos.permission.api;

import java.util.List;

/**
 * Stand-in for the host platform's {@code kd.bos.permission.api.HasPermOrgResult}: the orgs a user
 * may work in.
 */
public interface HasPermOrgResult {

    List<Long> getHasPermOrgs();
}
