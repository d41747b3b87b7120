/*
 * Checks, before a standard cost calculation, that each purchased material in the configured BOM
 * has a purchase price setting or a purchase cost record, and reports each one that has neither.
 * doCheck reads the StandCostCalcParam from the check context and collects purchased keycols,
 * leaving out customer-supplied ones and adding the explicit purchase materials. It then removes
 * the keycols found by getPurPriceSetting and by getPurPriceSettingKeyCols. The remaining keycols
 * are expanded into material rows, and each row yields one localized error shaped by its auxiliary
 * property and configured code. If the check detail list is non-empty at the end, the single check
 * is marked failed.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
import kd.macc.cad.common.utils.LogUtils;

/**
 * 采购价格设置检查实现类
 */
public class PurPricesSettingChecker extends AbstractSingleCalcCheckAction {

	private static Log logger = LogFactory.getLog(PurPricesSettingChecker.class);

	@Override
	public void doCheck() {

		// 获取核算参数
		CalcCheckContext context = getContext();
		// Without the parameter the check returns before recording anything, so the pass state is
		// left as it was.
		if (context.getParams().get("standCostCalcParam") == null) {
			return;
		}
		StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");

		// 构造核算维度--采购价格数据集合
		Set<String> purKeycols = new HashSet<>(10);
		// Maps each keycol to the parent ids of its BOM nodes. Together with idConfigBomMap, which
		// holds root nodes (pid 0) by id, it lets getCalcTopLevelMat walk up from a failing
		// keycol.
		Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
		Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
		for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {

			if (configBomInfo.isPurPrice()) {
				// 排除甲供物料
				if (standCostCalcParam.getCustomSuppliedMaterials().contains(configBomInfo.getKeycol())) {
					// This continue also skips the parent-map updates below, so excluded
					// customer-supplied nodes never enter configBomKeycolPidsMap or
					// idConfigBomMap.
					continue;
				}
				purKeycols.add(configBomInfo.getKeycol());
			}

			// computeIfAbsent registers every keycol it reaches, so a root keycol maps to an empty
			// set rather than being absent.
			Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), key -> new HashSet<>());
			if (configBomInfo.getPid() != 0) {
				pids.add(configBomInfo.getPid());
			}

			if (configBomInfo.getPid() == 0) {
				idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
			}
		}

		// 拼装采购价格设置和采购成本设置
		purKeycols.addAll(standCostCalcParam.getCalcPurMaterials());
		Set<String> nofoundKeycols = null;
		DataSet bomMatDataSetByKeyCol = null;

		logger.info("standCostCalcParam.getPruPriceObjIds():{}", standCostCalcParam.getPruPriceObjIds());
		// In the "sca" branch, keycols are translated through getActualKeycolMap before lookup,
		// and missing ones are collected under their translated key.
		if ("sca".equals(standCostCalcParam.getAppNum())) {
			Map<String, String> actualKeycolMap = CalcPriceHelper.getActualKeycolMap(standCostCalcParam.getCostTypeId(),
					new ArrayList<>(purKeycols));
			logger.info("considerCalcDimen1 actualKeycolMap:{},{},{}", actualKeycolMap, actualKeycolMap.keySet(),
					actualKeycolMap.values());
			Set<String> purPriceKeycols = getPurPriceSetting(standCostCalcParam.getPruPriceObjIds(),
					new HashSet<>(actualKeycolMap.values()));
			logger.info("considerCalcDimen1 purPriceKeycols:{}", purPriceKeycols);
			nofoundKeycols = Sets.newHashSetWithExpectedSize(16);
			for (String purKeycol : purKeycols) {
				String actualKey = actualKeycolMap.get(purKeycol);
				if (purPriceKeycols.contains(actualKey)) {
					continue;
				}
				nofoundKeycols.add(actualKey);
			}

			// Each early return here and below leaves the check passing, because no detail has
			// been added.
			if (CadEmptyUtils.isEmpty(nofoundKeycols)) {
				return;
			}
			Set<String> purMatCostInfoKeyCols = getPurPriceSettingKeyCols(standCostCalcParam.getPurMatCostInfoMap(),
					nofoundKeycols);
			// For example, with purKeycols {A,B,C}, where price settings cover A and cost info
			// covers B, nofoundKeycols ends as {C}, and only C's material rows are reported.
			nofoundKeycols.removeAll(purMatCostInfoKeyCols);
			if (nofoundKeycols.isEmpty()) {
				return;
			}
			bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nofoundKeycols);
		} else {
			// Outside "sca", raw keycols are compared directly, with no translation.
			nofoundKeycols = Sets.newHashSet(purKeycols);
			Set<String> purPriceKeycols = getPurPriceSetting(standCostCalcParam.getPruPriceObjIds(), purKeycols);
			nofoundKeycols.removeAll(purPriceKeycols);

			Set<String> purMatCostInfoKeyCols = getPurPriceSettingKeyCols(standCostCalcParam.getPurMatCostInfoMap(),
					nofoundKeycols);
			nofoundKeycols.removeAll(purMatCostInfoKeyCols);

			// The merge only feeds the log below.
			purPriceKeycols.addAll(purMatCostInfoKeyCols);
			LogUtils.logInfoIdColl("PurPricesSettingChecker-considerCalcDimen0", logger, "purPriceKeycols",
					purPriceKeycols);
			LogUtils.logInfoIdColl("PurPricesSettingChecker-considerCalcDimen0", logger, "purMatCostInfoKeyCols",
					purMatCostInfoKeyCols);
			if (nofoundKeycols.isEmpty()) {
				return;
			}

			bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nofoundKeycols);
		}

		// 取出辅助属性
		Set<Long> auxptyIds = new HashSet<>(16);
		// The copy is read once to gather auxiliary property ids, which leaves the original data
		// set unread for the reporting loop below.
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

		// Fills three maps: auxptyMap from property id to a JSON string, typeNameMap from JSON key
		// to type name, and auxpValueMap from value id to display value.
		BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
		while (bomMatDataSetByKeyCol.hasNext()) {
			Row row = bomMatDataSetByKeyCol.next();

			String keycol = row.getString("keycol");
			Long material = row.getLong("material");
			Long auxpropId = row.getLong("auxproperty");
			Long configuredCode = row.getLong("configuredcode");

			// Rows without a material produce no error.
			if (CadEmptyUtils.isEmpty(material)) {
				continue;
			}

			String error = "";
			CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
			// There are four message variants, chosen by whether the auxiliary property and the
			// configured code are present.
			if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);

				// When the JSON string is missing or parses to null, the row is skipped and
				// nothing is reported for it.
				if (value == null) {
					continue;
				}

				StringBuilder auxStr = new StringBuilder();
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					// A purely numeric value that is a known value id is shown as its display
					// value; any other value is printed as it is. For example, an entry whose
					// key's type name is T and whose value 123 maps to "Red" appends "T:Red;".
					if (String.valueOf(val.getValue()).matches("[0-9]+")
							&& auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}

				// The substring cuts the string at its last ';', which drops the trailing
				// separator left by the loop.
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未获取到有效成本。",
						"PurPricesSettingChecker_13", "macc-cad-algox", new Object[0]), row.getString("matnumber"),
						row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
						row.getString("configuredcodenum"));

			} else if (!CadEmptyUtils.isEmpty(auxpropId)) {
				// Same formatting as the branch above, but the message has no configured-code
				// part.
				String auxValueStr = auxptyMap.get(auxpropId);
				JSONObject value = (JSONObject) JSON.parse(auxValueStr);

				if (value == null) {
					continue;
				}

				StringBuilder auxStr = new StringBuilder();
				for (Map.Entry<String, Object> val : value.entrySet()) {
					auxStr.append(typeNameMap.get(val.getKey())).append(':');
					if (String.valueOf(val.getValue()).matches("[0-9]+")
							&& auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
						auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
					} else {
						auxStr.append(val.getValue()).append(';');
					}
				}

				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未获取到有效成本。",
						"PurPricesSettingChecker_14", "macc-cad-algox", new Object[0]), row.getString("matnumber"),
						row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));

			} else if (!CadEmptyUtils.isEmpty(configuredCode)) {
				// Only a configured code is present, so its number is read from the row's
				// configuredcodenum column.
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未获取到有效成本。",
						"PurPricesSettingChecker_15", "macc-cad-algox", new Object[0]), row.getString("matnumber"),
						row.getString("matname"), row.getString("configuredcodenum"));
			} else {
				error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未获取到有效成本。",
						"PurPricesSettingChecker_16", "macc-cad-algox", new Object[0]), row.getString("matnumber"),
						row.getString("matname"));
			}

			detailinfo.setCheckDetailResult(error);
			getSingleCheckContext().getCheckDetailResult().add(detailinfo);

			// Tracing runs only when the current level is being calculated and the check level is
			// "2". It hands getCalcTopLevelMat the parent maps built above and the context's
			// failed-product keycol set.
			if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
				StringBuilder path = new StringBuilder();
				StringBuilder tempPath = new StringBuilder(keycol);
				StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap,
						getContext().getFailProductKeycols(), path, tempPath);
			}
		}
		bomMatDataSetByKeyCol.close();

		// The check result and pass flag are set only when the detail list is non-empty.
		if (CadEmptyUtils.isEmpty((List) getSingleCheckContext().getCheckDetailResult())) {
			return;
		}

		String result = ResManager.loadKDString("查看详情", "PurPricesSettingChecker_4", "macc-cad-algox", new Object[0]);
		getSingleCheckContext().setCheckResult(result);
		getSingleCheckContext().setPass(false);

	}

	/**
	 * 获取采购价格设置
	 */
	private Set<String> getPurPriceSetting(List<Long> purPriceObjIds, Set<String> purPriceKeyCols) {
		Set<String> purPriceKeycols = Sets.newHashSet();
		// Ids are queried in chunks of 200000 to keep each IN list bounded, and the keycols from
		// all chunks are merged into one set.
		for (List<Long> purPriceObjIdList : Lists.partition(purPriceObjIds, 200000)) {
			QFilter filter = new QFilter("id", "in", purPriceObjIdList);
			filter.and(new QFilter("keycol", "in", purPriceKeyCols));
			DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjsOnlyKeycol(filter.toArray());
			for (DynamicObject priceObj : purPriceObjs) {
				String keycol = priceObj.getString("keycol");
				purPriceKeycols.add(keycol);
			}
		}
		// Returns only those requested keycols that have a price record among the given ids, so
		// any keycol not returned counts as missing.
		return purPriceKeycols;
	}

	/**
	 * Returns the keycols in notFoundSet that have a material cost record among the map's values.
	 * It runs a single query without chunking, and the set removes duplicate ids.
	 */
	private Set<String> getPurPriceSettingKeyCols(Map<String, Long> purMatCostInfoMap, Set<String> notFoundSet) {
		Set<String> purPriceKeycols = Sets.newHashSet();
		QFilter filter = new QFilter("id", "in", Sets.newHashSet(purMatCostInfoMap.values()));
		filter.and(new QFilter("keycol", "in", notFoundSet));
		DynamicObjectCollection purPriceObjs = StdCalculateHelper.getMatCostInfoObjsOnlyKeycol(filter.toArray());
		for (DynamicObject priceObj : purPriceObjs) {
			String keycol = priceObj.getString("keycol");
			purPriceKeycols.add(keycol);
		}
		return purPriceKeycols;
	}

}
