package kd.macc.cad.common.check;

/**
 * 单个检查项的检查动作：执行检查、按级别计数、保存该项的检查结果
 */
public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {

    private SingleCheckContext singleCheckContext;

    public SingleCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    void setSingleCheckContext(SingleCheckContext singleCheckContext) {
        this.singleCheckContext = singleCheckContext;
    }

    /**
     * Runs doCheck; a failed item counts as a reminder when its level is "1" and as a failure
     * otherwise. The item's result is then written to cad_calccheckresult under the check task.
     */
    @Override
    public void execute() {
        long start = System.currentTimeMillis();
        doCheck();
        int cnsmtime = (int) (System.currentTimeMillis() - start);
        String checkResult = CalcCheckHelper.CHECKRESULT_PASS;
        if (!singleCheckContext.isPass()) {
            if (CalcCheckHelper.LEVEL_REMIND.equals(singleCheckContext.getCheckLevel())) {
                getContext().addRemindCount();
                checkResult = CalcCheckHelper.LEVEL_REMIND;
            } else {
                getContext().addFailCount();
                checkResult = CalcCheckHelper.LEVEL_FAIL;
            }
        }
        CalcCheckHelper.saveCheckResult(getContext(), singleCheckContext, checkResult, cnsmtime);
    }
}
