/*
 * Finds materials in the standard cost calculation that are still not expanded to the most
 * detailed level, and fails the check with one message per material. Candidate keycols are the
 * config BOM entries marked as produced plus the appointed wizard materials, minus the top-level
 * products chosen for this run. The helper then loads BOM material rows for those keycols, and
 * every row with a non-empty material becomes a detail message. When the current level is being
 * calculated at check level "2", each failing keycol is traced up to its top-level products
 * through getCalcTopLevelMat.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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

public class SelfContMaterialToDetailChecker extends AbstractSingleCalcCheckAction {

	@Override
	public void doCheck() {
		CalcCheckContext context = this.getContext();
		// Without the calculation parameter the check returns before adding any detail or changing
		// the result.
		if (context.getParams().get("standCostCalcParam") == null) {
			return;
		}
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) this.getContext().getParams()
				.get("standCostCalcParam");
		List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
		// pidKeycols collects top-level product keycols to exclude, and produceKeycols collects
		// the candidate keycols to inspect.
		Set<String> pidKeycols = new HashSet<>(16);
		Set<String> produceKeycols = new HashSet<>(10);
		// Maps each keycol to the ids of its parent entries; together with idConfigBomMap
		// (top-level entries by id) it lets getCalcTopLevelMat climb from a failing keycol to its
		// top products.
		final Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
		Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
		for (ConfigBomInfo configBomInfo : configBomInfoList) {
			if (configBomInfo.isProduce()) {
				produceKeycols.add(configBomInfo.getKeycol());
			}
			// In a plain calculation (neither track nor default config), every entry with an empty
			// pid is a top-level product to exclude; for example, an entry with keycol K and no
			// pid puts K into pidKeycols.
			if ((!standCostCalcParam.isTrackCalc() && !standCostCalcParam.isDefaultConfigCalc())
					&& CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
				pidKeycols.add(configBomInfo.getKeycol());
			}
			// computeIfAbsent registers every keycol, so a top-level entry with pid 0 still gets
			// an empty parent set.
			Set<Long> parentIds = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(),
					p -> new HashSet<>());
			if (configBomInfo.getPid() != 0) {
				parentIds.add(configBomInfo.getPid());
			}
			// 只存顶层产品
			if (configBomInfo.getPid() == 0) {
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
		}

		// 跟踪号计算时，只存取选中的物料
		if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
			// In track or default-config calculation, only the selected ids that match a top-level
			// entry are excluded; any other ids are ignored.
			for (Long pid : standCostCalcParam.getBomPidsForTrackCalc()) {
				if (idConfigBomMap.containsKey(pid) && idConfigBomMap.get(pid) != null) {
					pidKeycols.add(idConfigBomMap.get(pid).getKeycol());
				}
			}
		}

		// The keycols that getAppointMat returns for the wizard scope with the filter list ["A"]
		// are added as extra candidates.
		Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(),
				Lists.newArrayList("A"));
		// 加入指定物料，并排除顶层产品
		produceKeycols.addAll(appointMats);
		// Removing after adding keeps a top-level product excluded even when it was also
		// appointed.
		produceKeycols.removeAll(pidKeycols);

		// With no candidates there is nothing to query, so the check ends with no details.
		if (CadEmptyUtils.isEmpty(produceKeycols)) {
			return;
		}
		DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(produceKeycols);
		// 辅助属性idset
		Set<Long> auxptyIds = new HashSet<>(16);
		// A copy is read first to gather auxiliary property ids, so the original dataset can still
		// be iterated after getMatAuxptyInfo fills the three lookup maps.
		DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
		while (cpDataSet.hasNext()) {
			Row row = cpDataSet.next();
			Long auxpty = row.getLong("auxproperty");
			if (!CadEmptyUtils.isEmpty(auxpty)) {
				auxptyIds.add(auxpty);
			}
		}
		cpDataSet.close();
		// 辅助属性 <id, 辅助属性json字符串>
		Map<Long, String> auxptyMap = new HashMap<>(16);
		// 辅助属性字段名称 <编码， name>
		Map<String, String> typeNameMap = new HashMap<>(16);
		// 辅助属性值 <value，value-name>
		Map<Long, String> auxpValueMap = new HashMap<>(16);
		// 获取辅助属性信息
		BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
		// The message variant depends on which values are non-empty: both auxiliary property and
		// configured code, only the auxiliary property, only the configured code, or neither.
		while (bomMatDataSetByKeyCol.hasNext()) {
			Row row = bomMatDataSetByKeyCol.next();
			String keycol = row.getString("keycol");
			Long material = row.getLong("material");
			Long auxpropId = row.getLong("auxproperty");
			Long configuredCode = row.getLong("configuredcode");
			// 物料为空的不处理
			if (CadEmptyUtils.isEmpty(material)) {
				continue;
			}

			String error = "";
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				// If no JSON is stored for the id, or parsing yields null, the row is skipped and
				// produces no message.
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				if (value == null) {
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				// Builds "name:value;" pairs, showing a numeric value by its display name when
				// auxpValueMap has it; for example, {"c1":"123"} with c1→Color and 123→Red gives
				// "Color:Red;".
				for (Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if (String.valueOf(val.getValue()).matches("[0-9]+")
							&& auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}
				// The substring up to the last ';' drops the trailing separator, so "Color:Red;"
				// is shown as "Color:Red".
				error = String.format(ResManager.loadKDString(
						"物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未展开到最明细。",
						"SelfContMaterialToDetailChecker_2", "macc-cad-algox",
						new Object[0]),
						row.getString("matnumber"), row.getString("matname"),
						auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
						row.getString("configuredcodenum"));
			} else if (!CadEmptyUtils.isEmpty(auxpropId)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);
				if (value == null) {
					continue;
				}
				StringBuilder auxStr = new StringBuilder();
				for (Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if (String.valueOf(val.getValue()).matches("[0-9]+")
							&& auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}
				error = String.format(ResManager.loadKDString(
						"物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未展开到最明细。",
						"SelfContMaterialToDetailChecker_3", "macc-cad-algox",
						new Object[0]),
						row.getString("matnumber"), row.getString("matname"),
						auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));

			} else if (!CadEmptyUtils.isEmpty(configuredCode)) {
				error = String.format(ResManager.loadKDString(
						"物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未展开到最明细。",
						"SelfContMaterialToDetailChecker_4", "macc-cad-algox",
						new Object[0]),
						row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum"));
			} else {
				error = String.format(ResManager.loadKDString(
						"物料“编码：%1$s；名称：%2$s”，未展开到最明细。",
						"SelfContMaterialToDetailChecker_5", "macc-cad-algox",
						new Object[0]),
						row.getString("matnumber"), row.getString("matname"));
			}
			detailinfo.setCheckDetailResult(error);
			this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
			// path starts empty and tempPath starts with the failing keycol; the context's
			// fail-product keycols are passed along for the trace.
			if (standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
				StringBuilder path = new StringBuilder();
				StringBuilder tempPath = new StringBuilder(keycol);
				StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap,
						this.getContext().getFailProductKeycols(), path, tempPath);

			}
		}
		// Both datasets are closed before the result is set: the copy after the first pass, the
		// original here.
		bomMatDataSetByKeyCol.close();
		// With no details the check keeps its result; otherwise it shows the "view details"
		// summary and fails.
		if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		String result = ResManager.loadKDString("查看详情",
				"SelfContMaterialToDetailChecker_1", "macc-cad-algox", new Object[0]);
		this.getSingleCheckContext().setCheckResult(result);
		this.getSingleCheckContext().setPass(false);
	}
}
