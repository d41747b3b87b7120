/*
 * Runs a full standard cost roll-up on a worker thread. After copying the caller's RequestContext,
 * it stores whether the cost type uses material versions, advances progress by 5, prepares and
 * checks the parameters, and then uses the failed check items to decide whether to stop. If it
 * continues, it clears the BOM, wizard scope and material lists on the parameter and hands the
 * parameter to StandCostCalculateService. Success sets progress to 100 with status 1, while an
 * early stop or any exception sets 100 with status 2. The finally block always releases either the
 * per-key Redis lock or the cost-type mutex and updates the report.
 */
package kd.macc.cad.algox.calc;

import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.calc.checker.CheckerConstant;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.CalcMutexHelper;
import kd.macc.cad.algox.calc.helper.CostTypeHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.lock.RedisBatchLock;

/**
 * 标准成本计算核算线程
 */
public class CalcTask implements Runnable {
	private static final Log logger = LogFactory.getLog(CalcTask.class);

	private BizLogger bizLogger = null;
	private RequestContext rc;
	private StandCostCalcParam standCostCalcParam;

	public CalcTask(RequestContext rc, String pageId, StandCostCalcParam standCostCalcParam) {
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
			// Read from the cost type on each run and stored on the shared parameter for the later
			// steps.
			standCostCalcParam.setUseMatVersion(CostTypeHelper.isUseMatVersion(standCostCalcParam.getCostTypeId()));

			TaskServiceHelper.addProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 5);

			StdCalculateHelper.beforeCalc(standCostCalcParam, bizLogger);
			StandCalcCheckHelper.doCheck(standCostCalcParam);
			if (standCostCalcParam.isCalcCurLevel()){
				// In the current-level case, only these four check items are consulted; a
				// non-empty result lists the failed ones and is put into the error message.
				List<Long> affectAllCheckItems = Lists.newArrayList(CheckerConstant.SCA_COSTTYPEREFCOSTUPDATEBILL_ITME,
						CheckerConstant.ACA_COSTTYPEREFCOSTUPDATEBILL_ITME, CheckerConstant.SCA_DIRECTRANKCODECYCLE_ITME,
						CheckerConstant.ACA_DIRECTRANKCODECYCLE_ITME);
				String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(
						standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), affectAllCheckItems);
				// Hard stop when tracking calculation is on, or when the per-product checker was
				// not run, and any item failed. The product list is emptied, an error is logged,
				// and progress ends at 100 with status 2.
				if ((standCostCalcParam.isTrackCalc() || !standCostCalcParam.isExecutByProductsStdCostChecker())
						&& !CadEmptyUtils.isEmpty(noPassCheckItem)) {
					//跟踪号不通过合法性检查直接提示失败，并停止核算
					standCostCalcParam.getCheckSuccessProducts().clear();
					standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "CalcTask_0", "macc-cad-algox", new Object[0]),
							new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "CalcTask_4", "macc-cad-algox", new Object[0]), noPassCheckItem)));
					TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100,
							2);
					return;
				}
				// If no product passed its checks, the run ends with status 2 without writing
				// another error.
				if (CadEmptyUtils.isEmpty(standCostCalcParam.getCheckSuccessProducts())){
					//所有产品都不通过合法性检查，则直接提示失败 & 停止核算
					TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100,
							2);
					return;
				}
				//有检查项不通过时，清空待核算产品及采购物料
				if(!CadEmptyUtils.isEmpty(noPassCheckItem)){
					// With the per-product checker and no tracking, a failed item does not return
					// early; both lists are emptied and the run continues to calculate with
					// nothing selected.
					standCostCalcParam.getCheckSuccessProducts().clear();
					standCostCalcParam.getCalcPurMaterials().clear();
				}

			}else {
				// Passes null instead of the four-item list, and on failure only the error is
				// written; the product lists are left untouched.
				String noPassCheckItem = CalcCheckerHelper.getNoPassCheckItem(
						standCostCalcParam.getCostTypeId(), standCostCalcParam.getCheckTaskId(), null);
				//跟踪号不通过合法性检查直接提示失败，并停止核算
				if ((standCostCalcParam.isTrackCalc() || !standCostCalcParam.isExecutByProductsStdCostChecker())
						&& !CadEmptyUtils.isEmpty(noPassCheckItem)) {
					standCostCalcParam.getBizLogger().writeError(ResManager.loadKDString("卷算失败", "CalcTask_0", "macc-cad-algox", new Object[0]),
							new KDBizException(String.format(ResManager.loadKDString("合法性检查不通过，检查项：%s。", "CalcTask_4", "macc-cad-algox", new Object[0]), noPassCheckItem)));
					TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100,
							2);
					return;
				}
			}

			// Cleared on the shared parameter just before calculate is called, so the service
			// receives it without these lists.
			standCostCalcParam.getConfigBomInfoList().clear();
			standCostCalcParam.getWizardMatScopInfos().clear();
			standCostCalcParam.getMaterials().clear();

			StandCostCalculateService calcService = new StandCostCalculateService();

			calcService.calculate(standCostCalcParam);
			TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100,
					1);

		} catch (Exception e) {
			// Any exception, including one from the checks, ends the run with status 2 and is
			// written to bizLogger, which is created as the first step inside the try.
			TaskServiceHelper.updateProgress(standCostCalcParam.getCostTypeId(), standCostCalcParam.getTaskId(), 100,
					2);
			logger.error(e);
			bizLogger.writeError(ResManager.loadKDString("卷算失败", "CalcTask_0", "macc-cad-algox", new Object[0]), e);
		} finally {
			// Release follows the scope: with a non-zero scope type and current-level or tracking
			// calculation, only the parameter's key columns are unlocked through RedisBatchLock;
			// otherwise the cost type's mutex is released. Early returns also pass through here.
			if (standCostCalcParam.getScopetype() != 0
					&& (standCostCalcParam.isCalcCurLevel() || standCostCalcParam.isTrackCalc())) {
				RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc",
						standCostCalcParam.getCostTypeId(), new HashSet<>(standCostCalcParam.getKeycols()),
						standCostCalcParam.getAppNum());
				redisBatchLock.unlock(new HashSet<>(standCostCalcParam.getKeycols()));
			} else {
				CalcMutexHelper.releaseXMutex("stdcalc", new HashSet<Long>() {
					{
						add(standCostCalcParam.getCostTypeId());
					}
				});
			}

			// Runs last on every path, after the lock or mutex has been released.
			StdCalculateHelper.updateReport(standCostCalcParam);
		}

	}
}
