/*
 * Fails the pre-calculation check when a by-product from the parameter's without-BOM map is listed
 * under more than one main product, since its standard cost would then not be unique. The map is
 * inverted to by-product to main products, and material number and name for each shared by-product
 * and its main products are loaded in one query. One detail line per shared by-product names all
 * of its main products. In top-level or multi-level mode, each offending main product is also
 * passed to the shared top-level helper with the context's fail-product collection.
 */
package kd.macc.cad.algox.calc.checker;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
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
 * <B>描述 : 标准成本计算前检查: 联副产品被多物料选中校验</B>
 */
public class ByProductsRefMultMatChecker extends AbstractSingleCalcCheckAction {
   
    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = standCostCalcParam.getMainAndCoByProductWithOutBomMap();
        // 无联副产品数据 直接返回
        if (CadEmptyUtils.isEmpty(mainAndCoByProductWithOutBomMap)) {
            return;
        }
        // Inverts the map: when main products M1 and M2 both list by-product B, the entry becomes
        // B -> {M1, M2}.
        Map<String, Set<String>> byProductAndMainProductMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, BigDecimal>> entry : mainAndCoByProductWithOutBomMap.entrySet()) {
            String key = entry.getKey();
            Map<String, BigDecimal> value = entry.getValue();
            for (Map.Entry<String, BigDecimal> vEntry : value.entrySet()) {
                byProductAndMainProductMap.computeIfAbsent(vEntry.getKey(), k -> new HashSet<>()).add(key);
            }
        }
        Set<String> keycols = new HashSet<>(10);
        for (Map.Entry<String, Set<String>> entry : byProductAndMainProductMap.entrySet()) {
            String byProduct = entry.getKey();
            Set<String> mainProducts = entry.getValue();
            // A by-product with only one main product passes; only shared ones and all their main
            // products are queried.
            if (mainProducts.size() <= 1) {
                continue;
            }
            keycols.add(byProduct);
            keycols.addAll(mainProducts);
        }
        Map<String, Object[]> matInfosMap = new HashMap<>(16);
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(keycols);
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            String matName = row.getString("matname");
            String matNumber = row.getString("matnumber");
            Long auxpty = row.getLong("auxproperty");
            String configuredcodenum = row.getString("configuredcodenum");
            String tracknumbernum = row.getString("tracknumbernum");
            // Values are stored by position as [number, name, auxiliary property, configured code,
            // track number]. Only indexes 0 and 1 are read below, and a later row for the same
            // keycol replaces an earlier one.
            matInfosMap.put(keycol, new Object[]{matNumber, matName, auxpty, configuredcodenum, tracknumbernum});
        }
        bomMatDataSetByKeyCol.close();
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            // This is the config BOM lookup the helper takes: each keycol maps to its non-zero
            // parent ids, and root entries (pid 0) are indexed by id.
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), k -> new HashSet<>());
            if (configBomInfo.getPid() != 0) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        for (Map.Entry<String, Set<String>> entry : byProductAndMainProductMap.entrySet()) {
            String byProduct = entry.getKey();
            Set<String> mainProducts = entry.getValue();
            if (mainProducts.size() <= 1) {
                continue;
            }
            Object[] objects = matInfosMap.get(byProduct);
            // A shared by-product with no material row is skipped without a detail line.
            if(CadEmptyUtils.isEmpty(objects)){
                continue;
            }
            String prodcutInfoMess = String.format(ResManager.loadKDString("“编码：%1$s；名称：%2$s”", "ByProductsRefMultMatChecker_4",
                CheckerConstant.CAD_ALGOX, new Object[0]), objects[0], objects[1]);
            StringBuilder mianProductMess = new StringBuilder();
            for (String mainProduct : mainProducts) {
                // 顶层标\\多层标校验
                if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(mainProduct);
                    StandCalcCheckHelper.getCalcTopLevelMat(mainProduct, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
                }
                //key:keycol；value:[matNumber,matName,auxproperty,configuredcode,tracknumber]
                Object[] mainObjects = matInfosMap.get(mainProduct);
                // Each main product ends with the 、 separator. For mains A and B the text ends
                // “…B…”、, and the substring below drops that final character to remove the
                // trailing separator.
                mianProductMess.append(String.format(ResManager.loadKDString("“编码：%1$s；名称：%2$s”、",
                    "ByProductsRefMultMatChecker_5", CheckerConstant.CAD_ALGOX, new Object[0]), mainObjects[0], mainObjects[1]));
            }
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            String error = String.format(ResManager.loadKDString("联产品%1$s在物料%2$s中被设置，且该联产品没有自己的成本，标准成本不唯一。",
                "ByProductsRefMultMatChecker_6", CheckerConstant.CAD_ALGOX,new Object[0]), prodcutInfoMess, mianProductMess.substring(0, mianProductMess.length() - 1));
            detailinfo.setCheckDetailResult(error);
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        // The check fails with a see-details summary only when some detail line exists.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "ByProductsRefMultMatChecker_3", CheckerConstant.CAD_ALGOX, new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }
}
