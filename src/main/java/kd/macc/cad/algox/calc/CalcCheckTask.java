/*
 * Runs the validity check of a standard cost calculation on a worker thread. The caller's
 * RequestContext is copied onto the thread first. Then task progress is advanced by 5, preparation
 * runs through StdCalculateHelper.beforeCalc, and StandCalcCheckHelper.doCheck executes. Any
 * exception sets progress to 100 with status 2 and is logged, and the report is updated on every
 * path, including failure.
 */
package kd.macc.cad.algox.calc;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * 标准成本计算——合法性校验
 */
public class CalcCheckTask implements Runnable {

	private static final Log logger = LogFactory.getLog(CalcTask.class);

	private BizLogger bizLogger = null;
	private RequestContext rc;
	private StandCostCalcParam standCostCalcParam;

	public CalcCheckTask(RequestContext rc, String pageId, StandCostCalcParam standCostCalcParam) {
		this.rc = rc;
		this.standCostCalcParam = standCostCalcParam;
	}

	@Override
	public void run() {
		RequestContext.copyAndSet(this.rc);//需要在线程中在次封装RequestContext
		doTask();
	}

	private void doTask() {
		try {
			bizLogger = new BizLogger();

			TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 5);

			StdCalculateHelper.beforeCalc(standCostCalcParam, bizLogger);
			StandCalcCheckHelper.doCheck(standCostCalcParam);

		} catch (Exception e) {
			// Ends the task at 100 with status 2 so anything polling progress stops waiting.
			TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100,
					2);
			logger.error("调用合法性检查错误。", e);
		} finally {
			StdCalculateHelper.updateReport(standCostCalcParam);
		}
	}
}
