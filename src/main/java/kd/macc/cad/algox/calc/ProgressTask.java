package kd.macc.cad.algox.calc;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * 核算进度任务
 */
public class ProgressTask implements Runnable {
	private static final Log logger = LogFactory.getLog(ProgressTask.class);

	private RequestContext rc;

	private String pageId;

	private StandCostCalcParam standCostCalcParam;

	public ProgressTask(RequestContext rc, String pageId, StandCostCalcParam standCostCalcParam) {
		this.rc = rc;
		this.pageId = pageId;
		this.standCostCalcParam = standCostCalcParam;
	}

	@Override
	public void run() {
		RequestContext.copyAndSet(this.rc);
		doTask();
	}

	private void doTask() {
		int progress = 0;
		while (progress < 100) {
			try {
				// Polls every 500 ms. An interrupt is logged and stops polling.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				logger.error(e);
				Thread.currentThread().interrupt();
				return;
			}
			// The page reads progress from the key stdCalc_progress.
			PageCache pageCache = new PageCache(this.pageId);
			progress = TaskServiceHelper.getTaskPorgress(this.standCostCalcParam.getTaskId());
			pageCache.put("stdCalc_progress", String.valueOf(progress));
			// Unless interrupted, the loop ends only once the task reports 100, which CalcTask sets
			// on both success and failure.
			if (progress == 100)
				break;
		}
	}
}
