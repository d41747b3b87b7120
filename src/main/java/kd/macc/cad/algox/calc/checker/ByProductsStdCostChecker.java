/*
 * Runs the full standard cost calculation as a check, then reports the error lines held in the
 * check result record for this task's by-product standard cost item. Each entry's error
 * description is copied into the detail list, and the check fails when any exist.
 */
package kd.macc.cad.algox.calc.checker;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.algox.StandCostCalculateService;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * <B>描述 : 有效数据校验：报废，联副产品是否存在无成本的</B>
 */
public class ByProductsStdCostChecker extends AbstractSingleCalcCheckAction {

    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        // Check mode CHECK_UNSUCCESS (2) skips this check entirely, as does a parameter whose
        // three by-product maps are all empty.
        if (context.getCheckMode() == CheckerConstant.CHECK_UNSUCCESS) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) context.getParams().get("standCostCalcParam");
        Map<String,Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
        Map<String,List<String>> mainAndCoByProductWithBomMap = standCostCalcParam.getMainAndCoByProductWithBomMap();
        Map<String,Map<String, BigDecimal>>  mainAndCoByProductWithOutBomMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap();
        if (CadEmptyUtils.isEmpty(mainAndCoByProductWithPurPriceMap)
            && CadEmptyUtils.isEmpty(mainAndCoByProductWithBomMap)
            && CadEmptyUtils.isEmpty(mainAndCoByProductWithOutBomMap)) {
            return;
        }
        // 计算成本校验报告
        StandCostCalculateService calcService = new StandCostCalculateService();
        // The calculation runs before the lookup below, so the loaded record is read after this
        // run. It is skipped whenever no by-product data exists, since the method returns earlier.
        calcService.calculate(standCostCalcParam);
        // 计算任务，校验项
        QFilter checkItmeFilter = new QFilter("checkitem", "=",
            "sca".equals(context.getAppNum()) ? CheckerConstant.SCA_BYPRODUCTSSTDCOSTINVALI_ITME : CheckerConstant.ACA_BYPRODUCTSSTDCOSTINVALI_ITME);
        // The check item is chosen from the app number: "sca" gives the SCA item and any other
        // value the ACA item. Together with the task id, this selects the single result record
        // loaded below.
        QFilter taskFilter = new QFilter("calctaskrecord", "=", standCostCalcParam.getCheckTaskId());
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle("cad_calccheckresult", "checkresult,checkresultdesc,entryentity.seq,entryentity.errordesc,entryentity.suggest",
            new QFilter[] { checkItmeFilter, taskFilter });
        // 该校验点无需排查项
        if (checkResult == null) {
            // No result record for this item and task means there is nothing to report, so the
            // check keeps its current state.
            return;
        }
        DynamicObjectCollection checkRsDetails = checkResult.getDynamicObjectCollection("entryentity");
        for (DynamicObject checkRsDetail : checkRsDetails) {
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(checkRsDetail.getString("errordesc"));
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        // A result record with no entries likewise leaves the check unfailed.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "ByProductsStdCostChecker_0", CheckerConstant.CAD_ALGOX, new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
        
    }
}
