/*
 * Checks whether saved standard cost calculation records have already reached the configured
 * record count, when record saving is on and automatic replacement is off. Records of the cost
 * type, limited to the config BOM keycols, are grouped by material, auxiliary property, configured
 * code, track number, project, lot and keycol, and the records in each group are counted. A group
 * whose count reaches the limit becomes a detail message built by getErrorInfo. At check level
 * "2", when the current level is calculated, the failing keycol is traced up to its top-level
 * products.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * 核验已存在的标准成本计算档案数量是否达到计算参数中的档案套数
 */
public class StdCalcRecordCaseChecker extends AbstractSingleCalcCheckAction {

	@Override
	public void doCheck() {
		CalcCheckContext context = this.getContext();
		if (context.getParams().get("standCostCalcParam") == null) {
			return;
		}
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) this.getContext().getParams()
				.get("standCostCalcParam");
		// Nothing is checked when records are not saved, or when existing records are replaced
		// automatically.
		if (!standCostCalcParam.isSaveRecord()) {
			return;
		}
		if (standCostCalcParam.isAutoReplaceRecord()) {
			return;
		}
		// Maps each keycol to its parent ids and keeps top-level entries by id, which
		// getCalcTopLevelMat needs to climb from a failing keycol.
		final Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
		Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
		for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
			Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
			if (configBomInfo.getPid() != 0) {
				pids.add(configBomInfo.getPid());
			}
			if (configBomInfo.getPid() == 0) {
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
		}
		// 过滤出当前成本类型下相关BOM的计算档案
		QFilter filter = new QFilter("costtype", "=", standCostCalcParam.getCostTypeId());
		// With an empty config BOM list the filter stays on cost type only, so every record of
		// that cost type is counted.
		if (!CadEmptyUtils.isEmpty(configBomKeycolPidsMap)) {
			filter.and(new QFilter("keycol", "in", configBomKeycolPidsMap.keySet()));
		}
		// Aliased columns such as materialnumber and configuredcode carry the numbers that
		// getErrorInfo reads by these names.
		DataSet recordDataSet = QueryServiceHelper.queryDataSet("StdCalcRecordCaseChecker.doCheck",
				"cad_stdcalcrecord",
				"name,material,material.number materialnumber,material.name materialname,auxpty,configuredcode.number configuredcode,tracknumber.number tracknumber,project.number project,lot,keycol",
				new QFilter[] { filter }, null);
		// count("name") stores each group's size in the column "name"; for example, three records
		// sharing all grouped fields give one row with name = 3.
		DataSet dataSet = recordDataSet
				.groupBy(new String[] { "material", "materialnumber", "materialname", "auxpty", "configuredcode",
						"tracknumber", "project", "lot", "keycol" })
				.count("name").finish();
		// 辅助属性idset
		Set<Long> auxptyIds = new HashSet<>(16);
		// A copy collects each group's auxpty id, so the grouped dataset can still be iterated
		// after getMatAuxptyInfo fills the lookup maps.
		DataSet cpDataSet = dataSet.copy();
		while (cpDataSet.hasNext()) {
			Row row = cpDataSet.next();
			Long auxpty = row.getLong("auxpty");
			auxptyIds.add(auxpty);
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

		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			Integer recordCount = row.getInteger("name");
			// Uses >= so a group that has already reached the limit is flagged; with a limit of 2,
			// a count of 2 is flagged and a count of 1 is not.
			if (recordCount >= standCostCalcParam.getRecordCount()) {
				CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
				String errorInfo = getErrorInfo(row, auxptyMap, typeNameMap, auxpValueMap);
				// The message joins the material description with the configured record count.
				String error = String.format(
						ResManager.loadKDString("%1$s已存在%2$s套档案，请删除后进行计算。",
								"StdCalcRecordCaseChecker_2", "macc-cad-algox", new Object[0]),
						errorInfo, standCostCalcParam.getRecordCount());
				String keycol = row.getString("keycol");

				detailinfo.setCheckDetailResult(error);
				this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
				// 计算本层物料
				if (standCostCalcParam.isCalcCurLevel() && "2".equals(this.getSingleCheckContext().getCheckLevel())) {
					StringBuilder path = new StringBuilder();
					StringBuilder tempPath = new StringBuilder(keycol);
					StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap,
							this.getContext().getFailProductKeycols(), path, tempPath);
				}
			}
		}
		// The grouped dataset is closed first, then the queried record dataset it was built from.
		dataSet.close();
		recordDataSet.close();
		// With no details the check keeps its result; otherwise it sets the "view details" summary
		// and fails.
		if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		String result = ResManager.loadKDString("查看详情",
				"StdCalcRecordCaseChecker_1", "macc-cad-algox", new Object[0]);
		this.getSingleCheckContext().setCheckResult(result);
		this.getSingleCheckContext().setPass(false);

	}

	/**
	 * Collects the distinct keycol values of cad_bomsetting rows for the given cost type, using a
	 * plain query rather than a dataset.
	 */
	private Set<String> getAllKeyCols(Long costType) {
		QFilter filter = new QFilter("costtype", "=", costType);
		DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting", "keycol",
				new QFilter[] { filter });
		Set<String> keycols = new HashSet<>(200);
		for (DynamicObject bomSetting : bomSettings) {
			keycols.add(bomSetting.getString("keycol"));
		}
		return keycols;
	}

	/**
	 * Starts with the material number and name, then appends a segment only for each non-empty
	 * auxiliary property, configured code, track number, project and lot; for example, number M1,
	 * name Bolt and lot L5 give the code, name and lot segments followed by the closing quote.
	 */
	private String getErrorInfo(Row record, Map<Long, String> auxptyMap, Map<String, String> typeNameMap,
			Map<Long, String> auxpValueMap) {
		record.getLong("material");
		String number = record.getString("materialnumber");
		String name = record.getString("materialname");
		Long auxproperty = record.getLong("auxpty");
		String projectnum = record.getString("project");
		String tracknumbernum = record.getString("tracknumber");
		String configuredcodenum = record.getString("configuredcode");
		String lot = record.getString("lot");

		String error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s",
				"StdCalcRecordCaseChecker_3", "macc-cad-algox", new Object[0]), number, name);
		// The auxiliary segment is appended even when no JSON is found, leaving its text empty,
		// and here the trailing ';' is kept, so "Color:Red;" appears as is.
		if (!CadEmptyUtils.isEmpty(auxproperty)) {
			String auxValueStr = auxptyMap.get(auxproperty);
			JSONObject value = (JSONObject) JSON.parse(auxValueStr);
			StringBuilder auxStr = new StringBuilder();
			if (value != null) {
				for (Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if (String.valueOf(val.getValue()).matches("[0-9]+")
							&& auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}

			}
			error = error + String.format(ResManager.loadKDString("；辅助属性：%s",
					"StdCalcRecordCaseChecker_4", "macc-cad-algox", new Object[0]), auxStr);
		}
		if (!CadEmptyUtils.isEmpty(configuredcodenum)) {
			error = error + String.format(ResManager.loadKDString("；配置号：%s",
					"StdCalcRecordCaseChecker_5", "macc-cad-algox", new Object[0]),
					configuredcodenum);
		}

		if (!CadEmptyUtils.isEmpty(tracknumbernum)) {
			error = error + String.format(ResManager.loadKDString("；跟踪号：%s",
					"StdCalcRecordCaseChecker_6", "macc-cad-algox", new Object[0]),
					tracknumbernum);
		}

		if (!CadEmptyUtils.isEmpty(projectnum)) {
			error = error + String.format(ResManager.loadKDString("；项目号：%s",
					"StdCalcRecordCaseChecker_7", "macc-cad-algox", new Object[0]),
					projectnum);
		}

		if (!CadEmptyUtils.isEmpty(lot)) {
			error = error + String.format(ResManager.loadKDString("；批号：%s",
					"StdCalcRecordCaseChecker_8", "macc-cad-algox", new Object[0]), lot);
		}
		// The closing quote matches the opening quote in the StdCalcRecordCaseChecker_3 template.
		error = error + "”";
		return error;
	}
}
