/*
 * Reports, as a failed calculation check, each cost update bill on the context's cost type whose
 * update status is still N, giving each bill its own detail line. doCheck works out the material
 * scope from the stand cost calculation parameter and passes it to getUnEffCostUpdateBills. That
 * method turns keycols into material ids through cad_keycol and then queries cad_costupdatenew.
 * With no parameter, or with no such bills, the check leaves the context untouched.
 */
package kd.macc.cad.algox.calc.checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * @Description 计算初始的检查：引用的成本版本是否存在未生效的成本库更新申请单
 */
public class CostTypeRefCostUpdateBillChecker extends AbstractSingleCalcCheckAction {

	@Override
	public void doCheck() {
		CalcCheckContext context = getContext();
		if(context.getParams().get("standCostCalcParam")==null){
			// 没有标准成本计算参数时直接返回
			return;
		}
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
		// Stays empty unless scope type is 1, and an empty set later means the bill query has no
		// material filter.
		Set<String> specifyMaterialIds = new HashSet<>(10);
		//按配置，要取获材料
		if(standCostCalcParam.getScopetype() == 1){
			// 按各层计算时解析过滤条件，否则直接用配置BOM
			if(standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())){
				// Replaces the set with the materials taken from the wizard scope infos, with null
				// passed as the type list.
				specifyMaterialIds = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), null);
			}else{
				for(ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()){
					specifyMaterialIds.add(configBomInfo.getKeycol());
				}
			}
		}

		//获取未生效的成本更新申请单编号
		List<String> unEffCostUpdateBills = getUnEffCostUpdateBills(context.getCostTypeId(),specifyMaterialIds);
		if(CadEmptyUtils.isEmpty(unEffCostUpdateBills)){
			return;
		}
		// Adds one detail entry per bill number; the list holds no duplicates by this point.
		for(String unEffCostUpdateBill:unEffCostUpdateBills) {
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			String error = String.format(ResManager.loadKDString("成本更新申请单“%s”未生效。","CostTypeRefCostUpdateBillChecker_0",
					"macc-cad-algox"),unEffCostUpdateBill);
			detailinfo.setCheckDetailResult(error);
			getSingleCheckContext().getCheckDetailResult().add(detailinfo);
		}

		// The summary text only points to the details, and setting pass to false marks the whole
		// check as failed.
		String result = ResManager.loadKDString("查看详情","CostTypeRefCostUpdateBillChecker_1","macc-cad-algox");
		getSingleCheckContext().setCheckResult(result);
		getSingleCheckContext().setPass(false);

	}



	/**
	 * Resolves keycols to material ids, then returns the distinct bill numbers, in query order, of
	 * cost update bills on the given cost type with update status N. If keycols were given but
	 * none resolves to a material, it returns an empty list without querying bills, so an
	 * unresolved scope never widens to the whole cost type.
	 */
	private List<String> getUnEffCostUpdateBills(Long costTypeId,Set<String> specifyMaterialIds) {

		DynamicObjectCollection dyos = QueryServiceHelper.query("cad_keycol","id,keycol,material",new QFilter[]{new QFilter("keycol","in", specifyMaterialIds)});
		Map<String, Long> keycolMatMap = new HashMap<>(16);
		for(DynamicObject dyo : dyos) {
			keycolMatMap.put(dyo.getString("keycol"),dyo.getLong("material"));
		}
		Set<Long> materialIds = new HashSet<>(10);
		for(Map.Entry<String, Long> keycol : keycolMatMap.entrySet()){
			materialIds.add(keycol.getValue());
		}
		List<String> costUpdateBillNoList = new ArrayList<>(200);
		if(!CadEmptyUtils.isEmpty(specifyMaterialIds) && CadEmptyUtils.isEmpty(materialIds)) {
			return costUpdateBillNoList;
		}
		QFilter filter = new QFilter("srccosttype","=",costTypeId);
		filter.and("updatestatus","=","N");
		// With no materials resolved, the filter covers every such bill of the cost type. This
		// happens when scope type is not 1.
		if(!CadEmptyUtils.isEmpty(materialIds)) {
			filter.and("entryentity.material.masterid", "in", materialIds);
		}
		DynamicObjectCollection costUpdateBills = QueryServiceHelper.query("cad_costupdatenew","billno",new QFilter[]{filter});
		if(CadEmptyUtils.isEmpty(costUpdateBills)){
			return costUpdateBillNoList;
		}
		for(DynamicObject costUpdateBill : costUpdateBills) {
			String billno = costUpdateBill.getString("billno");
			// The same bill number can come back more than once, and keeping only its first
			// occurrence keeps the order and gives one message per bill.
			if(!costUpdateBillNoList.contains(billno)) {
				costUpdateBillNoList.add(billno);
			}
		}

		return costUpdateBillNoList;
	}
}
