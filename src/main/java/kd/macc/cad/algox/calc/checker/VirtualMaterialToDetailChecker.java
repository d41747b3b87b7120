/*
 * Reports materials in a standard-cost trial calculation that are marked virtual or picked by the
 * wizard's material scope; the message states each one was not expanded to the most detailed
 * level. doCheck reads the calculation parameter from the check context and collects candidate
 * keycols. It drops the keycols of the selected or top-level parent items, then loads the BOM
 * material rows for what remains. After resolving auxiliary property names, it writes one detail
 * message per row into the single-check context and fails the check when that context holds any
 * detail.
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

public class VirtualMaterialToDetailChecker extends AbstractSingleCalcCheckAction {
    @Override
    public void doCheck() {
        CalcCheckContext context = this.getContext();
        // The parameter is present only for a trial calculation; returning here leaves the
        // single-check context's pass flag and results as they were.
        if (context.getParams().get("standCostCalcParam") == null) {
            // 未传入该参数，无需检查
            return;
        }
        // 1、根据试算的数据源去检查数据
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) this.getContext().getParams().get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        // 排除母件构成的物料
        Set<String> pidKeycols = new HashSet<>(16);
        // 有效的标记虚拟件的物料去掉领料包含的物料，只需要这些没有被领用且标记为虚拟件的物料
        Set<String> virtualKeycols = new HashSet<>(10);
        // keycol对应的所有母件
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        // id对应的配置清单的行
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        // One pass builds every lookup: virtual keycols, keycols to exclude, each keycol's set of
        // non-zero parent ids, and top-level rows indexed by id. A keycol that appears under
        // parents 11 and 12 ends with the set {11, 12}.
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            if (configBomInfo.isVirtual()) {
                virtualKeycols.add(configBomInfo.getKeycol());
            }
            // 非追溯算且非指定配置子项时，没有母件的物料无需检查
            if (!standCostCalcParam.isTrackCalc() && !standCostCalcParam.isDefaultConfigCalc() && CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
                pidKeycols.add(configBomInfo.getKeycol());
            }
            Set<Long> parentIds = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            if (configBomInfo.getPid().longValue() != 0) {
                parentIds.add(configBomInfo.getPid());
            }
            // Only rows with pid 0 are indexed, so both the selected-parent lookup below and the
            // upward trace can resolve only top-level rows.
            if (configBomInfo.getPid().longValue() == 0) {
                idConfigBomMap.put(configBomInfo.getId(),configBomInfo);
            }
        }
        // In trace or default-config mode, the excluded keycols come from the selected parent ids
        // instead. These ids are matched against top-level rows only, so an id that is not a
        // top-level row is ignored.
        if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
            // 指定的母件对应的物料无需检查
            for (Long pid : standCostCalcParam.getBomPidsForTrackCalc()) {
                if (idConfigBomMap.containsKey(pid) && idConfigBomMap.get(pid) != null) {
                    pidKeycols.add(idConfigBomMap.get(pid).getKeycol());
                }
            }
        }

        // 根据对象范围指定的物料也加入检查
        Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), Lists.newArrayList("D"));
        // Scope entries of type "D" add materials even when they are not flagged virtual; this
        // happens before the exclusion, so selected parents are still removed from them.
        virtualKeycols.addAll(appointMats);


        // 2、排除领料构成的物料，只保留有效的需要检查的虚拟物料
        virtualKeycols.removeAll(pidKeycols);
        // With nothing left to check, the method returns before any query and the pass state is
        // unchanged.
        if (CadEmptyUtils.isEmpty(virtualKeycols)) {
            return;
        }

        // 3、根据检查范围模式去检查，
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(virtualKeycols);

        // 获取辅助属性名称
        Set<Long> auxptyIds = new HashSet<>(16);
        // A copy is drained first to gather auxiliary property ids, so the original dataset is
        // still unread for the main loop.
        DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
        while (cpDataSet.hasNext()) {
            Row row = cpDataSet.next();
            Long auxpty = row.getLong("auxproperty");

            if (CadEmptyUtils.isEmpty(auxpty)) {
                continue;
            }
            auxptyIds.add(auxpty);
        }
        cpDataSet.close();

        // 辅助属性id-辅助属性json字符串
        Map<Long, String> auxptyMap = new HashMap<>(16);
        // 类型id - 类型名称
        Map<String, String> typeNameMap = new HashMap<>(16);
        // 值id - 值类型
        Map<Long, String> auxpValueMap = new HashMap<>(16);
        // 获取物料辅助属性信息
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);

        // The three lookup maps are filled before this loop because every message needs them. Each
        // row with a material yields exactly one detail entry, and the message variant depends on
        // which of auxiliary property and configured code are set.
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            Long material = row.getLong("material");
            Long auxpropId = row.getLong("auxproperty");
            Long configuredcode = row.getLong("configuredcode");
            if (CadEmptyUtils.isEmpty(material)){
                continue;
            }
            //错误提示：物料“编码：${物料编码}；名称：${物料名称}；辅助属性：${辅助属性信息}；配置号：${配置号信息}”，未展开到最明细。
            String error = "";
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredcode)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                // A row whose auxiliary property JSON parses to null is skipped with no detail
                // entry. Each JSON entry becomes type:value; and a numeric value is replaced by
                // its name from auxpValueMap when known. For example, {"101":"5"}, with type 101
                // named Color and value 5 named Red, gives Color:Red; and the trailing semicolon
                // is cut before formatting.
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap
                            .containsKey(Long.parseLong(val.getValue().toString()))) {
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    } else {
                        auxStr.append(val.getValue()).append(';');
                    }
                }
                error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未展开到最明细。",
                        "VirtualMaterialToDetailChecker_2", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")), row.getString("configuredcodenum"));
            } else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap
                            .containsKey(Long.parseLong(val.getValue().toString()))) {
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    } else {
                        auxStr.append(val.getValue()).append(';');
                    }
                }
                error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未展开到最明细。",
                        "VirtualMaterialToDetailChecker_3", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
            } else if (!CadEmptyUtils.isEmpty(configuredcode)) {
                error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未展开到最明细。",
                        "VirtualMaterialToDetailChecker_4", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum"));
            } else {
                error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未展开到最明细。",
                        "VirtualMaterialToDetailChecker_5", "macc-cad-algox"), row.getString("matnumber"), row.getString("matname"));
            }
            detailinfo.setCheckDetailResult(error);
            this.getSingleCheckContext().getCheckDetailResult().add(detailinfo);
            // The trace to the top-level material runs only for current-level calculation at check
            // level "2". It walks configBomKeycolPidsMap upward from this keycol through the
            // top-level rows in idConfigBomMap and passes along the context's failed product
            // keycols. path and tempPath are local and are dropped afterwards.
            if (standCostCalcParam.isCalcCurLevel()) {
                if ("2".equals(this.getSingleCheckContext().getCheckLevel())) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(keycol);
                    // 当前分析的物料的keycol上溯到最上层的keycol
                    StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, context.getFailProductKeycols(), path, tempPath);
                }
            }
        }
        bomMatDataSetByKeyCol.close();
        // The whole detail list of the single-check context is tested, so any entry there makes
        // the check fail with a see-details summary.
        if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return ;
        }
        String result = ResManager.loadKDString("查看详情", "VirtualMaterialToDetailChecker_1", "macc-cad-algox");
        this.getSingleCheckContext().setCheckResult(result);
        this.getSingleCheckContext().setPass(false);
    }
}
