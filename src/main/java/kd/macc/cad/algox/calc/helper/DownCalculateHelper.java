/*
 * Reads the materials that BomSettingHelper reports as not down-calculated for a cost type, and
 * returns them in one of two forms: material master ids in a LongBitSet, or keycol strings in a
 * Set. Both methods iterate the same kind of DataSet, log start and end counts through an optional
 * BizLogger, and close the DataSet in finally.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.input.StandCostCalcParam;

/**
 * 获取非向下卷积物料的方法
 */
public class DownCalculateHelper {

    /**
     * 获取非向下卷积的物料
     * @param standCostCalcParam 核算参数，里面保存着 bizLogger和costTypeId
     * @return 核算物料id集合
     */
    public static LongBitSet getIsNotDownCalcMatIds(StandCostCalcParam standCostCalcParam) {
        LongBitSet isNotDownCalcMaterialIdsWithBom = BitSetFactory.createLong();
        // Logging is optional; a param without a BizLogger still gets the full result.
        if (standCostCalcParam.getBizLogger() != null) {
            //BOM展开：开始获取非向下卷积的物料
            standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("BOM展开", "DownCalculateHelper_0", "macc-cad-algox", new Object[0]), ResManager.loadKDString("开始获取非向下卷积的物料", "DownCalculateHelper_1", "macc-cad-algox", new Object[0]));
        }
        long totalMatInfoCount;
        DataSet isNotDownCalcMaterialInfo = null;
        try {
            isNotDownCalcMaterialInfo = BomSettingHelper.getIsNotDownCalcMaterialInfo(standCostCalcParam.getCostTypeId());

            totalMatInfoCount = 0L;
            // Every row sets the bit for its masterid and bumps the count, so rows sharing a
            // masterid are counted again but set one bit, e.g. rows 5, 5, 7 log 3 while the bitset
            // holds 5 and 7.
            for (Row row : isNotDownCalcMaterialInfo) {
                long matId = row.getLong("masterid");
                isNotDownCalcMaterialIdsWithBom.set(matId);
                totalMatInfoCount++;
            }

            if (standCostCalcParam.getBizLogger() != null) {
                standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("BOM展开", "DownCalculateHelper_0", "macc-cad-algox", new Object[0])
                        , String.format(ResManager.loadKDString("结束获取%s个非向下卷积的物料", "DownCalculateHelper_2", "macc-cad-algox", new Object[0]), totalMatInfoCount));
            }

        } finally {
            // The null check covers a throw from getIsNotDownCalcMaterialInfo before the DataSet
            // is assigned.
            if (isNotDownCalcMaterialInfo != null) {
                isNotDownCalcMaterialInfo.close();
            }
        }
        return isNotDownCalcMaterialIdsWithBom;
    }

    /**
     * 获取非向下卷积的物料的核算关键字
     * @param costType 成本类型
     * @param bizLogger 日志打印器
     * @return 核算关键字集合
     */
    public static Set<String> getIsNotDownCalcMatKeycols(Long costType, BizLogger bizLogger) {
        // Follows the same steps as the method above, but collects the keycol string of each row
        // into a HashSet.
        Set<String> isNotDownCalcMaterialIdsWithBom = new HashSet<>(10);
        if (bizLogger != null) {
            //BOM展开：开始获取非向下卷积的物料
            bizLogger.writeInfo(ResManager.loadKDString("BOM展开", "DownCalculateHelper_0", "macc-cad-algox", new Object[0]), ResManager.loadKDString("开始获取非向下卷积的物料", "DownCalculateHelper_1", "macc-cad-algox", new Object[0]));
        }
        long totalMatInfoCount;
        DataSet isNotDownCalcMaterialInfo = null;
        try {
            isNotDownCalcMaterialInfo = BomSettingHelper.getIsNotDownCalcMaterialInfo(costType);

            totalMatInfoCount = 0L;
            // Duplicate keycol values collapse in the set while totalMatInfoCount still counts
            // every row, so the logged number can exceed the set size.
            for (Row row : isNotDownCalcMaterialInfo) {
                String keycol = row.getString("keycol");
                isNotDownCalcMaterialIdsWithBom.add(keycol);
                totalMatInfoCount++;
            }

            if (bizLogger != null) {
                bizLogger.writeInfo(ResManager.loadKDString("BOM展开", "DownCalculateHelper_0", "macc-cad-algox", new Object[0])
                        , String.format(ResManager.loadKDString("结束获取%s个非向下卷积的物料", "DownCalculateHelper_2", "macc-cad-algox", new Object[0]), totalMatInfoCount));
            }
        } finally {
            if (isNotDownCalcMaterialInfo != null) {
                isNotDownCalcMaterialInfo.close();
            }
        }
        return isNotDownCalcMaterialIdsWithBom;
    }
}
