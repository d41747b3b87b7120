/*
 * Fails the calculation check for outsourced materials in the calculation scope that have no
 * outsourced standard price. doCheck gathers keycols from outsourced config BOM rows and from
 * wizard scope entries of type C. It removes those found among the price objects listed in the
 * parameter, then reports each remaining keycol's BOM material with its number and name, plus its
 * auxiliary property text and configured code when present. For app number sca, the price lookup
 * uses each keycol's mapped actual keycol instead of the keycol itself.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.CalcPriceHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * @Description 计算初始的检查：委外用料没有维护委外标准价目表
 */
public class OutSourceMaterialNoSetPrice extends AbstractSingleCalcCheckAction {

	@Override
	public void doCheck() {

		CalcCheckContext context = getContext();
		if(context.getParams().get("standCostCalcParam")==null){
			// 没有标准成本计算参数时直接返回
			return;
		}
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
		//获取计算范围内的委外件的keycol
		Set<String> outSourceKeycols = new HashSet<>(10);
		// Holds parent ids per keycol and root rows by id, both used for the top-level lookup done
		// at check level 2.
		Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
		Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
		for(ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()){
			if(configBomInfo.isOutSource()){
				outSourceKeycols.add(configBomInfo.getKeycol());
			}
			Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
			// A pid of 0 marks a root row: it adds no parent and is the only kind stored in
			// idConfigBomMap.
			if(configBomInfo.getPid() != 0L) {
				pids.add(configBomInfo.getPid());
			}
			if(configBomInfo.getPid() == 0L) {
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
		}

		//计算范围内的
		Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), Lists.newArrayList("C"));
		outSourceKeycols.addAll(appointMats);

		// 根据配置维度来检查
		if("sca".equals(standCostCalcParam.getAppNum())) {
			// 获取keycol对应的actualCodeKey
			Map<String, String> actualKeycolMap = CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(), new ArrayList<>(outSourceKeycols));
			// 查询actualCodeKey已经维护委外标准价目表的
			Set<String> outPriceKeycols = getOutPriceSetting(standCostCalcParam.getOutPriceObjIds(), new HashSet<>(actualKeycolMap.values()));
			Set<String> hasPriceKeycols = Sets.newHashSetWithExpectedSize(16);
			for (String purKeycol : outSourceKeycols) {
				String actualKey = actualKeycolMap.get(purKeycol);
				// A keycol counts as priced when its actual keycol has a price object, so several
				// keycols can share one price.
				if (outPriceKeycols.contains(actualKey)) {
					hasPriceKeycols.add(purKeycol);
				}
			}
			outSourceKeycols.removeAll(hasPriceKeycols);
		}else {
			Set<String> hasPriceKeycols = getOutPriceSetting(standCostCalcParam.getOutPriceObjIds(), outSourceKeycols);
			// 根据配置找到没有维护的材料keycol
			outSourceKeycols.removeAll(hasPriceKeycols);
		}
		if(CadEmptyUtils.isEmpty(outSourceKeycols)){
			return;
		}
		//遍历材料的keycol,根据keycol找出物料+辅助属性+配置号
		DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(outSourceKeycols);
		Set<Long> auxptyIds = new HashSet<>(16);
		// The copy is drained to gather the auxiliary property ids, which leaves the original data
		// set unread for the main loop below.
		DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
		while(cpDataSet.hasNext()){
			Row row = cpDataSet.next();
			Long auxpty = row.getLong("auxproperty");
			if(!CadEmptyUtils.isEmpty(auxpty)) {
				auxptyIds.add(auxpty);
			}
		}
		cpDataSet.close();
		Map<Long,String> auxptyMap =new HashMap<>(16);
		Map<String,String> typeNameMap = new HashMap<>(16);
		//辅助属性值
		Map<Long,String> auxpValueMap = new HashMap<>(16);
		// Fills the three maps: per auxiliary property id its JSON text, per JSON key a type name,
		// and per numeric value id its display text.
		BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds,auxptyMap,typeNameMap,auxpValueMap);
		while(bomMatDataSetByKeyCol.hasNext()){
			Row row = bomMatDataSetByKeyCol.next();
			String keycol = row.getString("keycol");
			Long material = row.getLong("material");
			Long auxpropId = row.getLong("auxproperty");
			Long configuredCode = row.getLong("configuredcode");
			// Rows without a material produce no message.
			if(CadEmptyUtils.isEmpty(material)){
				continue;
			}
			String error = "";
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			// There are four message variants, chosen by which of auxiliary property and
			// configured code are non-empty.
			if(!CadEmptyUtils.isEmpty(auxpropId)&&!CadEmptyUtils.isEmpty(configuredCode)){
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				// If the auxiliary property text does not parse to an object, the row is skipped
				// and reports nothing.
				if(value==null){
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				for(Map.Entry<String,Object> val : value.entrySet()){
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					// Values made only of digits that appear in auxpValueMap are shown by their
					// mapped text, and all other values print as stored.
					if(String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))){
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					}else{
						auxStr.append(val.getValue()).append(';');
					}
				}
				// Example: entries k1 to 12 and k2 to red, with 12 mapped to X, build T1:X;T2:red;
				// and the cut at the last semicolon drops the trailing one.
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未维护产品委外标准价目表。",
						"OutSourceMaterialNoSetPrice_5"
						,"macc-cad-algox"),
						row.getString("matnumber")
						,row.getString("matname")
						,auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";"))
						,row.getString("configuredcodenum")
				);
			}else if (!CadEmptyUtils.isEmpty(auxpropId)){
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				if(value==null){
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				for(Map.Entry<String,Object> val : value.entrySet()){
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if(String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))){
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					}else{
						auxStr.append(val.getValue()).append(';');
					}
				}
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未维护产品委外标准价目表。",
						"OutSourceMaterialNoSetPrice_6"
						,"macc-cad-algox"),
						row.getString("matnumber")
						,row.getString("matname")
						,auxStr.toString().substring(0,auxStr.toString().lastIndexOf(";"))
				);
			}else if(!CadEmptyUtils.isEmpty(configuredCode)){
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未维护产品委外标准价目表。",
						"OutSourceMaterialNoSetPrice_2"
						,"macc-cad-algox"),
						row.getString("matnumber")
						,row.getString("matname")
						,row.getString("configuredcodenum")
				);
			}else{
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未维护产品委外标准价目表。",
						"OutSourceMaterialNoSetPrice_3"
						,"macc-cad-algox"),
						row.getString("matnumber")
						,row.getString("matname"));
			}

			// At check level 2 with calcCurLevel set, the keycol is traced toward its top-level
			// product through the parent and root maps, together with the context's failed product
			// keycols.
			if(standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())){
				StringBuilder path = new StringBuilder();
				StringBuilder tempPath = new StringBuilder(keycol);
				StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap,
					getContext().getFailProductKeycols(), path, tempPath);
			}

			detailinfo.setCheckDetailResult(error);
			getSingleCheckContext().getCheckDetailResult().add(detailinfo);
		}
		bomMatDataSetByKeyCol.close();

		// This list is empty when every remaining row was skipped, and in that case pass is not
		// changed.
		if(CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
			return;
		}
		String result = ResManager.loadKDString("查看详情","OutSourceMaterialNoSetPrice_4","macc-cad-algox");
		getSingleCheckContext().setCheckResult(result);
		getSingleCheckContext().setPass(false);
	}


	/**
	 * Returns the keycols among outPriceKeyCols that have a price object whose id is in
	 * outPriceObjIds, querying the ids in chunks of 200000 and merging the results. An empty id
	 * list runs no query and returns an empty set, so every keycol stays unpriced.
	 */
	private Set<String> getOutPriceSetting(List<Long> outPriceObjIds,Set<String> outPriceKeyCols){
		Set<String> outPriceKeycols = Sets.newHashSet();
		for (List<Long> purPriceObjIdList : Lists.partition(outPriceObjIds,200000)) {
			QFilter filter = new QFilter("id", "in", purPriceObjIdList);
			filter.and(new QFilter("keycol", "in", outPriceKeyCols));
			DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjsOnlyKeycol(filter.toArray());
			for(DynamicObject priceObj : outPriceObjs) {
				String keycol = priceObj.getString("keycol");
				outPriceKeycols.add(keycol);
			}
		}
		return outPriceKeycols;
	}

}
