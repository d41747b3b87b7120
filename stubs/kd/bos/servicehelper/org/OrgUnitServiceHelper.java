package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's {@code kd.bos.servicehelper.org.OrgUnitServiceHelper}: the
 * organisation model, read from the store.
 * <ul>
 * <li>{@code bos_org}: the orgs; {@code iscompany} marks a legal company.</li>
 * <li>{@code bos_org_structure}: one row per org and view type (org function: "01" administrative,
 * "04" production, "05" inventory, "10" accounting...) the org takes part in, with its parent in
 * that view (0 at the top). An org has a function when it has a row in that view.</li>
 * <li>{@code bos_org_orgrelation}: business relations from an org of one function to an org of
 * another, e.g. accounting org (10) to the production orgs (04) it accounts for, production org (04)
 * to its inventory orgs (05).</li>
 * </ul>
 * "Include self" adds the org itself when it has the function asked for (an accounting org that is
 * also a production org accounts for itself).
 */
public class OrgUnitServiceHelper {

    private static final String ENTITY_ORG = "bos_org";
    private static final String ENTITY_STRUCTURE = "bos_org_structure";
    private static final String ENTITY_RELATION = "bos_org_orgrelation";
    private static final String VIEW_ADMIN = "01";

    /**
     * All orgs below the given ones in the view's tree, at any depth; the given orgs first when
     * includeSelf. No org appears twice.
     */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>(result);
        }
        Map<Long, List<Long>> children = new HashMap<>(16);
        for (DynamicObject row : structureRows(viewTypeText(viewType))) {
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Set<Long> visited = new HashSet<>(orgIds);
        Deque<Long> queue = new ArrayDeque<>(orgIds);
        while (!queue.isEmpty()) {
            List<Long> subs = children.get(queue.poll());
            if (subs == null) {
                continue;
            }
            for (Long sub : subs) {
                if (visited.add(sub)) {
                    result.add(sub);
                    queue.add(sub);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The orgs of function toViewType that orgId (of function fromViewType) is related to. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId, boolean includeSelf) {
        return relatedOrgs(fromViewType, toViewType, orgId, true, includeSelf);
    }

    /** The orgs of function fromViewType that are related to orgId (of function toViewType). */
    public static List<Long> getFromOrgs(String toViewType, long orgId, String fromViewType, boolean includeSelf) {
        return relatedOrgs(fromViewType, toViewType, orgId, false, includeSelf);
    }

    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        boolean toOrg = !"fromorg".equalsIgnoreCase(param.getDirectViewType());
        return relatedOrgs(param.getFromViewType(), param.getToViewType(), param.getOrgId(), toOrg,
                param.isIncludeSelf());
    }

    /**
     * The company of an org: the org itself when it is a company, else the nearest company above
     * it in the administrative structure. Gives id, number and name, or an empty map when there is
     * none. The callers always pass (false, true) for the two flags; this stand-in reads neither.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean flag1, Boolean flag2) {
        Map<String, Object> company = new HashMap<>(4);
        if (orgId == null) {
            return company;
        }
        Map<Long, Long> parents = new HashMap<>(16);
        for (DynamicObject row : structureRows(VIEW_ADMIN)) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        Set<Long> seen = new HashSet<>();
        Long current = orgId;
        while (current != null && current != 0L && seen.add(current)) {
            DynamicObject org = QueryServiceHelper.queryOne(ENTITY_ORG, "id,number,name,iscompany",
                    new QFilter[] {new QFilter("id", "=", current)});
            if (org != null && org.getBoolean("iscompany")) {
                company.put("id", org.getLong("id"));
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            current = parents.get(current);
        }
        return company;
    }

    /** Whether the org has the function (takes part in the view). */
    public static boolean checkOrgFunction(long orgId, String viewType) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("viewtype", "=", viewType);
        return QueryServiceHelper.exists(ENTITY_STRUCTURE, new QFilter[] {filter});
    }

    private static List<Long> relatedOrgs(String fromViewType, String toViewType, long orgId, boolean toOrg,
            boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf && checkOrgFunction(orgId, toOrg ? toViewType : fromViewType)) {
            result.add(orgId);
        }
        QFilter filter = new QFilter("fromviewtype", "=", fromViewType);
        filter.and("toviewtype", "=", toViewType);
        filter.and(toOrg ? "fromorg" : "toorg", "=", orgId);
        String side = toOrg ? "toorg" : "fromorg";
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_RELATION, side, new QFilter[] {filter})) {
            result.add(row.getLong(side));
        }
        return new ArrayList<>(result);
    }

    private static DynamicObjectCollection structureRows(String viewType) {
        return QueryServiceHelper.query(ENTITY_STRUCTURE, "org,parent",
                new QFilter[] {new QFilter("viewtype", "=", viewType)});
    }

    private static String viewTypeText(long viewType) {
        return String.format("%02d", viewType);
    }
}
