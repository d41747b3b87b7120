/*
 * Holds one detail line of a check item, which saveCheckResult writes as an errordesc entry
 * numbered from 1.
 */
package kd.macc.cad.common.check;

/**
 * 检查项的一条明细结果
 */
public class CalcCheckDetailResultInfo {

    private String checkDetailResult;

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
