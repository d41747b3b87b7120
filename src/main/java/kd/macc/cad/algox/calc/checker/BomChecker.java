/*
 * Checks that the materials covered by a standard cost calculation have BOM data, recording one
 * detail message per failing item in the single-check context. With scope type 0 it only adds one
 * generic message, and only when no BOM ids, purchased materials or config BOM infos were
 * supplied. Otherwise it gathers keycols from the config BOM tree and the wizard's product range,
 * loads material rows for them, resolves auxiliary property names and values, and formats a
 * message for each row. Any recorded detail marks the check as failed with a "view details"
 * result.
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

/**
 * @description: 检查Bom数据是否有效，如无效，则记录检查明细
 */
public class BomChecker extends AbstractSingleCalcCheckAction {
    /**
     * Reads its input from the shared context's params under "standCostCalcParam"; when that entry
     * is absent the method returns before touching the result, so the pass state is left as it
     * was.
     */
    @Override
    public void doCheck() {

        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }

        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        // Scope type 0 checks only whether any calculation input was given at all; every other
        // scope type checks material rows one by one.
        if (standCostCalcParam.getScopetype() == 0) {
            Set<Long> bomIdSet = standCostCalcParam.getBomIdSet();
            Set<String> calcPurMaterials = standCostCalcParam.getCalcPurMaterials();
            // Together the three returns let the error through only when the BOM id set, the
            // purchased materials and the config BOM list are all empty; a non-empty BOM id set
            // alone is enough to pass.
            if (CadEmptyUtils.isEmpty(bomIdSet) && !CadEmptyUtils.isEmpty(calcPurMaterials)) {
                return;
            }
            if (CadEmptyUtils.isEmpty(bomIdSet) && !CadEmptyUtils.isEmpty(standCostCalcParam.getConfigBomInfoList())) {
                return;
            }
            if (!CadEmptyUtils.isEmpty(bomIdSet)) {
                return;
            }
            // bomIdSet为空，且没有采购材料，需要检验物料BOM
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            String error = ResManager.loadKDString("请检查BOM/BOM设置数据是否正确。",
                "BomChecker_0", "macc-cad-algox");
            detailinfo.setCheckDetailResult(error);
            // Adding the detail is what later sets pass to false in the final block.
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);

        }else {
            // 除采购材料外所有Bom结构范围
            Set<String> proOVMaterialKcs = new HashSet<>(10);
            //  key：物品keycol，value：pid集合
            Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
            // key：configBom id ，value：configBom
            Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
            Set<String> pidKeycols = new HashSet<>(16);
            // A single pass over the config BOM nodes fills the check scope, the set of keycols
            // with an empty pid, the keycol-to-parent map and the top-level node map used for
            // tracing.
            for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
                if (!configBomInfo.isPurPrice()) {
                    // 非采购材料
                    proOVMaterialKcs.add(configBomInfo.getKeycol());
                }
                if (CadEmptyUtils.isEmpty(configBomInfo.getPid())){
                    // pid为空的物品
                    pidKeycols.add(configBomInfo.getKeycol());
                }
                // computeIfAbsent gives every keycol an entry, even a top-level one with an empty
                // set; nodes sharing a keycol merge their parent ids into one set.
                Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), k -> new HashSet<>());
                if (configBomInfo.getPid() != 0L) {
                    // 非最上层
                    pids.add(configBomInfo.getPid());
                }

                // Only nodes with pid 0 are stored, keyed by their own id, so getCalcTopLevelMat
                // can stop its upward trace at them.
                if (configBomInfo.getPid() == 0L) {
                    // 最上层
                    idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
                }
            }

           // 根据向导页计算对象指定的物料筛选（产品范围），查询出包含/不包含的BOM
            Set<String> appointMats = new HashSet<>(10);
            // 追踪计算或默认配置计算时不按类型过滤；否则只取"A"、"C"、"D"类型
            if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
                 appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), null);
            } else {
                 List<String> listEnabled = Lists.newArrayList("A", "C", "D");
                 appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), listEnabled);
            }
            // The scope becomes the union of non-purchase nodes and the appointed materials, so a
            // material in either source is checked.
            proOVMaterialKcs.addAll(appointMats);
            // 需要校验的BOM = 所有非采购组件 + 指定的产品范围物料，再去掉pid为空的物品
            proOVMaterialKcs.removeAll(pidKeycols);
            // An empty scope skips the query and leaves the result unchanged.
            if (CadEmptyUtils.isEmpty(proOVMaterialKcs)) {
                return;
            }

            // This data set must be closed; the outer finally closes it even if message building
            // throws.
            DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(proOVMaterialKcs);
            try {
            Set<Long> auxptyIds = new HashSet<>(16);
            // The rows are read twice, so a copy is consumed first to gather auxiliary property
            // ids and the original is kept for the message loop; the copy has its own finally.
            DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
            try {
            while (cpDataSet.hasNext()) {
                Row row = cpDataSet.next();
                Long auxpty = row.getLong("auxproperty");
                if (!CadEmptyUtils.isEmpty(auxpty)){
                    auxptyIds.add(auxpty);
                }
            }
            } finally {
                cpDataSet.close();
            }

            Map<Long, String> auxptyMap = new HashMap<>(16);
            Map<String, String> typeNameMap = new HashMap<>(16);
            Map<Long, String> auxpValueMap = new HashMap<>(16);
            // The three maps are filled as output arguments: id to auxiliary JSON text, type key
            // to type name, and value id to value text.
            BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);

            while (bomMatDataSetByKeyCol.hasNext()) {
                Row row = bomMatDataSetByKeyCol.next();
                String keycol = row.getString("keycol");
                Long material = row.getLong("material");
                Long auxpropId = row.getLong("auxproperty");
                Long configuredCode = row.getLong("configuredcode");
                // Rows without a material produce no message.
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                String error = "";
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                // The message variant depends on which of auxiliary property and configured code
                // are set: both, only the property, only the code, or neither.
                if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                    String auxValueStr = auxptyMap.get(auxpropId);
                    // A null parse result skips the row entirely, so that row records no message
                    // even though it has a material.
                    JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                    if (value == null) {
                        continue;
                    }
                    // Each entry appends "name:value;" and the last ';' is cut before formatting,
                    // so "Size:Large;Color:abc;" becomes "Size:Large;Color:abc".
                    StringBuilder auxStr = new StringBuilder();
                    for (Map.Entry<String, Object> val : value.entrySet()) {
                        auxStr.append(typeNameMap.get(val.getKey())).append(':');
                        // map中是否有这个值，因value有可能是文本
                        if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                            auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                        } else {
                            // 如果是文本输入，直接拼前台传入的值
                            auxStr.append(val.getValue()).append(';');
                        }
                    }
                    // "物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未获取到BOM。"
                    error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未获取到BOM。",
                            "BomChecker_2", "macc-cad-algox"),
                            row.getString("matnumber"), row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
                            row.getString("configuredcodenum"));
                } else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                    // Same auxiliary text building as the branch above, but the message carries no
                    // configured code.
                    String auxValueStr = auxptyMap.get(auxpropId);
                    JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                    if (value == null) {
                        continue;
                    }
                    StringBuilder auxStr = new StringBuilder();
                    for (Map.Entry<String, Object> val : value.entrySet()) {
                        auxStr.append(typeNameMap.get(val.getKey())).append(':');
                        // map中是否有这个值，因value有可能是文本
                        if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                            auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                        } else {
                            // 如果是文本输入，直接拼前台传入的值
                            auxStr.append(val.getValue()).append(';');
                        }
                    }
                    // "物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未获取到BOM。"
                    error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未获取到BOM。",
                            "BomChecker_3", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"),
                            auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
                } else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                    // Only the configured code is shown, using its number from the row rather than
                    // the id.
                    error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未获取到BOM。",
                                    "BomChecker_4", "macc-cad-algox"),
                            row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum")
                    );
                } else {
                    // 编码 名称  "物料“编码：%1$s；名称：%2$s”，未获取到BOM。"
                    error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未获取到BOM。",
                            "BomChecker_5", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"));
                }
                // Every row that reaches this point adds exactly one detail entry, whichever
                // message variant was chosen.
                detailinfo.setCheckDetailResult(error);
                getSingleCheckContext().getCheckDetailResult().add(detailinfo);

                // 计算当前层级且检查级别为2时，追溯到最上层产品并记入失败产品
                if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(keycol);
                    // path and tempPath are scratch builders for the upward walk through the
                    // parent map; the top-level keycols found are added to the context's shared
                    // fail-product set, which outlives this check.
                    StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
                }
            }
            } finally {
                bomMatDataSetByKeyCol.close();
            }

        }

        // Runs for both scope branches; a non-empty detail list turns the check into a failure
        // whose result text points the user to the details.
        if (!CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            // 查看详情
            String result = ResManager.loadKDString("查看详情",
                    "BomChecker_1", "macc-cad-algox");
            getSingleCheckContext().setCheckResult(result);
            getSingleCheckContext().setPass(false);
        }
    }

}
