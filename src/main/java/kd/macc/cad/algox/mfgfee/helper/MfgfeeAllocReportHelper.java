package kd.macc.cad.algox.mfgfee.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import net.sf.json.JSONObject;

/**
 * Keeps the report of one allocation run (cad_allocreport): its parameters and status, one entry
 * per check with its result, and the rows behind a check (cad_allocreportdetail).
 * <p>
 * The report parameters are the JSON the allocations build: taskname, isplandata, entitytype,
 * org, manuorg, costaccount, period, currency, starttime (epoch milliseconds), status and
 * executor. An entry is the JSON seq, checkitem, checkdetail, allocresult ("1" passed, "2"
 * failed) and detailInfo, the text that describes its detail rows. Report status: "4" while
 * running, then "1" for success and "3" for failure.
 */
public class MfgfeeAllocReportHelper {

    private static final String ENTITY_ALLOC_REPORT = "cad_allocreport";
    private static final String ENTITY_ALLOC_REPORT_DETAIL = "cad_allocreportdetail";

    /**
     * Detail columns taken from the bill rows of the basic, auxiliary and non-production
     * allocations: detail field -> row column, or several columns separated by commas of which the
     * first one present is taken. A column the rows lack leaves its field empty.
     */
    private static final Map<String, String> BILL_DETAIL_COLUMNS = new LinkedHashMap<>();
    /**
     * Inner allocation: the bill's own cost center is its benefcostcenter.
     */
    private static final Map<String, String> INNER_DETAIL_COLUMNS = new LinkedHashMap<>();
    /**
     * A cost center with a standard of its own (costCenterBill) that is also in a cost-center group
     * standard (costCenterGroupBill, kept as the detail text).
     */
    private static final Map<String, String> MULSTAND_DETAIL_COLUMNS = new LinkedHashMap<>();
    /**
     * Basic production loop: the row's path of cost centers already passed and the next
     * beneficiary (curbenefcostcenter) that closes the loop.
     */
    private static final Map<String, String> LOOP_DETAIL_COLUMNS = new LinkedHashMap<>();

    static {
        BILL_DETAIL_COLUMNS.put("billid", "id");
        BILL_DETAIL_COLUMNS.put("billno", "billno");
        BILL_DETAIL_COLUMNS.put("entryid", "entryid");
        BILL_DETAIL_COLUMNS.put("costcenter", "costcenter");
        BILL_DETAIL_COLUMNS.put("benefcostcenter", "benefcostcenter");
        BILL_DETAIL_COLUMNS.put("expenseitem", "expenseitem");
        BILL_DETAIL_COLUMNS.put("costdriver", "costdriver");
        BILL_DETAIL_COLUMNS.put("amount", "allocamount,amount");
        BILL_DETAIL_COLUMNS.put("value", "value");

        INNER_DETAIL_COLUMNS.put("billid", "id");
        INNER_DETAIL_COLUMNS.put("billno", "billno");
        INNER_DETAIL_COLUMNS.put("costcenter", "benefcostcenter");
        INNER_DETAIL_COLUMNS.put("costdriver", "costdriver");
        INNER_DETAIL_COLUMNS.put("costobject", "costobject");
        INNER_DETAIL_COLUMNS.put("amount", "amount");
        INNER_DETAIL_COLUMNS.put("value", "value");

        MULSTAND_DETAIL_COLUMNS.put("costcenter", "costcenter");
        MULSTAND_DETAIL_COLUMNS.put("billno", "costCenterBill");
        MULSTAND_DETAIL_COLUMNS.put("detailinfo", "costCenterGroupBill");

        LOOP_DETAIL_COLUMNS.put("billid", "id");
        LOOP_DETAIL_COLUMNS.put("entryid", "entryid");
        LOOP_DETAIL_COLUMNS.put("costcenter", "costcenter");
        LOOP_DETAIL_COLUMNS.put("benefcostcenter", "curbenefcostcenter");
        LOOP_DETAIL_COLUMNS.put("expenseitem", "expenseitem");
        LOOP_DETAIL_COLUMNS.put("costdriver", "costdriver");
        LOOP_DETAIL_COLUMNS.put("amount", "allocamt");
        LOOP_DETAIL_COLUMNS.put("value", "value");
    }

    /**
     * Creates the report of a run from its parameters, with the status they carry ("4", running),
     * and returns its id.
     */
    public static Long initAllocReport(String paramJson, String appNum, Long planschemeId) {
        JSONObject param = JSONObject.fromObject(paramJson);
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject(ENTITY_ALLOC_REPORT);
        Long reportId = MfgfeeAllocHelper.getId();
        report.set("id", reportId);
        report.set("taskname", param.optString("taskname"));
        report.set("isplandata", param.optString("isplandata", "0"));
        report.set("entitytype", param.optString("entitytype"));
        report.set("org", param.optLong("org"));
        report.set("manuorg", param.optLong("manuorg"));
        report.set("costaccount", param.optLong("costaccount"));
        report.set("period", param.optLong("period"));
        report.set("currency", param.optLong("currency"));
        report.set("appnum", appNum);
        report.set("planscheme", planschemeId == null ? Long.valueOf(0L) : planschemeId);
        report.set("executor", param.optLong("executor"));
        report.set("starttime", param.has("starttime") ? new Date(param.getLong("starttime")) : new Date());
        report.set("status", param.optString("status", "4"));
        SaveServiceHelper.save(new DynamicObject[]{report});
        return reportId;
    }

    /**
     * Closes the report with the given status ("1" success, "3" failure) and the end time, and
     * returns that status, which the allocation hands back to its caller.
     */
    public static String writeReport(Long reportId, String paramJson, String result) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, ENTITY_ALLOC_REPORT);
        report.set("status", result);
        report.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
        return result;
    }

    /**
     * Adds a check entry; the rows of detailDs (bill rows of the basic, auxiliary or
     * non-production allocation, may be null) become its details.
     */
    public static void writeReportEntry(Long reportId, String entryJson, DataSet detailDs) {
        JSONObject entry = JSONObject.fromObject(entryJson);
        addEntry(reportId, entry, entry.optString("allocresult"));
        writeDetails(reportId, entry, detailDs, BILL_DETAIL_COLUMNS);
    }

    /**
     * Adds the check entry "several standards on one cost center"; the rows of detailDs (from
     * MfgfeeAllocHelper.getMulStandOnCostCenter, may be null) become its details.
     */
    public static void writeReportEntryForMulStand(Long reportId, String entryJson, DataSet detailDs) {
        JSONObject entry = JSONObject.fromObject(entryJson);
        addEntry(reportId, entry, entry.optString("allocresult"));
        writeDetails(reportId, entry, detailDs, MULSTAND_DETAIL_COLUMNS);
    }

    /**
     * Adds a check entry of the inner (cost center to cost object) allocation; the rows of
     * detailDs (bill and cost object rows, may be null) become its details.
     */
    public static void writeInnerAllocReportEntry(Long reportId, String entryJson, DataSet detailDs) {
        JSONObject entry = JSONObject.fromObject(entryJson);
        addEntry(reportId, entry, entry.optString("allocresult"));
        writeDetails(reportId, entry, detailDs, INNER_DETAIL_COLUMNS);
    }

    /**
     * Adds the check entry of a loop found by the basic production allocation. The loop stops the
     * run, so the entry is written as failed ("2") whatever the JSON says; the looping rows become
     * its details, their path of cost centers added to the detail text.
     */
    public static void writeReportEntry_BasicALloc(Long reportId, String entryJson, DataSet loopDs) {
        JSONObject entry = JSONObject.fromObject(entryJson);
        addEntry(reportId, entry, "2");
        writeDetails(reportId, entry, loopDs, LOOP_DETAIL_COLUMNS);
    }

    private static void addEntry(Long reportId, JSONObject entryJs, String allocResult) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, ENTITY_ALLOC_REPORT);
        DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entries.addNew();
        entry.set("seq", entryJs.optInt("seq"));
        entry.set("checkitem", entryJs.optString("checkitem"));
        entry.set("checkdetail", entryJs.optString("checkdetail"));
        entry.set("allocresult", allocResult);
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /**
     * One detail per row, linked to the report and the entry's seq. Its text is the entry's
     * detailInfo, followed by the column mapped to "detailinfo" when there is one, and by the
     * loop path for rows that carry one.
     */
    private static void writeDetails(Long reportId, JSONObject entryJs, DataSet detailDs, Map<String, String> columns) {
        if (detailDs == null) {
            return;
        }
        RowMeta rowMeta = detailDs.getRowMeta();
        String detailInfo = entryJs.optString("detailInfo");
        List<DynamicObject> details = new ArrayList<>(16);
        for (Row row : detailDs.copy()) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(ENTITY_ALLOC_REPORT_DETAIL);
            detail.set("id", MfgfeeAllocHelper.getId());
            detail.set("report", reportId);
            detail.set("entryseq", entryJs.optInt("seq"));
            StringBuilder text = new StringBuilder(detailInfo);
            for (Map.Entry<String, String> column : columns.entrySet()) {
                String rowColumn = getPresentColumn(rowMeta, column.getValue());
                if (rowColumn == null) {
                    continue;
                }
                Object value = row.get(rowColumn);
                if ("detailinfo".equals(column.getKey())) {
                    appendText(text, value);
                } else if (value != null) {
                    detail.set(column.getKey(), toFieldValue(column.getKey(), value));
                }
            }
            if (rowMeta.getFieldIndex("path", false) >= 0 && rowMeta.getFieldIndex("curbenefcostcenter", false) >= 0) {
                appendText(text, row.getString("path") + "@" + row.getString("curbenefcostcenter"));
            }
            detail.set("detailinfo", text.toString());
            details.add(detail);
        }
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
    }

    private static String getPresentColumn(RowMeta rowMeta, String columns) {
        for (String column : columns.split(",")) {
            if (rowMeta.getFieldIndex(column, false) >= 0) {
                return column;
            }
        }
        return null;
    }

    private static void appendText(StringBuilder text, Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return;
        }
        if (text.length() > 0) {
            text.append(": ");
        }
        text.append(value);
    }

    private static Object toFieldValue(String field, Object value) {
        if ("billno".equals(field)) {
            return String.valueOf(value);
        }
        if ("amount".equals(field) || "value".equals(field)) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : value;
    }
}
