/*
 * Holds the state of one check item during a check run. The item id and level are fixed at
 * construction. The detail result list, the result text and the pass flag are filled in while the
 * item is being checked.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个检查项的上下文：检查项、检查级别（cad_checktask 分录 level）及该项的检查结果
 */
public class SingleCheckContext {

    private final Long checkItemId;

    private final String checkLevel;

    /**
     * Final and returned as is by the getter, so callers add detail rows straight into this list.
     */
    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(10);

    private String checkResult;

    /**
     * Starts true, so an item counts as passed until setPass(false) is called.
     */
    private boolean pass = true;

    public SingleCheckContext(Long checkItemId, String checkLevel) {
        this.checkItemId = checkItemId;
        this.checkLevel = checkLevel;
    }

    public Long getCheckItemId() {
        return checkItemId;
    }

    /**
     * "2" 失败（不通过则该项为错误）, "1" 提醒（不通过则为警告）.
     */
    public String getCheckLevel() {
        return checkLevel;
    }

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }
}
