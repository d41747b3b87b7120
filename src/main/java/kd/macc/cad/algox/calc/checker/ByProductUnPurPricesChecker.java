/*
 * Fails the pre-calculation check when a by-product whose cost should come from the material
 * standard price list has no price list row in force for the current cost type. It gathers every
 * by-product keycol from the parameter's price-list by-product map and removes those found in an
 * effective cad_purprices row with status "C". Each remaining keycol is described from cad_keycol
 * by material number and name, plus any auxiliary property, configured code, track number, project
 * and lot. In top-level or multi-level mode it also passes the main products owning those
 * by-products to the shared top-level helper with the context's fail-product collection.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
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
 * 标准成本计算前 -联副产品未执行设置物料标准价目表
 */
public class ByProductUnPurPricesChecker extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        // Without a standard cost calculation parameter there is nothing to check, so the method
        // returns and leaves pass and result untouched.
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = standCostCalcParam.getMainAndCoByProductWithPurPriceMap();
        // 无联副产品数据 直接返回
        if (CadEmptyUtils.isEmpty(mainAndCoByProductWithPurPriceMap)) {
            return;
        }
        // Outer keys are main product keycols and inner keys are by-product keycols; only inner
        // keys are gathered, so a by-product shared by two main products is queried once.
        Set<String> byProducts = new HashSet<>(10);
        for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()) {
            Map<String, BigDecimal> value = entry.getValue();
            byProducts.addAll(value.keySet());
        }
        // 查询当前生效的物料标准价目表
        Date now = new Date();
        Long costTypeId = standCostCalcParam.getCostTypeId();
        // A price row counts only if it is in force right now: the cost type matches, the
        // effective date is at or before now, the expiry date is strictly after now and the bill
        // status is "C". A row whose expiry date equals now is already out.
        QFilter qFilter =  new QFilter("keycol", "in", byProducts);
        qFilter.and("costtype", "=", costTypeId).and("effectdate", "<=", now).and("expdate", ">", now).and("billstatus", "=","C");
        DataSet purDataSet = QueryServiceHelper.queryDataSet("ByProductUnPurPricesChecker_2", "cad_purprices",
                "costtype,keycol,material.id purMatId", new QFilter[] { qFilter }, null);
        Set<String> hasPriceByProducts = new HashSet<>(10);
        // The dataset is closed in finally, so it is released even when reading a row throws.
        try {
            while (purDataSet.hasNext()) {
                Row row = purDataSet.next();
                hasPriceByProducts.add(row.getString("keycol"));
            }
        } finally {
            purDataSet.close();
        }
        // What remains are by-products with no effective price row; if none remain, the check ends
        // without recording anything.
        byProducts.removeAll(hasPriceByProducts);
        if (CadEmptyUtils.isEmpty(byProducts)) {
            return;
        }
        QFilter filter4 = new QFilter("keycol", "in", byProducts);
        // Loads display fields for the unpriced keycols; a keycol missing from cad_keycol produces
        // no detail line.
        DynamicObjectCollection keycolDyos = QueryServiceHelper.query("cad_keycol","material.number matnumber,material.name matname,"
                + "auxproperty,project.number project,tracknumber.number tracknumber,configuredcode.number configuredcode,lot", new QFilter[] { filter4 });
        if(CadEmptyUtils.isEmpty(keycolDyos)) {
            return;
        }
        Set<Long> auxptyIds = new HashSet<>(10);
        for(DynamicObject keyColDyo : keycolDyos) {
            auxptyIds.add(keyColDyo.getLong("auxproperty"));
        }
        Map<Long, String> auxptyMap = new HashMap<>(16);
        Map<String, String> typeNameMap = new HashMap<>(16);
        Map<Long,String> auxpValueMap = new HashMap<>(16);
        // The helper fills the three maps in place. Below they are read as auxiliary property id
        // to JSON text, JSON key to type name, and numeric value id to display value.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
        // 检查报告结果描述
        String checkDesc = ResManager.loadKDString("请维护副产品的物料标准价目表。",
                "ByProductUnPurPricesChecker_0", CheckerConstant.CAD_ALGOX, new Object[0]);
        String unCheckDesc = ResManager.loadKDString("物料“%s”对应副产品从物料标准价目表取数，但未找到对应的物料标准价目表。",
                "ByProductUnPurPricesChecker_9", CheckerConstant.CAD_ALGOX, new Object[0]);
        String number = ResManager.loadKDString("编码：","ByProductUnPurPricesChecker_7", CheckerConstant.CAD_ALGOX, new Object[0]);
        String name = ResManager.loadKDString("；名称：","ByProductUnPurPricesChecker_8", CheckerConstant.CAD_ALGOX, new Object[0]);
        for(DynamicObject keycolDyo : keycolDyos) {
            String matNumber = keycolDyo.getString("matnumber");
            String matName = keycolDyo.getString("matname");
            Long auxproperty = keycolDyo.getLong("auxproperty");
            String configuredcode = keycolDyo.getString("configuredcode");
            String tracknumber = keycolDyo.getString("tracknumber");
            String project = keycolDyo.getString("project");
            String lot = keycolDyo.getString("lot");
            StringBuilder desc = new StringBuilder();
            desc.append(number);
            desc.append(matNumber);
            desc.append(name);
            desc.append(matName);
            // A keycol with an auxiliary property appends it. If its JSON text parses to null, the
            // whole keycol is skipped and gets no detail line, not just the auxiliary part.
            if(!CadEmptyUtils.isEmpty(auxproperty)) {
                String auxValueStr = auxptyMap.get(auxproperty);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if(value == null){
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String,Object> auxEntry: value.entrySet()) {
                    auxStr.append(typeNameMap.get(auxEntry.getKey())).append(':');
                    // A value made only of digits that is a key of auxpValueMap is shown by its
                    // mapped text, and anything else is shown as is; e.g. JSON {"A":"15"} with
                    // type name X for A and 15 mapped to V appends X:V;.
                    if(String.valueOf(auxEntry.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(auxEntry.getValue().toString()))){
                        auxStr.append(auxpValueMap.get(Long.parseLong(auxEntry.getValue().toString()))).append(';');
                    }else{
                        auxStr.append(auxEntry.getValue()).append(';');
                    }
                }
                desc.append(String.format(ResManager.loadKDString("；辅助属性：%s", "ByProductUnPurPricesChecker_2", CheckerConstant.CAD_ALGOX, new Object[0]), auxStr));
            }
            if(!CadEmptyUtils.isEmpty(configuredcode)) {
                desc.append(String.format(ResManager.loadKDString("；配置号：%s", "ByProductUnPurPricesChecker_3", CheckerConstant.CAD_ALGOX, new Object[0]), configuredcode));
            }
            if(!CadEmptyUtils.isEmpty(tracknumber)) {
                desc.append(String.format(ResManager.loadKDString("；跟踪号：%s", "ByProductUnPurPricesChecker_4", CheckerConstant.CAD_ALGOX, new Object[0]), tracknumber));
            }
            if(!CadEmptyUtils.isEmpty(project)) {
                desc.append(String.format(ResManager.loadKDString("；项目号：%s", "ByProductUnPurPricesChecker_5", CheckerConstant.CAD_ALGOX, new Object[0]), project));
            }
            if(!CadEmptyUtils.isEmpty(lot)) {
                desc.append(String.format(ResManager.loadKDString("；批号：%s", "ByProductUnPurPricesChecker_6", CheckerConstant.CAD_ALGOX, new Object[0]), lot));
            }
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            // The assembled description fills the single %s of the uncheck message, giving one
            // detail entry per keycol row.
            info.setCheckDetailResult(String.format(unCheckDesc,desc.toString()));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // If every row was skipped, no detail exists and the check returns without being marked
        // failed.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        // 顶层标\\多层标校验
        if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
            // Builds the config BOM lookup for the helper. Each keycol maps to its non-zero parent
            // ids, with roots keeping an empty set, and only root entries (pid 0) are indexed by
            // id.
            Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
            Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
            for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
                Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), k -> new HashSet<>());
                if (configBomInfo.getPid() != 0) {
                    pids.add(configBomInfo.getPid());
                }
                if (configBomInfo.getPid() == 0) {
                    idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
                }
            }
            // 未执行设置标准价目表的物料
            Set<String> noPassKeycols = new HashSet<>(10);
            // Picks the main products that own at least one by-product left without a price, so
            // tracing starts from the main product rather than the by-product.
            for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithPurPriceMap.entrySet()) {
                Map<String, BigDecimal> value = entry.getValue();
                for (String byProduct : byProducts) {
                    if(value.containsKey(byProduct)){
                        noPassKeycols.add(entry.getKey());
                    }
                }
            }
            for (String keycol : noPassKeycols) {
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(keycol);
                // path and tempPath are local and dropped after each call; the context's
                // fail-product keycol collection is the argument that outlives the loop.
                StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
            }
        }
        // Reached only when at least one detail was recorded; the summary asks the user to
        // maintain by-product price lists.
        getSingleCheckContext().setPass(false);
        getSingleCheckContext().setCheckResult(checkDesc);
    }
}
