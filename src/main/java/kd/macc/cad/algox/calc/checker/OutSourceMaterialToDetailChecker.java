/*
 * Checks that materials in out-sourced BOMs have been expanded to their most detailed level.
 * doCheck gathers keycols from the configured BOM list and the wizard's appointed materials, then
 * drops top-level product keycols. It reads the BOM material rows for the remaining keycols in two
 * passes. The first pass collects auxiliary-property ids for a batch lookup, and the second writes
 * one detail message per material row. Any message fails the check; with none, the pass state is
 * left as it was.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

// 委外物料未展开到最明细校验
public class OutSourceMaterialToDetailChecker extends AbstractSingleCalcCheckAction {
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
		Set<String> pidKeycols = new HashSet<>(16);
		Set<String> outSourceKeycols = new HashSet<>(10);
		Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16); // key:keycol 子BOM KEYCOL上层父IDS
		Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16); // key:子BOMID value:configBomInfo
		for (ConfigBomInfo configBomInfo : configBomInfoList) {
			if (configBomInfo.isOutSource()) {// 是否叶子勾选委外
				outSourceKeycols.add(configBomInfo.getKeycol());// 委外的BOM KEYCOL
			}
			// In ordinary calculation, entries with an empty pid are top-level products and are
			// excluded. Track and default-config calculation skip this and take the excluded
			// keycols from the id list further below.
			if (!standCostCalcParam.isTrackCalc() && !standCostCalcParam.isDefaultConfigCalc() && CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
				pidKeycols.add(configBomInfo.getKeycol());
			}
			// Each keycol gets an entry, so root keycols map to an empty set; only non-zero pids
			// are added. Root entries (pid 0) are indexed by their own id for the parent-path
			// helper.
			Set<Long> parentIds = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
			if (!configBomInfo.getPid().equals(0L)) {
				parentIds.add(configBomInfo.getPid());
			}
			if (configBomInfo.getPid().equals(0L)) {
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
		}
		//追溯展开项
		if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
			// Only ids that belong to root entries can be resolved here; any other id in the list
			// is ignored.
			for (Long pid : standCostCalcParam.getBomPidsForTrackCalc()) {
				if (idConfigBomMap.containsKey(pid) && idConfigBomMap.get(pid) != null) {
					pidKeycols.add(idConfigBomMap.get(pid).getKeycol());
				}
			}
		}
		// 获取指定委外的物料
		Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), Lists.newArrayList("C"));
		//委外级别和指定委外的全部计算
		outSourceKeycols.addAll(appointMats);

		// Example: out-source {A, B}, appointed {C}, excluded roots {A} leaves {B, C} to check.
		outSourceKeycols.removeAll(pidKeycols);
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
				// A skipped row adds no detail, so on its own it cannot fail the check.
				if (value == null) {//辅助属性对象为空，跳过
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				// 维度名称：辅助属性名称
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					// A value made only of digits that matches a known value id is replaced by its
					// display text; other values are printed raw. Example: {"k":"12"} with k named
					// "Color" and 12 mapped to "Red" builds "Color:Red;", and the text after the
					// last ';' is then cut off, giving "Color:Red".
					if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未展开到最明细。",
						"OutSourceMaterialToDetailChecker_2", "macc-cad-algox"),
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
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未展开到最明细。", "OutSourceMaterialToDetailChecker_3", "macc-cad-algox"),
						row.getString("matnumber"), row.getString("matname"),
						auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
			} else if (!CadEmptyUtils.isEmpty(configuredcode)) {
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未展开到最明细。", "OutSourceMaterialToDetailChecker_4", "macc-cad-algox"),
						row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum"));
			} else {
				// "物料“编码：%1$s；名称：%2$s”，未展开到最明细。"
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未展开到最明细。", "OutSourceMaterialToDetailChecker_5", "macc-cad-algox"),
						row.getString("matnumber"), row.getString("matname"));
			}
			detailinfo.setCheckDetailResult(error);
			// Each row that reaches here is recorded, so any out-sourced BOM material row with a
			// material fails the check.
			this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);

			// 计算部分部件成本则查询父级是否失败：存在失败不通过
			if (standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
				StringBuilder path = new StringBuilder();
				StringBuilder tempPath = new StringBuilder(keycol);
				StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
			}
		}
		bomMatDataSetByKeyCol.close();
		// With no details the method returns early and does not touch the pass flag or the result
		// text.
		if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
			// 明细校验没有错误信息直接返回,"查看详情"
			return;
		}
		String result = ResManager.loadKDString("查看详情", "OutSourceMaterialToDetailChecker_1", "macc-cad-algox");
		this.getSingleCheckContext().setCheckResult(result);
		// The failing result shows the "view details" text, and the detail list holds the
		// per-material messages.
		this.getSingleCheckContext().setPass(false);
	}
}
