/*
 * Holds what all check actions of one run share: the task and cost type ids, free parameters, the
 * keycols of failed products, and the error and reminder counts that AbstractSingleCalcCheckAction
 * raises once per failed item, choosing by the item's level.
 */
package kd.macc.cad.common.check;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一次合法性检查的共享上下文：同一批检查项的所有检查动作共用一个实例
 */
public class CalcCheckContext {

    /**
     * 检查任务（cad_calctaskrecord）id，检查结果 cad_calccheckresult.calctaskrecord 记录在它下面
     */
    private long checkResultId;

    private long taskId;

    private String taskType;

    private long globalId;

    /**
     * 1 仅检查；2 检查后计算
     */
    private int checkMode;

    private Long costTypeId;

    private String appNum;

    /**
     * Final and created here, so getParams hands out the same live map, and actions share values
     * by putting into it.
     */
    private final Map<String, Object> params = new HashMap<>(16);

    /**
     * Starts at 0, so getFailCount never returns null before any failure.
     */
    private Long failCount = 0L;

    private Long remindCount = 0L;

    /**
     * 未通过检查的产品 keycol，由各检查动作写入
     */
    private final Set<String> failProductKeycols = new HashSet<>(16);

    public long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public int getCheckMode() {
        return checkMode;
    }

    public void setCheckMode(int checkMode) {
        this.checkMode = checkMode;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * 不通过且级别为错误的检查项数
     */
    public Long getFailCount() {
        return failCount;
    }

    /**
     * 不通过且级别为提醒的检查项数
     */
    public Long getRemindCount() {
        return remindCount;
    }

    /**
     * Returns the live set, so actions add keycols to it directly, and a keycol added twice is
     * kept once.
     */
    public Set<String> getFailProductKeycols() {
        return failProductKeycols;
    }

    /**
     * Package-private, so only classes of this package, such as AbstractSingleCalcCheckAction, can
     * raise the counts.
     */
    void addFailCount() {
        failCount = failCount + 1L;
    }

    void addRemindCount() {
        remindCount = remindCount + 1L;
    }
}
