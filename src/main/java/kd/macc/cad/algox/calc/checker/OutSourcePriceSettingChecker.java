/*
 * Reports materials in out-sourced BOMs that have no out-source standard price. doCheck builds the
 * set of out-source keycols from the configured BOM list plus the wizard's appointed materials. It
 * removes those that getOutPriceSetting finds among the price objects named in the calc
 * parameters; for the "sca" app the match goes through an actual-keycol mapping. For each keycol
 * still left, every BOM material row yields a detail message, and any message fails the check.
 * Unlike the expansion check, top-level product keycols are not excluded here.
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

// 未配置委外标准价目表
public class OutSourcePriceSettingChecker extends AbstractSingleCalcCheckAction {
	@Override
	public void doCheck() {
		CalcCheckContext context = getContext();
		// Precondition: the context params must hold "standCostCalcParam"; without it the check
		// returns and records nothing.
		Object obj = context.getParams().get("standCostCalcParam");
		if (obj == null) {
			return;
		}
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
		List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
		// 获取配置的委外BOM keycol
		Set<String> outSourceKeycols = new HashSet<>(10);
		Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16); // key:keycol 子BOM KEYCOL上层父IDS
		Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16); // key:子BOMID value:configBomInfo
		// The keycol-to-parent-ids map and the root-id map are built the same way as in the
		// expansion check, for the parent-path helper used below.
		for (ConfigBomInfo configBomInfo : configBomInfoList) {
			if (configBomInfo.isOutSource()) {
				outSourceKeycols.add(configBomInfo.getKeycol());// 需要检查价格的物料keycol
			}
			Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
			if (!configBomInfo.getPid().equals(0L)) {
				pids.add(configBomInfo.getPid());
			}
			if (configBomInfo.getPid().equals(0L)) {
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
		}

		// 获取指定委外的物料
		Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), Lists.newArrayList("C"));
		//委外级别和指定委外的全部计算
		outSourceKeycols.addAll(appointMats);

		// The "sca" app matches prices on mapped keycols. Example: out-source {A, B}, mapping A→A1
		// and B→B1, priced {A1}; then A is removed and only B stays to be reported.
		if ("sca".equals(standCostCalcParam.getAppNum())) {
			Map<String, String> actualKeycolMap = CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(), new ArrayList<>(outSourceKeycols));
			Set<String> outPriceKeycols = getOutPriceSetting(standCostCalcParam.getOutPriceObjIds(), new HashSet<>(actualKeycolMap.values()));
			Set<String> hasPriceKeycols = Sets.newHashSetWithExpectedSize(16);//需要移除的
			for (String purKeycol : outSourceKeycols) {//设置了价格的物料内码
				// A keycol missing from the mapping looks up null, and it is removed only if a
				// price row itself returned a null keycol.
				String actualKey = actualKeycolMap.get(purKeycol);
				if (outPriceKeycols.contains(actualKey)) {
					hasPriceKeycols.add(purKeycol);
				}
			}
			outSourceKeycols.removeAll(hasPriceKeycols);
		} else {

			// Other apps match price rows on the out-source keycols directly.
			Set<String> hasPriceKeycols = getOutPriceSetting(standCostCalcParam.getOutPriceObjIds(), outSourceKeycols);
			// 已设置委外价格的BOM
			outSourceKeycols.removeAll(hasPriceKeycols);
		}
		// If every keycol has a price, the check returns without touching the pass flag.
		if (CadEmptyUtils.isEmpty(outSourceKeycols)) {
			return;
		}

		// 获取委外BOM下的物料
		DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(outSourceKeycols);
		// 获取物料辅助属性信息
		Set<Long> auxptyIds = new HashSet<>(16);
		// The copy is scanned for auxiliary ids, so the original dataset is still unread for the
		// message loop below.
		DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
		while (cpDataSet.hasNext()) {
			Row row = cpDataSet.next();
			Long auxpty = row.getLong("auxproperty");
			if (!CadEmptyUtils.isEmpty(auxpty)) {
				auxptyIds.add(auxpty);
			}
		}
		cpDataSet.close();
		Map<Long, String> auxptyMap = new HashMap<>(16);
		Map<String, String> typeNameMap = new HashMap<>(16);
		Map<Long, String> auxpValueMap = new HashMap<>(16);
		// The three maps are filled as output parameters: auxiliary id to its JSON text, dimension
		// key to dimension name, and value id to display text.
		BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);

		// 遍历判断是否存在物料，若是不存在则去除。
		while (bomMatDataSetByKeyCol.hasNext()) {
			Row row = bomMatDataSetByKeyCol.next();
			String keycol = row.getString("keycol");
			Long material = row.getLong("material");
			Long auxpropId = row.getLong("auxproperty");
			Long configuredcode = row.getLong("configuredcode");
			// Rows without a material produce no message.
			if (CadEmptyUtils.isEmpty(material)) {
				continue;
			}
			String error = "";
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			// There are four message variants, chosen by whether the auxiliary property and the
			// configured code are present.
			if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredcode)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				// A skipped row adds no detail and so cannot fail the check on its own.
				if (value == null) {//辅助属性对象为空，跳过
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				// 维度名称：辅助属性名称
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					// A value made only of digits that matches a known value id is replaced by its
					// display text; other values are printed raw. Example: {"k":"12"} with k named
					// "Color" and 12 mapped to "Red" gives "Color:Red;", and the final ';' is cut
					// off before formatting.
					if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未维护产品委外标准价目表。",
						"OutSourcePriceSettingChecker_7", "macc-cad-algox"),
						row.getString("matnumber"), row.getString("matname"),
						auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
						row.getString("configuredcodenum"));
			} else if (!CadEmptyUtils.isEmpty(auxpropId)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				if (value == null) {//辅助属性对象为空，跳过
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				// 维度名称：辅助属性名称
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未维护产品委外标准价目表。", "OutSourcePriceSettingChecker_8", "macc-cad-algox"),
						row.getString("matnumber"), row.getString("matname"),
						auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
			} else if (!CadEmptyUtils.isEmpty(configuredcode)) {
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未维护产品委外标准价目表。", "OutSourcePriceSettingChecker_5", "macc-cad-algox"),
						row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum"));
			} else {
				// "物料“编码：%1$s；名称：%2$s”，未维护产品委外标准价目表。"
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未维护产品委外标准价目表。", "OutSourcePriceSettingChecker_6", "macc-cad-algox"),
						row.getString("matnumber"), row.getString("matname"));
			}
			// 计算部分部件成本则查询父级是否失败：存在失败不通过
			if (standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
				// This runs only in partial (current-level) calculation at check level "2". The
				// helper gets the parent map, the root map and the context's failed-product
				// keycols, with path empty and tempPath seeded with this keycol; nothing is read
				// back here.
				StringBuilder path = new StringBuilder();
				StringBuilder tempPath = new StringBuilder(keycol);
				StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
			}
			// The detail is recorded after the helper call, and every row that reaches here makes
			// the check fail below.
			detailinfo.setCheckDetailResult(error);
			this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
		}
		bomMatDataSetByKeyCol.close();
		// With no details the method returns early, leaving the pass flag and result text
		// unchanged.
		if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
			// 明细校验没有错误信息直接返回,"查看详情"
			return;
		}
		String result = ResManager.loadKDString("查看详情", "OutSourcePriceSettingChecker_1", "macc-cad-algox");
		this.getSingleCheckContext().setCheckResult(result);
		this.getSingleCheckContext().setPass(false);

	}

	/**
	 * Returns the keycols from outPriceKeyCols that occur on price objects whose id is in
	 * outPriceObjIds; the set merges duplicates. Ids are queried in chunks of 200000, so 450000
	 * ids mean three queries. An empty id list runs no query and returns an empty set, and then
	 * nothing is treated as priced.
	 */
	private Set<String> getOutPriceSetting(List<Long> outPriceObjIds, Set<String> outPriceKeyCols) {
		//设置了价格的物料
		Set<String> outPriceKeycols = Sets.newHashSet();
		List<List<Long>> partition = Lists.partition(outPriceObjIds, 200000);
		for (List<Long> purPriceObjIdList : partition) {
			// A price row counts only if both its id and its keycol are in the given collections.
			QFilter filter = new QFilter("id", "in", purPriceObjIdList);
			filter.and(new QFilter("keycol", "in", outPriceKeyCols));
			DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjsOnlyKeycol(filter.toArray());
			for (DynamicObject priceObj : outPriceObjs) {
				String keycol = priceObj.getString("keycol");
				outPriceKeycols.add(keycol);
			}
		}

		return outPriceKeycols;
	}
}
