/*
 * Keeps calculation task records in cad_calctaskrecord and their execution logs in
 * cad_taskexecutelog. Each write opens a TX.notSupported handle, so these records are kept apart
 * from the caller's transaction. Progress updates and log writes first make sure the task record
 * exists, creating one under a localized default name when it does not. Stored time is the number
 * of seconds elapsed since the record's starttime.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.function.TimeUtils;
import kd.macc.cad.algox.input.StandCostCalcParam;

public class TaskServiceHelper {

    /**
     * 增加任务进度
     * @param costTypeId
     * @param taskid
     * @param mdProgress 增加的进度
     */
    public static void addProgress(Long costTypeId, Long taskid, int mdProgress) {
        // Reads the current record, creating it if missing, and returns silently only when
        // creation also yields nothing.
        try (TXHandle h = TX.notSupported()) {
            DynamicObject taskInfo = isHaveTaskInfo(costTypeId, taskid);
            if (taskInfo == null) {
                return;
            }
            // Uses the record's own id from here on, because a newly created record may carry a
            // generated id.
            taskid = taskInfo.getLong("id");
            long totalProgress = taskInfo.getLong("progress") + mdProgress;
            long time = TimeUtils.getSecond(taskInfo.getDate("starttime"), new Date());
            // A total at or above 100 is capped at 95 with status 1 rather than marked complete;
            // for example, stored 90 plus 15 writes 95. Otherwise the SQL adds mdProgress to the
            // column's current value, not to the value read above.
            if (totalProgress >= 100) {
                DB.execute(new DBRoute("cal"), "update t_cad_calctaskrecord set fprogress = 95,fstatus = '1',ftime = " + time + " where Fid = " + taskid);
            } else {
                DB.execute(new DBRoute("cal"), "update t_cad_calctaskrecord set fprogress = fprogress+" + mdProgress + ",ftime = " + time + " where Fid = " + taskid);
            }
        }
    }

    /**
     * 修改任务进度
     * taskid为0时 会创建任务
     * @param costTypeId 成本类型
     * @param taskid 任务框架主键id
     * @param progress 进度
     * @param status 1:进行中 2:失败 3:完成
     */
    public static void updateProgress(Long costTypeId, Long taskid, int progress, int status) {

        // Clamps progress to 0..100, so 120 stores 100 and -5 stores 0. The status is written
        // exactly as given, with no automatic completion.
        try (TXHandle h = TX.notSupported()) {
            // taskid may be replaced by the id of a record created inside isHaveTask.
            taskid = isHaveTask(costTypeId, taskid);
            //查询任务
            QFilter idFilter = new QFilter("id", "=", taskid);
            DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle("cad_calctaskrecord",
                    "id,progress,status,masterid,starttime,time",
                    new QFilter[] {idFilter});

            if (progress >= 100) {
                taskInfo.set("progress", 100);
            } else if (progress < 0) {
                taskInfo.set("progress", 0);
            } else {
                taskInfo.set("progress", progress);
            }

            taskInfo.set("status", status);

            long time = TimeUtils.getSecond(taskInfo.getDate("starttime"), new Date());
            // Elapsed time is stored as at least 1 second, so an update in the same second as the
            // start never records 0.
            taskInfo.set("time",time <= 0 ? 1 : time);

            //修改任务
            SaveServiceHelper.update(taskInfo);
            h.commit();
        }
    }

    /**
     * 修改任务进度
     * taskid为0时 会创建任务，状态默认为"进行中"
     * @param costTypeId 成本类型
     * @param taskid 任务框架主键id
     * @param progress 进度
     */
    public static void updateProgress(Long costTypeId, Long taskid, int progress) {
        // Unlike the overload with a status, reaching 100 also sets status 3. Below 100 the stored
        // status is left unchanged, so 50 only changes progress.
        try (TXHandle h = TX.notSupported()) {
            taskid = isHaveTask(costTypeId, taskid);

            //查询任务
            QFilter idFilter = new QFilter("id", "=", taskid);
            DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle("cad_calctaskrecord",
                    "id,progress,status,masterid,starttime,time",
                    new QFilter[] {idFilter});

            if (progress >= 100) {
                taskInfo.set("progress", 100);
                taskInfo.set("status", 3);
            } else if (progress < 0) {
                taskInfo.set("progress", 0);
            } else {
                taskInfo.set("progress", progress);
            }

            long time = TimeUtils.getSecond(taskInfo.getDate("starttime"), new Date());
            taskInfo.set("time",time <= 0 ? 1 : time);
            //修改任务
            SaveServiceHelper.update(taskInfo);
        }
    }

    /**
     * 添加日志
     * @param costTypeId
     * @param taskid 任务框架主键id
     * @param startTime 开始时间
     * @param time 耗时
     * @param status 1:进行中 2:失败 3:完成
     * @param name 日志名
     * @param desc 描述
     */
    public static void addTaskDetail(Long costTypeId, Long taskid, Date startTime, long time, int status, String name, String desc) {

        // Writes one log row linked to the task. name is cut to 199 characters and desc to 1999; a
        // 250-character name keeps its first 199.
        try (TXHandle h = TX.notSupported()) {
            taskid = isHaveTask(costTypeId, taskid);
            DynamicObject tasklog = BusinessDataServiceHelper.newDynamicObject("cad_taskexecutelog");
            if (name != null && name.length() > 199) {
                tasklog.set("name", name.substring(0, 199));
            } else {
                tasklog.set("name", name);
            }

            tasklog.set("task", taskid);
            if (startTime != null) {
                tasklog.set("starttime", startTime);
                // timestamp holds the start time in epoch milliseconds; both fields stay unset
                // when startTime is null.
                tasklog.set("timestamp", startTime.getTime());
            }

            tasklog.set("time", time <= 0 ? 1 : time); //耗时
            // Status 2 puts the description into errlog; any other status puts it into content.
            boolean isErr = status == 2;
            if (desc != null && desc.length() > 1999) {
                tasklog.set(isErr ? "errlog" : "content", desc.substring(0, 1999));
            } else {
                tasklog.set(isErr ? "errlog" : "content", desc);
            }
            tasklog.set("status", String.valueOf(status));
            tasklog.set("createtime", new Date());
            // The creator comes from getUserId, while task records store getCurrUserId as
            // executor.
            tasklog.set("creator", RequestContext.get().getUserId());

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_taskexecutelog");
            SaveServiceHelper.save(mainEntityType, new DynamicObject[]{tasklog});
        }
    }

    /**
     * 查询任务进度
     * @param taskid 任务框架主键id
     * @return 返回进度
     */
    public static int getTaskPorgress(Long taskid) {
        // Reads only, never creating a record, and reports 0 when the task does not exist.
        QFilter idFilter = new QFilter("id", "=", taskid);
        DynamicObject taskInfo = QueryServiceHelper.queryOne("cad_calctaskrecord", "id,progress",
                new QFilter[] {idFilter});
        if (taskInfo == null) {
            return 0;
        }
        return taskInfo.getInt("progress");
    }

    /**
     * 传入成本类型与名字
     * @param costTypeId
     * @param name
     * @return
     */
    public static Long createTask(Long costTypeId, String name) {
        // With a null taskid the saved record gets a generated id; 0L is returned when the save
        // returns nothing.
        DynamicObject taskInfo = createTaskInfo(costTypeId, null, name);
        if (taskInfo != null) {
            return taskInfo.getLong("id");
        }
        return 0L;
    }

    public static Long createTask(StandCostCalcParam standCostCalcParam, String name) {
        // Same as the cost-type overload, but the record also stores the calculation settings
        // carried by the parameter object.
        DynamicObject taskInfo = createTaskInfo(standCostCalcParam, null, name);
        if (taskInfo != null) {
            return taskInfo.getLong("id");
        }
        return 0L;
    }

    /**
     * A non-null, non-zero taskid becomes both id and masterid, so the record takes the caller's
     * id. A new record starts with status 1, progress 0, time 0 and 10 total steps. The first
     * saved object is returned, or null if the save returns none.
     */
    public static DynamicObject createTaskInfo(Long costTypeId, Long taskid, String name) {
        try (TXHandle h = TX.notSupported()) {
            DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
            if (taskid != null && taskid != 0L) {
                taskrecord.set("id", taskid);
                taskrecord.set("masterid", taskid);
            }

            taskrecord.set("costtype", costTypeId);
            taskrecord.set("taskname", name);
            taskrecord.set("starttime", new Date());
            taskrecord.set("time", 0);
            taskrecord.set("status", "1");
            taskrecord.set("finishedsteps", 0);
            taskrecord.set("totalsteps", 10);
            taskrecord.set("progress", 0);
            taskrecord.set("executor", RequestContext.get().getCurrUserId());

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_calctaskrecord");
            Object[] rs = SaveServiceHelper.save(mainEntityType, new DynamicObject[] {taskrecord});
            if (rs != null && rs.length > 0) {
                return (DynamicObject) rs[0];
            }
        }
        return null;
    }

    /**
     * Sets the same defaults as the cost-type variant plus the date, scope, rule and flag values
     * from the parameter object; isTrackCalc is stored in isconfigcalc.
     */
    public static DynamicObject createTaskInfo(StandCostCalcParam standCostCalcParam, Long taskid, String name) {
        try (TXHandle h = TX.notSupported()) {
            DynamicObject taskrecord = BusinessDataServiceHelper.newDynamicObject("cad_calctaskrecord");
            if (taskid != null && taskid != 0L) {
                taskrecord.set("id", taskid);
                taskrecord.set("masterid", taskid);
            }

            taskrecord.set("costtype", standCostCalcParam.getCostTypeId());
            taskrecord.set("taskname", name);
            taskrecord.set("starttime", new Date());
            taskrecord.set("time", 0);
            taskrecord.set("status", "1");
            taskrecord.set("finishedsteps", 0);
            taskrecord.set("totalsteps", 10);
            taskrecord.set("progress", 0);
            taskrecord.set("executor", RequestContext.get().getCurrUserId());
            taskrecord.set("calcdate", standCostCalcParam.getCalcDate());
            taskrecord.set("scopetype", standCostCalcParam.getScopetype());
            taskrecord.set("matgroupstd", standCostCalcParam.getMatGroupStd());
            taskrecord.set("ruleplan", standCostCalcParam.getPriceRuleScheme());
            taskrecord.set("bomrule", standCostCalcParam.getBomRuleSetting());
            taskrecord.set("routerule", standCostCalcParam.getRouteRuleSetting());
            taskrecord.set("iscalccurlevel", standCostCalcParam.isCalcCurLevel());
            taskrecord.set("issaverecord", standCostCalcParam.isSaveRecord());
            taskrecord.set("recordname", standCostCalcParam.getRecordName());
            taskrecord.set("isautoreplacerecord", standCostCalcParam.isAutoReplaceRecord());
            taskrecord.set("isconfigcalc", standCostCalcParam.isTrackCalc());

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_calctaskrecord");
            Object[] rs = SaveServiceHelper.save(mainEntityType, new DynamicObject[] {taskrecord});
            if (rs != null && rs.length > 0) {
                return (DynamicObject) rs[0];
            }
        }
        return null;
    }

    /**
     * @param taskid 任务框架主键id，可以带任务id新建任务
     * @return 成功：任务主键id
     */
    public static Long createTask(Long costTypeId, Long taskid, String name) {
        // Creates the record under the given id when one is supplied and returns its id, or 0L if
        // nothing was saved.
        DynamicObject taskInfo = createTaskInfo(costTypeId, taskid, name);
        if (taskInfo != null) {
            return taskInfo.getLong("id");
        }
        return 0L;
    }

    /**
     * 查询任务是否存在，不存在：创建、返回
     */
    private static Long isHaveTask(Long costTypeId, Long taskid) {
        // Checks by primary key; a missing task is created under the same id, and 0L comes back if
        // that save returns nothing.
        if (!QueryServiceHelper.exists("cad_calctaskrecord", taskid)) {
            taskid = createTask(costTypeId, taskid, ResManager.loadKDString("成本卷算", "TaskServiceHelper_0", "macc-cad-algox"));
        }
        return taskid;
    }

    /**
     * Works like isHaveTask but returns the loaded or newly created record instead of its id, so
     * callers can read progress and starttime directly.
     */
    private static DynamicObject isHaveTaskInfo(Long costTypeId, Long taskid) {
        QFilter idFilter = new QFilter("id", "=", taskid);
        DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle("cad_calctaskrecord",
                    "id,progress,status,starttime",
                    new QFilter[] {idFilter});
        if (taskInfo == null) {
            taskInfo = createTaskInfo(costTypeId, taskid, ResManager.loadKDString("成本卷算", "TaskServiceHelper_0", "macc-cad-algox"));
        }
        return taskInfo;
    }
}
