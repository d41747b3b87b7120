/*
 * Builds JSON texts of the configured BOM trees for one production org's configured codes, as they
 * stand on a calculation date. getConfigBomInfoJsStrNew queries the flattened tree entries of
 * pdm_configlist and groups them by configured code. It passes each code's rows to toTreeRows,
 * which keeps a row only when the row and all its ancestors are in force on the date, as checked
 * by isValidWithParents. Codes with no entries are reported through the material of their
 * bd_configuredcode record.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 标准成本计算公共工具类
 */
public class StdCalculateHelper {

    private static final String ENTITY_CONFIGLIST = "pdm_configlist";

    /**
     * The configured BOM lists (pdm_configlist) of the configured codes made by the production
     * org, one JSON text per code that has a list: {"&lt;code id&gt;": {"treeentryentity": [row...]}}.
     * A row carries id, pid (parent row, 0 at the top), pmaterial, configlistid, configcode,
     * prodorgid, routeId, entrymaterial_id, entrymaterialattr, entryauxproperty, entryunit,
     * entryversion, entryqtytype, entryqtynumerator, entryqtydenominator, entryfixscrap,
     * entryscraprate, entryvaliddate, entryinvaliddate and entryqty. Only rows in force on calcDate
     * (validdate &lt;= calcDate &lt; invaliddate) under rows in force are given (ignoreValidDate is
     * not read). The materials of codes without a list are added to failMatIds.
     */
    public static List<String> getConfigBomInfoJsStrNew(Long manuOrg, List<Long> configCodeIds, Date calcDate,
                                                        boolean ignoreValidDate, Set<Long> failMatIds) {
        // A null or empty code list returns an empty list before any query runs, and failMatIds is
        // left untouched.
        List<String> configBomInfos = new ArrayList<>(CadEmptyUtils.isEmpty(configCodeIds) ? 0 : configCodeIds.size());
        if (CadEmptyUtils.isEmpty(configCodeIds)) {
            return configBomInfos;
        }
        // Only lists created by manuOrg are read. Ordering by tree sequence keeps each code's rows
        // in tree entry order, and the output keeps that order.
        QFilter filter = new QFilter("configuredcode", QCP.in, configCodeIds);
        filter.and("createorg", QCP.equals, manuOrg);
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_CONFIGLIST,
                "id,configuredcode,createorg,treeentryentity.id entryid,treeentryentity.pid pid,"
                        + "treeentryentity.entrymaterial entrymaterial,treeentryentity.entrymaterialattr entrymaterialattr,"
                        + "treeentryentity.entryauxproperty entryauxproperty,treeentryentity.entryunit entryunit,"
                        + "treeentryentity.entryversion entryversion,treeentryentity.entryqtytype entryqtytype,"
                        + "treeentryentity.entryqtynumerator entryqtynumerator,treeentryentity.entryqtydenominator entryqtydenominator,"
                        + "treeentryentity.entryfixscrap entryfixscrap,treeentryentity.entryscraprate entryscraprate,"
                        + "treeentryentity.entryvaliddate entryvaliddate,treeentryentity.entryinvaliddate entryinvaliddate,"
                        + "treeentryentity.entryqty entryqty,treeentryentity.route route",
                new QFilter[]{filter}, "treeentryentity.seq");
        Map<Long, List<DynamicObject>> codeRows = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // A row whose entry id is 0 carries no tree entry and is dropped, so a code whose list
            // has no entries ends up in noListCodes.
            if (!CadEmptyUtils.isEmpty(row.getLong("entryid"))) {
                codeRows.computeIfAbsent(row.getLong("configuredcode"), k -> new ArrayList<>()).add(row);
            }
        }
        Set<Long> noListCodes = new HashSet<>(16);
        // Codes are visited in the caller's order, so the output follows configCodeIds, and a code
        // given twice yields its JSON twice.
        for (Long configCodeId : configCodeIds) {
            List<DynamicObject> entries = codeRows.get(configCodeId);
            if (entries == null) {
                noListCodes.add(configCodeId);
                continue;
            }
            JSONObject configBom = new JSONObject();
            // Every row of a code may be out of force on calcDate. The code still gets an entry,
            // with an empty treeentryentity array, and is not reported in failMatIds.
            configBom.put("treeentryentity", toTreeRows(entries, calcDate));
            JSONObject configBomInfo = new JSONObject();
            // The key is the code id as text, so code 101 gives {"101": {"treeentryentity":
            // [...]}}.
            configBomInfo.put(String.valueOf(configCodeId), configBom);
            configBomInfos.add(configBomInfo.toJSONString());
        }
        // When failMatIds is null, the material lookup is skipped entirely.
        if (!noListCodes.isEmpty() && failMatIds != null) {
            for (DynamicObject code : QueryServiceHelper.query("bd_configuredcode", "material",
                    new QFilter[]{new QFilter("id", QCP.in, noListCodes)})) {
                failMatIds.add(code.getLong("material"));
            }
        }
        return configBomInfos;
    }

    private static JSONArray toTreeRows(List<DynamicObject> entries, Date calcDate) {
        // entryById holds all of the code's rows, including those out of force. A child can
        // therefore still reach an ancestor that is out of force, and that ancestor's dates then
        // remove the child as well.
        Map<Long, DynamicObject> entryById = new HashMap<>(entries.size() * 2);
        for (DynamicObject entry : entries) {
            entryById.put(entry.getLong("entryid"), entry);
        }
        JSONArray treeRows = new JSONArray();
        for (DynamicObject entry : entries) {
            if (!isValidWithParents(entry, entryById, calcDate)) {
                continue;
            }
            // A pid of 0, or a pid with no row in this list, finds no parent, so pmaterial becomes
            // 0.
            DynamicObject parent = entryById.get(entry.getLong("pid"));
            JSONObject row = new JSONObject();
            row.put("id", entry.getLong("entryid"));
            row.put("pid", entry.getLong("pid"));
            row.put("pmaterial", parent == null ? 0L : parent.getLong("entrymaterial"));
            row.put("configlistid", entry.getLong("id"));
            row.put("configcode", entry.getLong("configuredcode"));
            row.put("prodorgid", entry.getLong("createorg"));
            row.put("routeId", entry.getLong("route"));
            // The material id goes under the key entrymaterial_id, while the other entry fields
            // keep their queried names.
            row.put("entrymaterial_id", entry.getLong("entrymaterial"));
            row.put("entrymaterialattr", entry.getString("entrymaterialattr"));
            row.put("entryauxproperty", entry.getLong("entryauxproperty"));
            row.put("entryunit", entry.getLong("entryunit"));
            row.put("entryversion", entry.getLong("entryversion"));
            row.put("entryqtytype", entry.getString("entryqtytype"));
            row.put("entryqtynumerator", entry.getBigDecimal("entryqtynumerator"));
            row.put("entryqtydenominator", entry.getBigDecimal("entryqtydenominator"));
            row.put("entryfixscrap", entry.getBigDecimal("entryfixscrap"));
            row.put("entryscraprate", entry.getBigDecimal("entryscraprate"));
            row.put("entryvaliddate", entry.getDate("entryvaliddate"));
            row.put("entryinvaliddate", entry.getDate("entryinvaliddate"));
            row.put("entryqty", entry.getBigDecimal("entryqty"));
            treeRows.add(row);
        }
        return treeRows;
    }

    /**
     * Walks from the row up its pid chain. A row fails when it or any ancestor has a validdate
     * after calcDate, or an invaliddate on or before calcDate, because the end date is exclusive.
     * A null date leaves that side open.
     */
    private static boolean isValidWithParents(DynamicObject entry, Map<Long, DynamicObject> entryById, Date calcDate) {
        Set<Long> seen = new HashSet<>(8);
        DynamicObject current = entry;
        // seen ends the walk if pid links ever form a loop. The walk also ends at a pid that has
        // no row in the map.
        while (current != null && seen.add(current.getLong("entryid"))) {
            Date validDate = current.getDate("entryvaliddate");
            Date invalidDate = current.getDate("entryinvaliddate");
            if ((validDate != null && validDate.after(calcDate)) || (invalidDate != null && !invalidDate.after(calcDate))) {
                return false;
            }
            current = entryById.get(current.getLong("pid"));
        }
        return true;
    }
}
