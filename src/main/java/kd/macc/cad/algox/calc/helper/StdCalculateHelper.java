/*
 * Connects the standard-cost roll-up with its task records, price sources and result tables.
 * Before a run, createReport and beforeCalc put the check and calculation task ids and the
 * legality check result on the shared StandCostCalcParam. The four ...ObjIds methods walk a
 * price-rule plan in level order and keep, for each keycol or resource key, the bill found under
 * the highest-priority rule. The write methods persist purchase-price and material-cost results,
 * with optional calc records. After the run, updateReport counts results and check outcomes, and
 * the updateRecord variants, updateRecordInfo and updateCheckLog write elapsed time, status and
 * per-material outcome back to cad_calctaskrecord and cad_taskexecutelog, filtered by the task ids
 * stored earlier.
 */
package kd.macc.cad.algox.calc.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.Data.CheckResult;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.EntityUtil;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;

import net.sf.json.JSONObject;

/**
 * Holds only static methods and constants; each call reads and writes through the platform
 * services and keeps nothing between calls.
 */
public class StdCalculateHelper {
    private static String ALGOKEY = StdCalculateHelper.class.getName();
    /**
     * Material cost info entity, read by the purchase standard-cost lookups and rewritten by
     * writeToMatCostInfo.
     */
    private static final String ENTITY_BD_MATCOSTINFO = "cad_matcostinfo";
    private static final Log logger = LogFactory.getLog(StdCalculateHelper.class);

    /**
     * Creates task records lazily: an id of 0 on the parameter means no record exists yet, so one
     * is created and stored back, and a repeat call reuses it. Check type 2 returns right after
     * the check task, so such a run never gets a calculation task id, and updateReport handles it
     * on its own branch.
     */
    public static void createReport(StandCostCalcParam standCostCalcParam, String checkName, String calcName) {
        Long checkTaskId = standCostCalcParam.getCheckTaskId();
        if (checkTaskId == 0L) {
            checkTaskId = TaskServiceHelper.createTask(standCostCalcParam, checkName);
            standCostCalcParam.setCheckTaskId(checkTaskId);
        }
        if (standCostCalcParam.getCheckType()==2){
            return;
        }

        Long calcTaskId = standCostCalcParam.getTaskId();
        if (calcTaskId == 0L) {
            calcTaskId = TaskServiceHelper.createTask(standCostCalcParam, calcName);
            standCostCalcParam.setTaskId(calcTaskId);
        }
    }

    /**
     * 更新报告
     * @param standCostCalcParam
     */
    public static void updateReport(StandCostCalcParam standCostCalcParam) {
        // The check counts are read first because every branch below passes them on; the array
        // holds errors, warnings and total check time in milliseconds.
        int[] failAndWarnCheckCount = getFailAndWarnCheckCount(standCostCalcParam.getCheckTaskId());
        // With check type 2 there are no calculation results to count, so the run is recorded as
        // one success and no failure, and the keycols that passed the check are passed on as the
        // keycols that have results.
        if (2==standCostCalcParam.getCheckType()){
            updateRecord(standCostCalcParam, 1L, 0L, failAndWarnCheckCount,standCostCalcParam.getCheckSuccessProducts());
            return;
        }

        // Result rows are tied to this run by cost type and task id; ismaindata=1 limits the
        // counted simulation and tracking rows to those flagged as main data.
        QFilter costtypeFilter = new QFilter("costtype.id", "=",standCostCalcParam.getCostTypeId());
        costtypeFilter.and(new QFilter("task", "=", standCostCalcParam.getTaskId()));
        QFilter ismaindataFilter = new QFilter("ismaindata", "=", 1);
        long calcMatCount = 0L;
        long successCalcCount = 0L;
        long failCalcCount = 0L;
        List<String> hasResultKeycols = new ArrayList<>(10);
        // Tracking runs take their expected material count from the configured-code/track-number
        // map and their successes from cad_trackstdcalcresult. Failures are clamped at zero: 10
        // expected and 7 results give 3, while 10 expected and 12 results give 0.
        if (standCostCalcParam.isTrackCalc()){
            DynamicObjectCollection query = QueryServiceHelper.query("cad_trackstdcalcresult", "id,keycol", new QFilter[]{costtypeFilter, ismaindataFilter});
            query.forEach(p->{hasResultKeycols.add(p.getString("keycol"));});
            calcMatCount = standCostCalcParam.getMatConfigCodeTrackNumMap().size();
            successCalcCount = query.size();
            failCalcCount = calcMatCount - successCalcCount < 0 ? 0 : calcMatCount - successCalcCount;
        }else {
            // Other runs add the purchase-price results, which are not filtered by ismaindata, to
            // the simulation results. They compare that total with the expanded material count
            // plus the purchased materials; for example, 40 expanded plus 5 purchased against 42
            // result rows gives 3 failures.
            DynamicObjectCollection query = QueryServiceHelper.query("cad_calcsimulationresult", "id,keycol", new QFilter[]{costtypeFilter, ismaindataFilter});
            DynamicObjectCollection queryPur = QueryServiceHelper.query("cad_calcpurprices", "id,keycol", new QFilter[]{costtypeFilter});
            query.addAll(queryPur);
            query.forEach(p->{hasResultKeycols.add(p.getString("keycol"));});
            calcMatCount = StdCalculateHelper.getCalcMatCount(standCostCalcParam.getTaskId(), standCostCalcParam.getCostTypeId());
            calcMatCount = calcMatCount + standCostCalcParam.getCalcPurMaterials().size();
            successCalcCount = query.size();
            failCalcCount = calcMatCount - successCalcCount < 0 ? 0 : calcMatCount - successCalcCount;
        }
        updateRecord(standCostCalcParam, successCalcCount, failCalcCount, failAndWarnCheckCount,hasResultKeycols);
        // The execution log entry is found by task and by a timestamp kept in the run parameters.
        // When the timestamp is missing, 0 is used.
        Object checkLogTimeStamp = standCostCalcParam.getParams().get("checkLogTimeStamp");
        updateCheckLog(standCostCalcParam.getTaskId(), checkLogTimeStamp == null ? 0 : Long.parseLong(String.valueOf(checkLogTimeStamp)), failAndWarnCheckCount);
    }



    /**
     * 更新报告 运行耗时和状态
     * @param calcTaskId
     * @param checkTaskId
     * @param successCalcCount 成功物料数
     * @param failCalcCount 失败物料数
     * @param failAndWarnCheckCount 检查错误条数，检查警告条数，检查总耗时
     */
    public static void updateRecord(Long calcTaskId, Long checkTaskId, Long successCalcCount, Long failCalcCount, int[] failAndWarnCheckCount) {
        // Loads the calculation and check task records in one query and stamps both. The record
        // whose id equals calcTaskId gets the wall-clock seconds since its starttime plus a JSON
        // count summary in nextpagepara; the other record gets the summed check time. When neither
        // record exists, the method returns without writing.
        TXHandle tx = TX.notSupported();
        Throwable primaryError = null;

        try {
            QFilter calcTaskFilter = new QFilter("id", "in", Arrays.asList(calcTaskId, checkTaskId));
            DynamicObject[] updateReports = BusinessDataServiceHelper.load("cad_calctaskrecord",
                    "id,starttime,time,status,nextpagepara", new QFilter[]{calcTaskFilter});
            if (CadEmptyUtils.isEmpty(updateReports)) {
               return;
            }

            // The summary is built once and written only to the calculation task record, under the
            // keys successCount, failMatCount, failCheckCount and remaindCheckCount.
            JSONObject tmpJson = new JSONObject();
            tmpJson.put("successCount", successCalcCount);
            tmpJson.put("failMatCount", failCalcCount);
            tmpJson.put("failCheckCount", failAndWarnCheckCount[0]);
            tmpJson.put("remaindCheckCount", failAndWarnCheckCount[1]);
            for (DynamicObject report : updateReports) {
                long diff = TimeUtils.getSecond(report.getDate("starttime"), new Date());
                if (calcTaskId.equals(report.getLong("id"))){
                    // A run shorter than one second would otherwise show 0, so the smallest stored
                    // time is 1.
                    report.set("time", diff == 0 ? 1:diff);
                    report.set("nextpagepara",tmpJson.toString());
                }else {
                    // Check time arrives in milliseconds and is rounded up to whole seconds, with
                    // a minimum of 1: 2500 ms gives 3, 3000 ms gives 3, and 0 ms gives 1.
                    int custime = failAndWarnCheckCount[2];
                    long sec = custime / 1000;
                    long submsec = custime % 1000;
                    if (sec == 0 || submsec != 0) {
                        sec += 1L;
                    }
                    report.set("time", sec);
                }
                // Both records first take their status from the check outcome: any error gives 2,
                // otherwise any warning gives 4, otherwise 3.
                if (failAndWarnCheckCount[0] >0 ){
                    report.set("status","2");
                }else if ( failAndWarnCheckCount[1]>0 ){
                    report.set("status","4");
                }else {
                    report.set("status", "3");
                }
                // Only the calculation task record, and only when it is not also the check record,
                // is then forced to 2 when nothing succeeded or anything failed. For example, 8
                // successes and 1 failure end as 2 even after a clean check.
                if (calcTaskId.equals(report.getLong("id")) && !calcTaskId.equals(checkTaskId)
                        && (successCalcCount <= 0 || failCalcCount > 0)){
                    // 如果没有计算成功或者计算存在失败，则将状态设置为运算失败
                    report.set("status","2");
                }
            }

            SaveServiceHelper.update(updateReports);
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * Overwrites the status of one task record; when no record has that id, nothing is written.
     */
    public static void updateRecordStatus(Long taskId,String status){
        TXHandle tx = TX.notSupported();
        Throwable primaryError = null;

        try {
            QFilter calcTaskFilter = new QFilter("id", "=",taskId);
            DynamicObject updateReport = BusinessDataServiceHelper.loadSingle("cad_calctaskrecord",
                    "status",new QFilter[]{calcTaskFilter});
            if (CadEmptyUtils.isEmpty(updateReport)) {
                return;
            }
            updateReport.set("status", status);
            SaveServiceHelper.update(updateReport);
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }
    }

    /**
     * 更新报告 插入总次数，最近运行时间
     * @param standCostCalcParam StandCostCalcParam
     * @param successCalcCount 成功物料数
     * @param failCalcCount 失败物料数
     * @param failAndWarnCheckCount 检查错误条数，检查警告条数，检查总耗时
     */
    public static void updateRecord(StandCostCalcParam standCostCalcParam, Long successCalcCount, Long failCalcCount, int[] failAndWarnCheckCount, List<String> hasResultKeycols) {
        // Timing and status are written first through the id-based overload. The per-material
        // grading below applies only when a material scope was chosen, so scope type 0 stops here.
        StdCalculateHelper.updateRecord(standCostCalcParam.getTaskId(), standCostCalcParam.getCheckTaskId(), successCalcCount, failCalcCount, failAndWarnCheckCount);
        if (standCostCalcParam.getScopetype() == 0){
            return;
        }
        TXHandle tx = TX.notSupported();
        Throwable primaryError = null;
        try {
            QFilter calcTaskFilter = new QFilter("id", "in", Arrays.asList(standCostCalcParam.getTaskId(), standCostCalcParam.getCheckTaskId()));
            DynamicObject[] updateReports = BusinessDataServiceHelper.load("cad_calctaskrecord",
                    "id,status,matentryentity.keycol,matentryentity.matstatus", new QFilter[]{calcTaskFilter});
            if (CadEmptyUtils.isEmpty(updateReports)) {
               return;
            }
            // Each material entry is graded by whether its keycol is among the result keycols:
            // present gives matstatus 1, absent gives 2. matStatus collects the distinct grades
            // seen on one report, so it holds one or two values.
            for (DynamicObject report : updateReports) {
               List<String> matStatus = new ArrayList<>(2);
                DynamicObjectCollection matEntryEntity = report.getDynamicObjectCollection("matentryentity");
                // A report without material entries keeps the status set by the first call.
                if (CadEmptyUtils.isEmpty(matEntryEntity)){
                    continue;
                }
                for (DynamicObject row:matEntryEntity) {
                    String keycol = row.getString("keycol");
                    if (hasResultKeycols.contains(keycol)){
                        // 存在计算结果，则为成功
                        row.set("matstatus", "1");
                    }else {
                        // 没有计算结果，则为失败
                        row.set("matstatus", "2");
                    }
                    String matStatu = row.getString("matstatus");
                    if (!matStatus.contains(matStatu)){
                        matStatus.add(matStatu);
                    }
                }
                // 如果只算当前层物料，则需要set状态
                if (standCostCalcParam.isCalcCurLevel() &&
                        standCostCalcParam.getCheckType() == 1 &&
                        standCostCalcParam.getTaskId() == report.getLong("id")){
                    if (matStatus.size() >1){
                        report.set("status","5");
                    }else if ("1".equals(matStatus.get(0)) && failAndWarnCheckCount[1] ==0){
                        report.set("status","3");
                    }else if ("1".equals(matStatus.get(0)) && failAndWarnCheckCount[1] > 0){
                        report.set("status","4");
                    }else if ("2".equals(matStatus.get(0))){
                        report.set("status","2");
                    }
                }
            }

            SaveServiceHelper.save(updateReports);
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * Seeds the material entries of both task records from the scope before the run, so that
     * updateRecord can grade them afterwards. Scope type 0 or an empty scope does nothing.
     */
    public static void updateRecordMatInfoBeforeCalc(Long calcTaskId,Long checkTaskId,int scopType,Set<String> matScopInfos) {

        if (scopType == 0 || CadEmptyUtils.isEmpty(matScopInfos)){
            return;
        }

        TXHandle tx = TX.notSupported();
        Throwable primaryError = null;

        try {
            QFilter calcTaskFilter = new QFilter("id", "in", Arrays.asList(calcTaskId, checkTaskId));
            DynamicObject[] saveReports = BusinessDataServiceHelper.load("cad_calctaskrecord",
                    "id,status,matentryentity.material,matentryentity.auxpty,matentryentity.configuredcode,matentryentity.tracknumber," +
                            "matentryentity.lot,matentryentity.project,matentryentity.matcalcprop,matentryentity.matgroup,matentryentity.keycol", new QFilter[]{calcTaskFilter});
            if (CadEmptyUtils.isEmpty(saveReports)){
                return;
            }
            for (DynamicObject report:saveReports){
                DynamicObjectCollection matentryentity = report.getDynamicObjectCollection("matentryentity");
                // Only reports whose entry list is still empty are filled, so calling this again
                // for the same tasks adds no duplicate rows.
                if (!CadEmptyUtils.isEmpty(matentryentity)){
                    continue;
                }
                // Each scope string holds eight '@'-separated fields: material, auxiliary
                // property, configured code, track number, lot, project, calc property and keycol.
                // For example, "101@0@0@0@null@0@1@K1" stores lot " ", because the text null
                // becomes a single space. Fewer than eight fields throws
                // ArrayIndexOutOfBoundsException, and a non-numeric id field throws
                // NumberFormatException.
                for (String matScopInfo : matScopInfos) {
                    String[] matscopinfo = matScopInfo.split("@");
                    DynamicObject dynamicObject = matentryentity.addNew();
                    dynamicObject.set("material",Long.parseLong(matscopinfo[0]));
                    dynamicObject.set("auxpty",Long.parseLong(matscopinfo[1]));
                    dynamicObject.set("configuredcode",Long.parseLong(matscopinfo[2]));
                    dynamicObject.set("tracknumber",Long.parseLong(matscopinfo[3]));
                    dynamicObject.set("lot","null".equals(matscopinfo[4])?" ":matscopinfo[4]);
                    dynamicObject.set("project",Long.parseLong(matscopinfo[5]));
                    dynamicObject.set("matcalcprop",matscopinfo[6]);
                    dynamicObject.set("keycol",matscopinfo[7]);
                }

            }

            SaveServiceHelper.save(saveReports);
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }
    }

    /**
     * 更新报告
     * @param updateBill 更新单
     * @param calcTaskId 计算任务id
     * @param checkTaskId 检查任务id
     * @param successCalcCount 成功物料数
     * @param failCalcCount 失败物料数
     * @param failAndWarnCheckCount 检查错误条数，检查警告条数，检查总耗时
     */
    public static void updateRecord(DynamicObject updateBill,Long calcTaskId, Long checkTaskId, Long successCalcCount, Long failCalcCount, int[] failAndWarnCheckCount) {
        // 更新检查报告的耗时和状态
        StdCalculateHelper.updateRecord(checkTaskId, 0L, successCalcCount, failCalcCount, failAndWarnCheckCount);

        // 插入其他信息
        TXHandle tx = TX.notSupported();
        // Records an update-bill run. The call above passes checkTaskId in the calculation-task
        // slot and 0 as the check task, so only the check record is stamped there, and it gets
        // elapsed wall-clock seconds, the count JSON and the failure override. Here both records
        // then receive the bill number, source cost type, attached target cost types and the
        // bill's flags.
        Throwable primaryError = null;

        try {
            QFilter calcTaskFilter = new QFilter("id", "in", Arrays.asList(calcTaskId, checkTaskId));
            DynamicObject[] updateReports = BusinessDataServiceHelper.load("cad_calctaskrecord",
                    "id,checktaskid,updatebillno," +
                            "srccosttype,targetcosttype,attachtargetcosttype,isspecifymaterial,isupdatecurlevel,isquickupdate", new QFilter[]{calcTaskFilter});
            if (CadEmptyUtils.isEmpty(updateReports)) {
                return;
            }

            for (DynamicObject report : updateReports) {
                report.set("updatebillno", updateBill.getString("billno"));
                report.set("srccosttype", updateBill.get("srccosttype"));

                // Attached target cost types are copied by the masterid of each selected cost
                // type. Rows are added only when the bill has a selection, so an empty selection
                // leaves the report field as it was.
                DynamicObjectCollection attachtargetcosttypes = updateBill.getDynamicObjectCollection("attachtargetcosttype");
                if (attachtargetcosttypes != null && !attachtargetcosttypes.isEmpty()){
                    Object[] costtypeIds = new Object[attachtargetcosttypes.size()];
                    for (int   index = 0; index < attachtargetcosttypes.size(); index++){
                        DynamicObject costtype = attachtargetcosttypes.get(index).getDynamicObject("fbasedataid");
                        costtypeIds[index] = costtype.getLong("masterid");
                    }
                    setMulControlVal(report,"attachtargetcosttype",costtypeIds);
                }

                report.set("isspecifymaterial", updateBill.get("isspecifymaterial"));
                // The bill's iscalccurlevel value is stored in the report's isupdatecurlevel
                // field.
                report.set("isupdatecurlevel", updateBill.get("iscalccurlevel"));
                report.set("isquickupdate", updateBill.get("isquickupdate"));
                report.set("checktaskid", checkTaskId);
            }

            SaveServiceHelper.save(updateReports);
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * Adds the failed materials of an update-bill run to the material entries of both task
     * records, with every added row marked matstatus 2. When there are no failed keycol ids,
     * nothing happens. When the update as a whole did not succeed, the rows come from the bill's
     * own entry lines; otherwise they come from the cad_keycol rows of the failed ids.
     */
    public static void updateRecordInfo(DynamicObject updateBill, Set<Long> failKeycolIds,Long calcTaskId, Long checkTaskId,Boolean isAllFail,Boolean isUpdateSuccess) {
        if (CadEmptyUtils.isEmpty(failKeycolIds)){
            return;
        }

        // 插入其他信息
        TXHandle tx = TX.notSupported();
        Throwable primaryError = null;

        try {
            QFilter calcTaskFilter = new QFilter("id", "in", Arrays.asList(calcTaskId, checkTaskId));
            DynamicObject[] updateReports = BusinessDataServiceHelper.load("cad_calctaskrecord",
                    "id,checktaskid,updatebillno," +
                            "srccosttype,targetcosttype,attachtargetcosttype,isspecifymaterial,isupdatecurlevel,isquickupdate,status," +
                            "matentryentity.material,matentryentity.auxpty,matentryentity.configuredcode,matentryentity.tracknumber," +
                            "matentryentity.lot,matentryentity.project,matentryentity.matcalcprop,matentryentity.matgroup,matentryentity.keycol,matentryentity.matstatus",
                            new QFilter[]{calcTaskFilter});
            if (CadEmptyUtils.isEmpty(updateReports)) {
                return;
            }

            if (!isUpdateSuccess){
                for (DynamicObject report : updateReports) {
                    DynamicObjectCollection matentryentity = report.getDynamicObjectCollection("matentryentity");
                    // As in the seeding method, only reports with no entry rows yet are filled.
                    if (!CadEmptyUtils.isEmpty(matentryentity)){
                        continue;
                    }
                    DynamicObjectCollection entryEntity = updateBill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject object:entryEntity){
                        DynamicObject dynamicObject = matentryentity.addNew();
                        dynamicObject.set("material",object.getLong("material.id"));
                        dynamicObject.set("auxpty",object.getLong("auxprop.id"));
                        dynamicObject.set("configuredcode",object.getLong("configuredcode.id"));
                        dynamicObject.set("tracknumber",object.getLong("tracknumber.id"));
                        dynamicObject.set("lot",object.getString("lot"));
                        dynamicObject.set("project",object.getLong("project.id"));
                        dynamicObject.set("matstatus","2");
                    }

                }
            }else {
               // 查询keycol信息
                QFilter qFilter = new QFilter("id", "in", failKeycolIds);
                // The keycol rows carry the dimension ids of each failed material. They are
                // queried once and replayed for each report.
                DataSet dataSet = QueryServiceHelper.queryDataSet("updateReportForFailKeycolId", "cad_keycol", "id,keycol,material,matvers,auxproperty,project,tracknumber,configuredcode,lot", new QFilter[]{qFilter}, null);

                try {
                    for (DynamicObject report:updateReports){
                        DynamicObjectCollection matentryentity = report.getDynamicObjectCollection("matentryentity");
                        if (!CadEmptyUtils.isEmpty(matentryentity)){
                            continue;
                        }
                        // Each report reads its own copy of the data set, so the shared one can be
                        // read again for the next report. Each copy is closed after use, and the
                        // source is closed in the outer finally.
                        DataSet clone = dataSet.copy();
                        try {
                            while (clone.hasNext()){
                                Row row = clone.next();
                                DynamicObject dynamicObject = matentryentity.addNew();
                                dynamicObject.set("material",row.getLong("material"));
                                dynamicObject.set("auxpty",row.getLong("auxproperty"));
                                dynamicObject.set("configuredcode",row.getLong("configuredcode"));
                                dynamicObject.set("tracknumber",row.getLong("tracknumber"));
                                dynamicObject.set("lot",row.getString("lot"));
                                dynamicObject.set("project",row.getLong("project"));
                                dynamicObject.set("keycol",row.getString("keycol"));
                                dynamicObject.set("matstatus","2");
                            }
                        } finally {
                            clone.close();
                        }

                        // When isAllFail is true, the calculation task keeps its earlier status
                        // here, and a check task record is never changed by this branch.
                        if (calcTaskId == report.getLong("id") && isAllFail == false){
                            // 失败物料数不为0但是成功物料数也不为0，则设置为部分失败
                            report.set("status","5");
                        }
                    }
                } finally {
                    dataSet.close();
                }
                SaveServiceHelper.save(updateReports);
            }

            SaveServiceHelper.save(updateReports);
        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (tx != null) {
                if (primaryError != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }

        }

    }

    /**
     * Appends rows to a multi-select basedata field of a task record. The row type and the
     * basedata type of its fbasedataid column come from the cad_calctaskrecord metadata. The ids
     * are loaded as full basedata objects, and one row is added per loaded object, so the row
     * count follows the loaded objects rather than the ids. Existing rows are kept, so repeated
     * calls add to them.
     */
    private static void setMulControlVal(DynamicObject calcReport,String key,Object[] ids){
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("cad_calctaskrecord");
        // 多选基础资料字段
        MulBasedataProp mulBasedataProp = (MulBasedataProp) mainType.findProperty(key);
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp basedataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(calcReport);
        // 按id加载基础资料，逐行写入多选基础资料字段
        DynamicObject[] costcentersParam = BusinessDataServiceHelper.load(ids, basedataProp.getDynamicComplexPropertyType());

        for (DynamicObject cc : costcentersParam) {
            DynamicObject newRow = new DynamicObject(subEntityType);
            rows.add(newRow);
            basedataProp.setValue(newRow, cc);
        }
    }


    /**
     * Shows the check outcome on the execution log entry of one task and timestamp. Errors give
     * status 2 with the error count; otherwise warnings give status 5 with the warning count;
     * otherwise the status is 3 and no text is set. The errlog text is a caption for viewing the
     * check report. When no entry matches, nothing is written.
     */
    public static void updateCheckLog(Long calcTaskId, Long checkLogTimeStamp, int[] failAndWarnCheckCount) {
        QFilter calcTaskFilter = new QFilter("task", "=", calcTaskId);
        calcTaskFilter.and("timestamp", "=", checkLogTimeStamp);
        DynamicObject updateReports = BusinessDataServiceHelper.loadSingleFromCache("cad_taskexecutelog",
                "status,errlog,content", new QFilter[]{calcTaskFilter});
        if (updateReports == null) {
            return;
        }
        if (failAndWarnCheckCount[0] > 0) {
            updateReports.set("status", "2");
            updateReports.set("errlog", ResManager.loadKDString("联查合法性检查报告", "StdCalculateHelper_15", "macc-cad-algox", new Object[0]));
            updateReports.set("content", String.format(ResManager.loadKDString("合法性检查存在%s项错误。", "StdCalculateHelper_18", "macc-cad-algox", new Object[0]), new Object[]{failAndWarnCheckCount[0]}));
        } else if (failAndWarnCheckCount[1] > 0) {
            updateReports.set("status", "5");
            updateReports.set("errlog", ResManager.loadKDString("联查合法性检查报告", "StdCalculateHelper_15", "macc-cad-algox", new Object[0]));
            updateReports.set("content", String.format(ResManager.loadKDString("合法性检查存在%s项警告", "StdCalculateHelper_17", "macc-cad-algox", new Object[0]), new Object[]{failAndWarnCheckCount[1]}));
        } else {
            updateReports.set("status", "3");
        }
        SaveServiceHelper.update(updateReports);
    }

    /**
     * 获取失败和警告的合法性检查数
     * @param checkTaskId
     * @return
     */
    public static int[] getFailAndWarnCheckCount(Long checkTaskId) {
        // Tallies the check result rows of one check task: checkresult 1 counts as a warning, 2 as
        // an error, and any other value as neither, while cnsmtime is summed over all rows. The
        // result is {errors, warnings, milliseconds}; for example, rows 1/200, 2/300 and 0/100
        // give {1, 1, 600}. With no rows, all three values stay 0.
        int[] failAndWarnCheckCountAndTime = new int[]{0, 0, 0};
        QFilter calcTaskFilter = new QFilter("calctaskrecord.id", "=", checkTaskId);
        DynamicObject[] checkResults = BusinessDataServiceHelper.load("cad_calccheckresult",
                "id,checkresult,cnsmtime", new QFilter[]{calcTaskFilter});
        if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(checkResults)) {
            return failAndWarnCheckCountAndTime;
        }

        int failCount = 0;
        int warnCount = 0;
        int time = 0;

        for (DynamicObject re : checkResults) {
            String cs = re.getString("checkresult");
            if ("1".equals(cs)) {
                ++warnCount;
            } else if ("2".equals(cs)) {
                ++failCount;
            }
            time += re.getInt("cnsmtime");
        }
        failAndWarnCheckCountAndTime[0] = failCount;
        failAndWarnCheckCountAndTime[1] = warnCount;
        failAndWarnCheckCountAndTime[2] = time;
        return failAndWarnCheckCountAndTime;
    }

    /**获取成功算出数
     * @param calcTaskId
     * @param costType
     * @return
     */
    public static Long getCalcMatCount(Long calcTaskId, Long costType){
        // Reads the successful expansion count stored for a calculation task. Only the first
        // loaded record is used, and no record yields 0.
        QFilter calcTaskFilter = new QFilter("calctask", "=", calcTaskId);
        DynamicObject[] calcCountObj = BusinessDataServiceHelper.load("cad_calcmatexpandrecord",
                "successmatexpandcount", new QFilter[]{calcTaskFilter});
        if (!CadEmptyUtils.isEmpty(calcCountObj)){
            DynamicObject data = calcCountObj[0];
            if (data == null) {
                return 0L;
            }else{
                return data.getLong("successmatexpandcount");
            }
        }else {
            return 0L;
        }
    }



    /**
     * Returns the rule ids of one section of a price-rule plan, sorted by that section's level in
     * ascending order, so index 0 is the rule the ...ObjIds methods try first. The price entity
     * name selects the section. Rows with an empty rule (0) are skipped, and an empty entity name
     * returns an empty list. For example, levels 2:R7, 1:R3 and 3:0 yield [R3, R7].
     */
    public static List<Long> getCalcRulePlanIds(String entity, Long schemeId) {
        List<Long> calcRulePlanIds = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(entity)) {
            return calcRulePlanIds;
        }
        String selectFileds = "";
        String orderByFileds = "";
        switch (entity) {
            case "cad_purprices":
                selectFileds = "purpricesentry.purlevel level,purpricesentry.purrule rule";
                orderByFileds = "purpricesentry.purlevel";
                break;
            case "cad_outsourceprice":
                selectFileds = "outpriceentry.outprilevel level,outpriceentry.outprirule rule";
                orderByFileds = "outpriceentry.outprilevel";
                break;
            case "cad_resourcerate":
                selectFileds = "selfresourceentry.sereslevel level,selfresourceentry.seresrule rule";
                orderByFileds = "selfresourceentry.sereslevel";
                break;
            case "cad_resourceout":
                selectFileds = "outresourceentry.outreslevel level,outresourceentry.outresrule rule";
                orderByFileds = "outresourceentry.outreslevel";
                break;
            default:
                break;
        }
        QFilter filter = new QFilter("id", "=", schemeId);
        DynamicObjectCollection schemes = QueryServiceHelper.query("cad_calcruleplan", selectFileds, new QFilter[]{filter}, orderByFileds + " asc");
        for (DynamicObject scheme : schemes) {
            long rule = scheme.getLong("rule");
            if (CadEmptyUtils.isEmpty(rule)) {
                continue;
            }
            calcRulePlanIds.add(rule);
        }
        return calcRulePlanIds;
    }


    /**
     * Returns outsourcing price rows with aliases, so callers read elementId, subelementId,
     * extelementId, extsubelementId and amount by those names. Because entry fields are selected,
     * one bill can come back as several rows.
     */
    public static DynamicObjectCollection getOutPriceObjs(QFilter[] qFilters) {
        return QueryServiceHelper.query("cad_outsourceprice",
                "id,costtype,keycol,pricerule,element.id elementId,subelement.id subelementId,material.id,auxpty.id," +
                        "matversion.id,price,bat,entryentity.extelement extelementId,entryentity.extsubelement extsubelementId,entryentity.amount amount",
                qFilters);
    }

    /**
     * Purchase price rows use the same elementId, subelementId and price aliases as
     * getMatCostInfoObjs, so callers can handle both sources alike.
     */
    public static DynamicObjectCollection getPurPriceObjs(QFilter[] qFilters) {
        return QueryServiceHelper.query("cad_purprices", "id,costtype,keycol,pricerule,material.id,auxpty.id," +
                "matversion.id,entryentity.element.id elementId,entryentity.subelement.id subelementId,entryentity.price price", qFilters);
    }

    /**
     * 获取物料成本信息对象集合
     * @param qFilters
     * @return
     */
    public static DynamicObjectCollection getMatCostInfoObjs(QFilter[] qFilters) {
        // Selects the constant 0 as pricerule and reads standardcost as price, so material cost
        // rows have the same columns as purchase price rows.
        return QueryServiceHelper.query("cad_matcostinfo", "id,costtype,keycol,0L pricerule,material.id," +
                "auxpty.id,matversion.id,entryentity.element.id elementId,entryentity.subelement.id subelementId,entryentity.standardcost price", qFilters);
    }

    public static DynamicObjectCollection getMatCostInfoObjsOnlyKeycol(QFilter[] qFilters) {
        return QueryServiceHelper.query("cad_matcostinfo", "keycol", qFilters);
    }



    /**
     * Picks outsourcing price bill ids for a cost type by walking the rule plan in priority order.
     * Each rule queries audited bills (billstatus C) in effect on calcDate, meaning effectdate <=
     * date < expdate. A keycol keeps the first bill found, so later rules only fill keycols still
     * missing; for example, if rule A prices K1 and rule B prices K1 and K2, K1 takes A's bill and
     * K2 takes B's.
     */
    public static List<Long> getOutPriceObjIds(Long costTypeId, Long hsCostTypeId, Set<String> customSuppliedMaterials, Long priceRuleScheme, Date calcDate) {
        List<Long> outPriceIds = new ArrayList<>(10);

        List<QFilter> qFilterList = new ArrayList<>(10);
        QFilter costTypeFilter = new QFilter("costtype.id", "=", costTypeId);
        qFilterList.add(costTypeFilter);
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        List<Long> calcRulePlanIds = getCalcRulePlanIds("cad_outsourceprice", priceRuleScheme);
        // 匹配了的物料keycol，使用取价规则优先级去匹配
        Set<String> existPriceKeycols = new HashSet<>(16);
        // Holds the pricerule filter of the most recent ordinary rule, so it can be removed from
        // the shared filter list before the next query.
        QFilter calcRuleFilter = null;
        for (Long calcRulePlanId : calcRulePlanIds) {
            // 定义标准成本特殊处理
            if (PriceRuleConstants.OUTPRI_STDCOST_ID.equals(calcRulePlanId)) {
                List<QFilter> stdQFilterList = new ArrayList<>(qFilterList);
                stdQFilterList.remove(costTypeFilter);
                if (stdQFilterList.contains(calcRuleFilter)){
                    stdQFilterList.remove(calcRuleFilter);
                }
                stdQFilterList.add(new QFilter("costtype.id", "=", hsCostTypeId));
                DynamicObjectCollection outPriceObjs = getOutPriceObjs(stdQFilterList.toArray(new QFilter[0]));
                for (DynamicObject priceObj : outPriceObjs) {
                    String keycol = priceObj.getString("keycol");
                    if (existPriceKeycols.contains(keycol)){
                        continue;
                    }
                    existPriceKeycols.add(keycol);
                    outPriceIds.add(priceObj.getLong("id"));
                }
            }else {
                // The previous rule's filter is replaced rather than added to, so each query
                // carries exactly one pricerule condition.
                if (qFilterList.contains(calcRuleFilter)){
                    qFilterList.remove(calcRuleFilter);
                }
                calcRuleFilter = new QFilter("pricerule", "=", calcRulePlanId);
                qFilterList.add(calcRuleFilter);
                DynamicObjectCollection outPriceObjs = getOutPriceObjs(qFilterList.toArray(new QFilter[0]));
                for (DynamicObject priceObj : outPriceObjs) {
                    String keycol = priceObj.getString("keycol");
                    if (existPriceKeycols.contains(keycol)){
                        continue;
                    }
                    existPriceKeycols.add(keycol);
                    outPriceIds.add(priceObj.getLong("id"));
                }
            }

        }
        logger.info("委外 existPriceKeycols:{}",existPriceKeycols);
        logger.info("委外 outPriceIds:{}",outPriceIds);
        return outPriceIds;
    }

    /**
     * Runs the same priority walk for purchase prices, except that the standard-cost rule adds no
     * bill ids. Instead it fills purMatCostInfoMap, an output parameter, with
     * keycol-to-material-cost-info ids for keycols not yet priced. Later rules then skip those
     * keycols, while keycols priced by earlier rules keep their purchase price bill.
     */
    public static List<Long> getPurPriceObjIds(Long costTypeId, Long hsCostTypeId, Set<String> customSuppliedMaterials, Long priceRuleScheme, Date calcDate, Map<String, Long> purMatCostInfoMap) {
        List<Long> purPriceIds = new ArrayList<>(10);

        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype.id", "=", costTypeId));
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        List<Long> calcRulePlanIds = getCalcRulePlanIds("cad_purprices", priceRuleScheme);
        // 匹配了的物料keycol，使用取价规则优先级去匹配
        Set<String> existPriceKeycols = new HashSet<>(16);
        QFilter calcRuleFilter = null;
        Map<String, Long> purMatCostInfo = new HashMap<>(16);
        for (Long calcRulePlanId : calcRulePlanIds) {
            if (PriceRuleConstants.PUR_STDCOST_ID.equals(calcRulePlanId)) {
                purMatCostInfo = getPurMatCostInfo(hsCostTypeId, calcDate, existPriceKeycols);
                purMatCostInfoMap.putAll(purMatCostInfo);
            }else {
                if (qFilterList.contains(calcRuleFilter)){
                    qFilterList.remove(calcRuleFilter);
                }
                calcRuleFilter = new QFilter("pricerule", "=", calcRulePlanId);
                qFilterList.add(calcRuleFilter);
                DynamicObjectCollection purPriceObjs = getPurPriceObjs(qFilterList.toArray(new QFilter[0]));
                // Keycols already served by material cost info are skipped; until the
                // standard-cost rule has run, this set is empty.
                Set<String> tmpKeySet = purMatCostInfo.keySet();
                for (DynamicObject priceObj : purPriceObjs) {
                    String keycol = priceObj.getString("keycol");
                    if (tmpKeySet.contains(keycol)){
                        continue;
                    }
                    if (existPriceKeycols.contains(keycol)){
                        continue;
                    }
                    existPriceKeycols.add(keycol);
                    purPriceIds.add(priceObj.getLong("id"));
                }
            }
        }
        logger.info("外购 existPriceKeycols:{}",existPriceKeycols);
        logger.info("外购 purPriceIds:{}",purPriceIds);
        return purPriceIds;
    }

    /**
     * Picks internal resource rate ids for the given resources in rule priority order. A rate is
     * unique per work center and resource, keyed as "1@workCenter@resource" with a missing work
     * center as 0 (for example "1@0@55"), and the first rate found for a key wins. Empty resource
     * ids return an empty list without querying.
     */
    public static List<Long> getInResourcObjIds(Long costTypeId, Long priceRuleScheme, Date calcDate, Set<Long> resourceIds, Map<Long, Long> mnHsCostMapByMn) {
        List<Long> inResourcpurPriceIds = new ArrayList<>(10);

        if (CadEmptyUtils.isEmpty(resourceIds)){
            return inResourcpurPriceIds;
        }

        Set<String> existKey = new HashSet<>(16);
        List<QFilter> qFilterList = new ArrayList<>(10);
        QFilter costTypeFilter = new QFilter("costtype.id", "=", costTypeId);
        qFilterList.add(costTypeFilter);
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        qFilterList.add(new QFilter("resource", "in", resourceIds));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        List<Long> calcRulePlanIds = getCalcRulePlanIds("cad_resourcerate", priceRuleScheme);
        QFilter calcRuleFilter = null;
        for (Long calcRulePlanId : calcRulePlanIds) {
            // The standard-cost rule switches the cost type to the one mapped from costTypeId in
            // mnHsCostMapByMn. Without that map, its rule id is queried as an ordinary pricerule.
            if (PriceRuleConstants.SELFRES_STDCOST_ID.equals(calcRulePlanId) && mnHsCostMapByMn != null) {
                List<QFilter> stdQFilterList = new ArrayList<>(qFilterList);
                stdQFilterList.remove(costTypeFilter);
                if (stdQFilterList.contains(calcRuleFilter)){
                    stdQFilterList.remove(calcRuleFilter);
                }
                stdQFilterList.add(new QFilter("costtype.id", "=", mnHsCostMapByMn.get(costTypeId)));
                DynamicObjectCollection resourceObjs = getInResourceObjs(stdQFilterList.toArray(new QFilter[0]));
                for (DynamicObject resourcePriceObj : resourceObjs) {
                    Long workCenterId = resourcePriceObj.get("workcenter.id") == null ? 0L : resourcePriceObj.getLong("workcenter.id");
                    Long resourceId = resourcePriceObj.getLong("resource.id");
                    String key = "1"+"@"+workCenterId+"@"+resourceId;
                    if (existKey.contains(key)){
                        continue;
                    }
                    existKey.add(key);
                    inResourcpurPriceIds.add(resourcePriceObj.getLong("id"));
                }
            }else {
                if (qFilterList.contains(calcRuleFilter)){
                    qFilterList.remove(calcRuleFilter);
                }
                calcRuleFilter = new QFilter("pricerule", "=", calcRulePlanId);
                qFilterList.add(calcRuleFilter);
                DynamicObjectCollection resourceObjs = getInResourceObjs(qFilterList.toArray(new QFilter[0]));
                for (DynamicObject resourcePriceObj : resourceObjs) {
                    Long workCenterId = resourcePriceObj.get("workcenter.id") == null ? 0L : resourcePriceObj.getLong("workcenter.id");
                    Long resourceId = resourcePriceObj.getLong("resource.id");
                    String key = "1"+"@"+workCenterId+"@"+resourceId;
                    if (existKey.contains(key)){
                        continue;
                    }
                    existKey.add(key);
                    inResourcpurPriceIds.add(resourcePriceObj.getLong("id"));
                }
            }

        }
        return inResourcpurPriceIds;
    }

    /**
     * Runs the same walk for external resource rates, limited to the given routes. The uniqueness
     * key joins manufacturing org, route, process sequence, operation number and resource after
     * "2@" (for example "2@10@20@1@0010@55"), with a missing org or route written as 0.
     */
    public static List<Long> getOutResourcObjIds(Long costTypeId, Long priceRuleScheme, Date calcDate, Set<Object> routeIds, Map<Long, Long> mnHsCostMapByMn) {
        List<Long> outResourcpurPriceIds = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(routeIds)){
            return outResourcpurPriceIds;
        }
        Set<String> existKey = new HashSet<>(16);
        List<QFilter> qFilterList = new ArrayList<>(10);
        QFilter costTypeFilter = new QFilter("costtype.id", "=", costTypeId);
        qFilterList.add(costTypeFilter);
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        qFilterList.add(new QFilter("route", "in", routeIds));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);

        List<Long> calcRulePlanIds = getCalcRulePlanIds("cad_resourceout", priceRuleScheme);
        QFilter calcRuleFilter = null;
        for (Long calcRulePlanId : calcRulePlanIds) {
            if (PriceRuleConstants.OUTRES_STDCOST_ID.equals(calcRulePlanId) && mnHsCostMapByMn != null) {
                List<QFilter> stdQFilterList = new ArrayList<>(qFilterList);
                stdQFilterList.remove(costTypeFilter);
                if (stdQFilterList.contains(calcRuleFilter)){
                    stdQFilterList.remove(calcRuleFilter);
                }
                stdQFilterList.add(new QFilter("costtype.id", "=", mnHsCostMapByMn.get(costTypeId)));
                DynamicObjectCollection resourceObjs = getOutResourceObjs(stdQFilterList.toArray(new QFilter[0]));
                for (DynamicObject resourcePriceObj : resourceObjs) {
                    Long manuorg = resourcePriceObj.get("manuorg.id") == null ? 0L : resourcePriceObj.getLong("manuorg.id");
                    Long route = resourcePriceObj.get("route.id") == null ? 0L : resourcePriceObj.getLong("route.id");
                    Long resourceId = resourcePriceObj.getLong("resource.id");
                    String key = "2"+"@"+manuorg+"@"+route+"@"+resourcePriceObj.getString("processseq")
                            +"@"+resourcePriceObj.getString("operationno")+"@"+resourceId;
                    if (existKey.contains(key)){
                        continue;
                    }
                    existKey.add(key);
                    outResourcpurPriceIds.add(resourcePriceObj.getLong("id"));
                }
            }else {
                if (qFilterList.contains(calcRuleFilter)){
                    qFilterList.remove(calcRuleFilter);
                }
                calcRuleFilter = new QFilter("pricerule", "=", calcRulePlanId);
                qFilterList.add(calcRuleFilter);
                DynamicObjectCollection resourceObjs = getOutResourceObjs(qFilterList.toArray(new QFilter[0]));
                for (DynamicObject resourcePriceObj : resourceObjs) {
                    Long manuorg = resourcePriceObj.get("manuorg.id") == null ? 0L : resourcePriceObj.getLong("manuorg.id");
                    Long route = resourcePriceObj.get("route.id") == null ? 0L : resourcePriceObj.getLong("route.id");
                    Long resourceId = resourcePriceObj.getLong("resource.id");
                    String key = "2"+"@"+manuorg+"@"+route+"@"+resourcePriceObj.getString("processseq")
                            +"@"+resourcePriceObj.getString("operationno")+"@"+resourceId;
                    if (existKey.contains(key)){
                        continue;
                    }
                    existKey.add(key);
                    outResourcpurPriceIds.add(resourcePriceObj.getLong("id"));
                }
            }


        }
        return outResourcpurPriceIds;
    }



    /**
     * 获取内部资源价格表对象集合
     * @param qFilters
     * @return
     */
    public static DynamicObjectCollection getInResourceObjs(QFilter[] qFilters){
        return QueryServiceHelper.query("cad_resourcerate",
                "id,costtype,pricerule,workcenter.id,element.id,subelement.id,subelement.type,resource.id ,calcbasis,amount,qty,resourceunit.id",
                qFilters);
    }

    /**
     * 获取外部资源价格表对象集合
     * @param qFilters
     * @return
     */
    public static DynamicObjectCollection getOutResourceObjs(QFilter[] qFilters){
        return QueryServiceHelper.query("cad_resourceout",
                "id,costtype,pricerule,material.id,auxpty.id,manuorg.id,route.id,processseq,operationno,element.id,subelement.id,subelement.type," +
                        "resource.id ,calcbasis,amount,qty,resourceunit.id",
                qFilters);
    }

    /**
     * 获取 keycol->cad_outsourceprice  list
     * @param standCostCalcParam StandCostCalcParam
     * @return  keycol,list<DynamicObject>
     */
    public static Map<String, List<DynamicObject>> getMatKeycolOutPriceMap(StandCostCalcParam standCostCalcParam) {
        // Groups the outsourcing price rows of the ids stored on the parameter by keycol. A bill
        // can return several rows, so each keycol maps to a list.
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getOutPriceObjIds());
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        DynamicObjectCollection outPriceObjs = getOutPriceObjs(filter.toArray());

        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, (p) -> {
                return new ArrayList<>();
            }).add(priceObj);
        }
        return purPriceMap;
    }

    /**
     * 获取 keycol->cad_purprices  list
     * @param standCostCalcParam StandCostCalcParam
     * @return  keycol,list<DynamicObject>
     */
    public static Map<String, List<DynamicObject>> getMatKeycolPurPriceMap(StandCostCalcParam standCostCalcParam) {
        // Groups purchase price rows of the ids stored on the parameter by keycol, in the same way
        // as the outsourcing map.
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getPruPriceObjIds());
        Map<String, List<DynamicObject>> purPriceMap = new HashMap<>(16);
        DynamicObjectCollection outPriceObjs = getPurPriceObjs(filter.toArray());

        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceMap.computeIfAbsent(keycol, (p) -> {
                return new ArrayList<>();
            }).add(priceObj);
        }
        return purPriceMap;
    }

    /**
     * Maps each keycol to the id of an audited material cost info row of the accounting cost type
     * in effect on calcDate. Keycols in existPriceKeycols are skipped, and only the first id is
     * kept for a repeated keycol. An empty cost type id returns an empty map without querying.
     */
    public static Map<String, Long> getPurMatCostInfo(Long hsCostTypeId, Date calcDate, Set<String> existPriceKeycols) {
        Map<String, Long> purMatCostInfoMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(hsCostTypeId)) {
            return purMatCostInfoMap;
        }
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype.id", "=", hsCostTypeId));
        qFilterList.add(new QFilter("status", "=", "C"));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        DynamicObjectCollection matCostInfos = QueryServiceHelper.query(ENTITY_BD_MATCOSTINFO, "id,keycol", qFilterList.toArray(new QFilter[0]));
        if (CadEmptyUtils.isEmpty(matCostInfos)) {
            return purMatCostInfoMap;
        }
        for (DynamicObject matCostInfo : matCostInfos) {
            String keycol = matCostInfo.getString("keycol");
            if (existPriceKeycols.contains(keycol)){
                continue;
            }
            if (purMatCostInfoMap.containsKey(keycol)) {
                continue;
            }
            purMatCostInfoMap.put(keycol, matCostInfo.getLong("id"));
        }
        return purMatCostInfoMap;
    }

    /**
     * 查询物料成本数据
     * @param hsCostTypeId
     * @param keycols
     * @param calcDate
     * @return
     */
    public static List<Long> getMatCostIds(Long hsCostTypeId, List<String> keycols,Date calcDate){
        // Returns the ids of audited material cost info rows of one cost type whose keycol is in
        // the list and which are in effect on calcDate.
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype.id", "=", hsCostTypeId));
        qFilterList.add(new QFilter("keycol", "in", keycols));
        qFilterList.add(new QFilter("status", "=", "C"));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        DynamicObjectCollection matCostInfos = QueryServiceHelper.query(ENTITY_BD_MATCOSTINFO, "id", qFilterList.toArray(new QFilter[0]));
        return DynamicObjectHelper.getIdList(matCostInfos, "id");
    }

    /**
     * Returns the ids of audited outsourcing prices across several cost types for the given
     * keycols, in effect on calcDate; no rule priority applies here, unlike getOutPriceObjIds.
     */
    public static List<Long> getOutPriceIds(List<Long> costTypeIds, List<String> keycols, Date calcDate){
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype.id", "in", costTypeIds));
        qFilterList.add(new QFilter("keycol", "in", keycols));
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        DynamicObjectCollection objs = QueryServiceHelper.query("cad_outsourceprice", "id", qFilterList.toArray(new QFilter[0]));
        return DynamicObjectHelper.getIdList(objs, "id");
    }

    /**
     * Purchase-price counterpart of getOutPriceIds, using the same cost-type, keycol, status and
     * date filters.
     */
    public static List<Long> getPurPriceIds(List<Long> costTypeIds, List<String> keycols, Date calcDate){
        List<QFilter> qFilterList = new ArrayList<>(10);
        qFilterList.add(new QFilter("costtype.id", "in", costTypeIds));
        qFilterList.add(new QFilter("keycol", "in", keycols));
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        QFilter dateFilter = new QFilter("effectdate", "<=", calcDate);
        dateFilter.and(new QFilter("expdate", ">", calcDate));
        qFilterList.add(dateFilter);
        DynamicObjectCollection objs = QueryServiceHelper.query("cad_purprices", "id", qFilterList.toArray(new QFilter[0]));
        return DynamicObjectHelper.getIdList(objs, "id");
    }

    /**
     * Looks up one background parameter by key and returns its raw value, or null when no row has
     * that key.
     */
    public static Object getParamValue(String fieldKey){
        QFilter filter = new QFilter("key", "=", fieldKey);
        DynamicObject param = QueryServiceHelper.queryOne("cad_bgparam", "value",  new QFilter[]{filter});
        if (param == null) {
            return null;
        } else {
            return param.get("value");
        }
    }

    public static DynamicObjectCollection getOutPriceObjsOnlyKeycol(QFilter[] qFilters) {
        return QueryServiceHelper.query("cad_outsourceprice", "keycol", qFilters);
    }
    public static DynamicObjectCollection getPurPriceObjsOnlyKeycol(QFilter[] qFilters) {
        return QueryServiceHelper.query("cad_purprices", "keycol", qFilters);
    }

    /**
     * 获取BOM规则设置对象
     * @param id BOM规则设置ID
     * @return DynamicObject
     */
    public static DynamicObject getBomRuleSettingObj(Long id){
        QFilter filter = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingleFromCache("cad_bomrulesetting",
                "id,srcbom,consideryieldrate,considersubmaterialloss,considervalidperiod," +
                        "isjumplevel,ispurprices,bomprioritisation,byproductpricerule,lossrateformula,filter,filter_tag," +
                        "entryentity.srcfield,entryentity.sequence", new QFilter[]{ filter});
    }

    /**
     * 获取工艺路线规则设置对象
     * @param id 工艺路线规则设置ID
     * @return DynamicObject
     */
    public static DynamicObject getRouteRuleSettingObj(Long id){
        QFilter filter = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingleFromCache("cad_routerulesetting",
                "id,srcroute,considerpreparetime," +
                        "routeprioritisation,productroute,mainroute,commonroute," +
                        "filter,filter_tag,entryentity.srcfield,entryentity.sequence", new QFilter[]{ filter});
    }

    /**
     * Finds the orgs that a simulated cost type draws from. The cost type's entry with
     * costtypeattr 0 names an accounting cost type, and each of its cost-type/org relations with
     * bizstatus 1 and in effect on calcDate adds orgs. When the accounting org runs multiple
     * factories, the relation adds its storage org unit; otherwise it adds the orgs related to
     * that accounting org, itself included. When no entry matches, an empty set is returned.
     */
    public static Set<Long> getProductOrgsByImitateCostType(Long costTypeId, Date calcDate){
        Set<Long> fromOrgs = new HashSet<>(10);
        QFilter qFilter = new QFilter("id", "in", costTypeId);
        qFilter.and("costtypeentry.costtypeattr", "=", "0");
        DynamicObject objs = QueryServiceHelper.queryOne("cad_costtype", "costtypeentry.costtype as costtype",
                new QFilter[]{qFilter});
        logger.info("卷算：根据模拟成本类型找到的核算成本类型：{}", objs == null ? 0 : objs.getLong("costtype"));
        if (objs == null){
            return fromOrgs;
        }
        QFilter[] filters = new QFilter[]{new QFilter("costtype", "in", objs.getLong("costtype")),
                new QFilter("bizstatus","=","1"),
                new QFilter("effectdate","<=",calcDate),
                new QFilter("invaliddate",">",calcDate)};
        DynamicObjectCollection query = QueryServiceHelper.query("cal_bd_costtypeorg",
                "calorg,storageorgunit",filters);
        logger.info("卷算：查询到的成本类型与组织对应关系个数：{}",query.size());
        // Caches the multi-factory flag of each accounting org, so the lookup runs once per org
        // even when the org has several relation rows.
        Map<Long,Boolean> orgMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : query) {
            long calorgId = dynamicObject.getLong("calorg");
            if (orgMap.containsKey(calorgId)){
                continue;
            }
            boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(calorgId);
            orgMap.put(calorgId,isOrgEnableMultiFactory);
        }

        for (DynamicObject dynamicObject : query) {
            long calorgId = dynamicObject.getLong("calorg");
            if (!orgMap.containsKey(calorgId) || orgMap.get(calorgId) == false){
                // 找不到，默认不启用多工厂
                OrgRelationParam param = new OrgRelationParam();
                param.setOrgId(calorgId);
                param.setToViewType("04");
                param.setFromViewType("10");
                param.setDirectViewType("toorg");
                param.setIncludeSelf(true);
                List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
                if (!CadEmptyUtils.isEmpty(bizRelationOrgIds)){
                    fromOrgs.addAll(bizRelationOrgIds);
                }
            }else {
                // 启用多工厂
                fromOrgs.add(dynamicObject.getLong("storageorgunit"));
            }

        }
        orgMap.clear();
        return fromOrgs;
    }

    /**
     * 写入外购计算价格结果，落库
     * @param standCostCalcParam StandCostCalcParam
     * @param purPrices 计算结果
     */
    public static void writeToCalcPurPrices(StandCostCalcParam standCostCalcParam, DynamicObject[] purPrices) {
        // Copies each priced purchase bill into a new cad_calcpurprices row and stamps it with the
        // calc date, task, source bill id, current user and time. The keycol is recomputed from
        // the copied fields. When records are saved, calc records are generated first, and each
        // row is linked to the record of its keycol.
        Map<String, DynamicObject> calcRecord = new HashMap<>(16);
        List<DynamicObject> purPricesList = new ArrayList<>(10);
        if (standCostCalcParam.isSaveRecord()){
            calcRecord = getCalcRecord(Arrays.asList(purPrices),standCostCalcParam);
        }
        for (DynamicObject purPrice : purPrices) {
            DynamicObject calcPurPrices = BusinessDataServiceHelper.newDynamicObject("cad_calcpurprices");
            EntityUtil.copyPropertiesWithOutId(calcPurPrices, purPrice);
            calcPurPrices.set("calcdate", standCostCalcParam.getCalcDate());
            calcPurPrices.set("billstatus", "C");
            calcPurPrices.set("task", standCostCalcParam.getTaskId());
            calcPurPrices.set("priceid", purPrice.getLong("id"));
            calcPurPrices.set("creator", RequestContext.get().getCurrUserId());
            calcPurPrices.set("createtime", TimeServiceHelper.now());
            calcPurPrices.set("modifier", RequestContext.get().getCurrUserId());
            calcPurPrices.set("modifytime", TimeServiceHelper.now());
            calcPurPrices.set("auditor", RequestContext.get().getCurrUserId());
            calcPurPrices.set("auditdate", TimeServiceHelper.now());

            // keycolid and keycolid_id both receive the id of the recomputed keycol.
            Keycol calcKey = CalcKeyHelper.getCalcKey(calcPurPrices,true);
            calcPurPrices.set("keycol", calcKey.getKeycol());
            calcPurPrices.set("keycolid", calcKey.getId());
            calcPurPrices.set("keycolid_id", calcKey.getId());
            if (calcRecord.containsKey(calcPurPrices.getString("keycol"))){
                calcPurPrices.set("calcrecord",calcRecord.get(calcPurPrices.getString("keycol")));
            }
            purPricesList.add(calcPurPrices);
        }
        if (!CadEmptyUtils.isEmpty(purPricesList)){
            SaveServiceHelper.save(purPricesList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 写入外购计算价格结果，落库
     * @param purPrices 计算结果
     */
    public static void writeToCalcPurPrices(Date calcDate ,Long taskId ,DynamicObject[] purPrices) {
        // Variant without calc records: empty input returns early, and the date and task come
        // directly from the arguments.
        if (CadEmptyUtils.isEmpty(purPrices)){
            return;
        }
        List<DynamicObject> purPricesList = new ArrayList<>(10);
        for (DynamicObject purPrice : purPrices) {
            DynamicObject calcPurPrices = BusinessDataServiceHelper.newDynamicObject("cad_calcpurprices");
            EntityUtil.copyPropertiesWithOutId(calcPurPrices, purPrice);
            calcPurPrices.set("calcdate", calcDate);
            calcPurPrices.set("task", taskId);
            calcPurPrices.set("billstatus", "C");
            calcPurPrices.set("priceid", purPrice.getLong("id"));
            calcPurPrices.set("creator", RequestContext.get().getCurrUserId());
            calcPurPrices.set("createtime", TimeServiceHelper.now());
            calcPurPrices.set("modifier", RequestContext.get().getCurrUserId());
            calcPurPrices.set("modifytime", TimeServiceHelper.now());
            calcPurPrices.set("auditor", RequestContext.get().getCurrUserId());
            calcPurPrices.set("auditdate", TimeServiceHelper.now());

            Keycol calcKey = CalcKeyHelper.getCalcKey(calcPurPrices,true);
            calcPurPrices.set("keycol", calcKey.getKeycol());
            calcPurPrices.set("keycolid", calcKey.getId());
            calcPurPrices.set("keycolid_id", calcKey.getId());
            purPricesList.add(calcPurPrices);
        }
        if (!CadEmptyUtils.isEmpty(purPricesList)){
            SaveServiceHelper.save(purPricesList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Creates one new standard calc record per distinct keycol in the results and returns the
     * records by keycol, after optionally retiring old ones. A keycol whose number of distinct
     * record names for this cost type reaches getRecordCount is at its limit. With auto-replace
     * on, the oldest record of each such keycol is deleted together with the cad_calcpurprices
     * rows linked to it. For example, with a limit of 3 and records A, B and C for K1, K1
     * qualifies and its oldest record is removed before the new one is saved.
     */
    private static Map<String, DynamicObject> getCalcRecord(List<DynamicObject> dyos, StandCostCalcParam standCostCalcParam) {
        Map<String, DynamicObject> calcRecordDyoMap = new HashMap<>(16);
        if (CadEmptyUtils.isEmpty(dyos)){
            return calcRecordDyoMap;
        }

        Set<String> keycols = new HashSet<>(200);
        dyos.forEach(p->{keycols.add(p.getString("keycol"));});
        QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
        QFilter kcFilter = new QFilter("keycol", "in", keycols);
        DataSet calcRecordDataSet = QueryServiceHelper.queryDataSet("getCalcRecord", "cad_stdcalcrecord",
                "keycol,name", new QFilter[]{filter, kcFilter}, null).distinct();
        calcRecordDataSet = calcRecordDataSet.groupBy(new String[]{"keycol"}).countDistinct(new String[]{"name"}, "count").finish();
        calcRecordDataSet = calcRecordDataSet.filter("count >= "+standCostCalcParam.getRecordCount()+"");
        // keycols is reused to hold only the keycols at or above the limit.
        keycols.clear();
        try {
            while (calcRecordDataSet.hasNext()){
                Row row = calcRecordDataSet.next();
                keycols.add(row.getString("keycol"));
            }
        } finally {
            calcRecordDataSet.close();
        }

        Map<String,DynamicObject> keyColRecordMap = new HashMap<>(16);
        if (standCostCalcParam.isAutoReplaceRecord() && !CadEmptyUtils.isEmpty(keycols) ){
            kcFilter = new QFilter("keycol", "in", keycols);
            DynamicObject[] oldCalcRecords = BusinessDataServiceHelper.load("cad_stdcalcrecord",
                    "id,number,name,costtype,createtime,creator,material,keycol", new QFilter[]{filter, kcFilter},"createtime asc");
            if (!CadEmptyUtils.isEmpty(oldCalcRecords)){
                // Rows arrive in ascending createtime and putIfAbsent keeps the first, so each
                // keycol maps to its oldest record.
                for (DynamicObject oldCalcRecord : oldCalcRecords) {
                    String key = oldCalcRecord.getString("keycol");
                    keyColRecordMap.putIfAbsent(key,oldCalcRecord);
                }
            }
        }

        List<Long> recordIds = new ArrayList<>(10);
        for (Map.Entry<String,DynamicObject> entry:keyColRecordMap.entrySet()){
            DynamicObject value = entry.getValue();
            long id = value.getLong("id");
            recordIds.add(id);
        }

        // A keycol that appears on several results gets one record, built from the first of them.
        for (DynamicObject dyo : dyos) {
            String key = dyo.getString("keycol");
            DynamicObject dynamicObject = calcRecordDyoMap.get(key);
            if (dynamicObject != null){
                continue;
            }
            DynamicObject record = generateStdCalcRecord(dyo,standCostCalcParam.getCostTypeId(),standCostCalcParam.getRecordName(),standCostCalcParam.getCalcDate());
            calcRecordDyoMap.put(key,record);
        }

        // Linked price rows are deleted before the records they point to.
        if (!CadEmptyUtils.isEmpty(recordIds)){
            QFilter idFilter = new QFilter("id", "in", recordIds);
            QFilter reckFilter = new QFilter("calcrecord", "in", recordIds);
            DeleteServiceHelper.delete("cad_calcpurprices",new QFilter[]{reckFilter});
            DeleteServiceHelper.delete("cad_stdcalcrecord",new QFilter[]{idFilter});
        }
        if (!calcRecordDyoMap.isEmpty()){
            SaveServiceHelper.save(calcRecordDyoMap.values().toArray(new DynamicObject[0]));
        }
        return calcRecordDyoMap;
    }

    /**
     * Builds an unsaved calc record for one result row. The id is pre-generated for
     * t_cad_stdcalcrecord and is also used as the number, so rows can be linked to the record
     * before it is saved. The auxiliary property comes from auxproperty when the row has that
     * property, otherwise from auxpty, and is left unset when neither exists.
     */
    public static DynamicObject generateStdCalcRecord(DynamicObject dyo,Long costType,String recordName,Date calcDate){
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("cad_stdcalcrecord");
        record.set("id", DB.genLongId("t_cad_stdcalcrecord"));
        record.set("number", record.get("id"));
        record.set("name", recordName);
        record.set("costtype", costType);
        record.set("calcdate", calcDate);
        record.set("creator", RequestContext.get().getCurrUserId());
        record.set("material", dyo.get("material"));
        if (dyo.containsProperty("auxproperty")){
            record.set("auxpty", dyo.get("auxproperty"));
        }else if (dyo.containsProperty("auxpty")){
            record.set("auxpty", dyo.get("auxpty"));
        }
        record.set("project", dyo.get("project"));
        record.set("tracknumber", dyo.get("tracknumber"));
        record.set("configuredcode", dyo.get("configuredcode"));
        record.set("lot", dyo.get("lot"));
        record.set("keycol", dyo.get("keycol"));
        return record;
    }

    /**
     * 写入物料成本信息
     * @param costTypeId 成本类型
     * @param purPricesMatKc 所有计算后的物料的keycol，前面删除使用
     * @param purPrices 计算结果
     * @param isUpdate true 表示数据来源为手工
     */
    public static void writeToMatCostInfo(Long costTypeId,List<String> purPricesMatKc,DynamicObject[] purPrices,Boolean isUpdate) {
        // Replaces the material cost info of a cost type for the given keycols. All existing rows
        // with those keycols are deleted first. One audited, enabled row is then built per result,
        // with default effective and expiry dates and one entry per cost element. An empty keycol
        // list returns before anything is deleted or built.
        if (CadEmptyUtils.isEmpty(purPricesMatKc)){
            return;
        }
        QFilter delFilter = new QFilter("costtype", "=", costTypeId);
        delFilter.and(new QFilter("keycol", "in", purPricesMatKc));
        DeleteServiceHelper.delete(ENTITY_BD_MATCOSTINFO,new QFilter[]{delFilter});

        List<DynamicObject> matInfoList = new ArrayList<>(10);
        Set<String> exists = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject purPrice : purPrices) {
            DynamicObject matInfo = BusinessDataServiceHelper.newDynamicObject(ENTITY_BD_MATCOSTINFO);
            if (isUpdate){
                matInfo.set("datasource","manual");
            }else {
                matInfo.set("datasource","stdcostcalculate");
            }
            matInfo.set("material", purPrice.getLong("material.id"));
            matInfo.set("costtype", costTypeId);
            matInfo.set("currency", purPrice.getLong("currency.id"));
            matInfo.set("auxpty", purPrice.getLong("auxpty.id"));
            matInfo.set("project", purPrice.getLong("project.id"));
            matInfo.set("tracknumber", purPrice.getLong("tracknumber.id"));
            matInfo.set("configuredcode", purPrice.getLong("configuredcode.id"));
            matInfo.set("lot", purPrice.getString("lot"));
            Keycol calcKey = CalcKeyHelper.getCalcKey(matInfo, true);
            matInfo.set("keycol", calcKey.getKeycol());
            matInfo.set("keycolid", calcKey.getId());

            matInfo.set("status","C");
            matInfo.set("enable","1");
            matInfo.set("creator", RequestContext.getOrCreate().getCurrUserId());
            matInfo.set("auditor",RequestContext.getOrCreate().getCurrUserId());
            matInfo.set("createtime", new Date());
            matInfo.set("audittime", new Date());
            matInfo.set("effectdate", TimeUtils.getDefaultEffectDate());
            matInfo.set("expdate", TimeUtils.getDeFaultExpDate());
            DynamicObjectCollection matGroupColl = matInfo.getDynamicObjectCollection("entryentity");

            DynamicObjectCollection entryentity = purPrice.getDynamicObjectCollection("entryentity");
            // Prices are rounded to the currency's price precision, or to 4 places when the result
            // has no currency. For example, 1.234567 at precision 4 becomes 1.2346 with HALF_UP,
            // and a null price becomes zero at that scale.
            int priceprecision = purPrice.getInt("currency.priceprecision");
            if (purPrice.getLong("currency.id") == 0L){
                priceprecision = 4;
            }
            for (DynamicObject entry:entryentity){
                DynamicObject advconap = matGroupColl.addNew();
                advconap.set("element",entry.getLong("element.id"));
                advconap.set("subelement",entry.getLong("subelement.id"));
                BigDecimal stdprice = entry.getBigDecimal("price");
                advconap.set("standardcost",stdprice != null ? stdprice.setScale(priceprecision,BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO.setScale(priceprecision));
                // stepamt is filled from the same price as standardcost.
                BigDecimal stepamt = entry.getBigDecimal("price");
                advconap.set("stepamt",stepamt != null ? stepamt.setScale(priceprecision,BigDecimal.ROUND_HALF_UP) : BigDecimal.ZERO.setScale(priceprecision));
            }

            // A second result that yields the same keycol for the cost type throws KDBizException;
            // this happens before the save, so none of the built rows are saved.
            String uniqueKey = costTypeId+"@"+calcKey.getKeycol();
            if (exists.contains(uniqueKey)){
                throw new KDBizException("keycol more then one");
            }else {
                exists.add(uniqueKey);
            }
            matInfoList.add(matInfo);
        }
        if (!CadEmptyUtils.isEmpty(matInfoList)){
            SaveServiceHelper.save(matInfoList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Prepares a run. It attaches a logger (a new one when none is passed) bound to the task and
     * cost type, records the current user as executor, logs the pre-processing step and runs the
     * legality check at most once.
     */
    public static void beforeCalc(StandCostCalcParam standCostCalcParam, BizLogger bizLogger) {
        if (bizLogger == null) {
            bizLogger = new BizLogger();
        }
        bizLogger.setTaskId(standCostCalcParam.getTaskId());
        bizLogger.setCostTypeId(standCostCalcParam.getCostTypeId());
        standCostCalcParam.setBizLogger(bizLogger);
        standCostCalcParam.setExecutorId(Long.parseLong(RequestContext.getOrCreate().getUserId()));
        bizLogger.writeInfo(ResManager.loadKDString("卷算", "StdCalculateHelper_6", "macc-cad-algox", new Object[0]),

                ResManager.loadKDString("卷算预处理", "StdCalculateHelper_19", "macc-cad-algox", new Object[0]));

        // 合法性检查

        if (standCostCalcParam.getCheckResult() != null) {
            // A check result already on the parameter means the check has run, so it is not
            // repeated.
            return;
        }
        // checkData's result is stored on the parameter for the rest of the run.
        StandCostCalculateService service = new StandCostCalculateService();
        CheckResult checkResult = service.checkData(standCostCalcParam);
        standCostCalcParam.setCheckResult(checkResult);
    }

    /**
     * Deletes purchase price results of a cost type for the given keycols, but only rows not
     * linked to a calc record (calcrecord 0), so saved records keep their prices. An empty keycol
     * list does nothing.
     */
    public static void clearCalcPurPricesResult(Long costTypeId, List<String> purPricesMatKc) {
        if (CadEmptyUtils.isEmpty(purPricesMatKc)) {
            return;
        }
        QFilter delFilter = new QFilter("costtype", "=", costTypeId);
        delFilter.and(new QFilter("keycol", "in", purPricesMatKc));
        delFilter.and(new QFilter("calcrecord", "=", 0L));
        DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[]{delFilter});
    }
}
