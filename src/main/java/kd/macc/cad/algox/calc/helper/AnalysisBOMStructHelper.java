/*
 * Turns a JSON map of configuration lists into plain rows for a dataset used in standard cost
 * calculation. Each top-level value holds a treeentryentity array, and every element becomes one
 * Object[] whose twenty slots follow the field order of getConfigBomRowMeta. creatConfigBomDataSet
 * then wraps such a list into a DataSet with that same meta. While parsing, both analysis methods
 * also record keycol-to-route ids in the calculation parameter's configBomKeycolRouteMap.
 * analysisBOMResultExt builds keycols from material and auxiliary property only and can link rows
 * by material ids. analysisBOMResult adds the configured code to the keycol and also fills
 * collections supplied by the caller.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

public class AnalysisBOMStructHelper {

    private static final Log logger = LogFactory.getLog(AnalysisBOMStructHelper.class);

    /**
     * Returns an empty list for empty input. The configured code column is always 0 here and the
     * keycol leaves it out. So rows with the same material and auxiliary property share one keycol
     * and one route entry, and the last such row read wins.
     */
    public static List<Object[]> analysisBOMResultExt(StandCostCalcParam standCostCalcParam, String configBomInfoJsStr) {
        //解析BOM返回的值，以JSON结果返回，需要解析为对应的实体字段
        List<Object[]> objectList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(configBomInfoJsStr)) {
            // 外部传入的BOM结构解析为空
            return objectList;
        }
        // The background parameter nousemattoidforbom, defaulting to "1", decides which ids fill
        // the id, pid and bomId columns below.
        String noUseMatToIdForBom = CadBgParamUtils.getCadBgParamForString("nousemattoidforbom", "1");

        //记录配置清单主表id
        Set<Long> configBillIds = new HashSet<>(200);
        //记录配置清单分录id
        List<Long> configBillEntryIds = new ArrayList<>(200);

        //解析物料、工艺ID基础信息
        JSONObject configBomInfoJSONObject = (JSONObject) JSON.parse(configBomInfoJsStr);
        // The top level must be a JSON object whose values are objects, since each value is cast.
        // Keys are used only in the log line when an entry has no treeentryentity, and such an
        // entry is skipped.
        for (Map.Entry<String, Object> configBomInfoEntry : configBomInfoJSONObject.entrySet()) {
            JSONObject value = (JSONObject) configBomInfoEntry.getValue();
            JSONArray treeEntryEntity = value.getJSONArray("treeentryentity");
            if (treeEntryEntity == null) {
                logger.info("解析外部传入的BOM结构，配置号{}对应的配置清单的分录treeentryentity没有数据。计算结束", configBomInfoEntry.getKey());
                continue;
            }
            for (Object o : treeEntryEntity) {
                JSONObject rowJSON = (JSONObject) o;
                configBillIds.add(rowJSON.getLong("configlistid"));    //配置清单主表
                configBillEntryIds.add(rowJSON.getLong("id"));    //配置清单分录
                Map<String, Object> values = new HashMap<>(5);
                values.put("material", rowJSON.getLong("entrymaterial_id"));
                values.put("auxproperty", rowJSON.getLong("entryauxproperty"));
                // The keycol comes from material and auxiliary property through CalcKeyHelper,
                // with an empty list of extra fields.
                String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();// 计算keycol
                //记录配置清单的物料关联的工艺路线
                if (!CadEmptyUtils.isEmpty(rowJSON.getLong("routeId"))) {
                    // A route is always recorded for top-level rows (pid null or 0). For child
                    // rows it is recorded only when the material attribute is neither "10040" nor
                    // "10020". put replaces any earlier route for the same keycol.
                    if (rowJSON.getLong("pid") != null && rowJSON.getLong("pid") != 0) {
                        // 有母件的件，按物料属性过滤
                        String materialAttr = rowJSON.getString("entrymaterialattr");
                        if (!"10040".equals(materialAttr) && !"10020".equals(materialAttr)) {
                            standCostCalcParam.getConfigBomKeycolRouteMap().put(calcKey, rowJSON.getLong("routeId"));
                        }
                    } else {

                        standCostCalcParam.getConfigBomKeycolRouteMap().put(calcKey, rowJSON.getLong("routeId"));
                    }
                    logger.info("解析外部传入的BOM结构，物料keycol：{}，工艺路线id：{}", calcKey, rowJSON.getLong("routeId"));
                }
                // The array length is the row meta's twenty fields, so every index below must
                // match that field's position.
                Object[] object = new Object[getConfigBomRowMeta().getFieldCount()];
                // With "1", the tree is linked by entry id and pid. Otherwise it is linked by
                // material ids: a row without pid gets parent 0 and any other row takes pmaterial,
                // so pid 7 with pmaterial 900 sets both parent columns to 900.
                if ("1".equals(noUseMatToIdForBom)) {
                    object[0] = rowJSON.getLong("id");
                    object[1] = rowJSON.getLong("pid");    //上级ID用来建立关联关系
                    // pid goes into both the pid and the bomId columns.
                    object[2] = rowJSON.getLong("pid");    //上级ID用来建立关联关系
                } else {
                    object[0] = rowJSON.getLong("entrymaterial_id");
                    object[1] = rowJSON.getLong("pid") == null ? Long.valueOf(0L) : rowJSON.getLong("pmaterial");    //上级
                    object[2] = rowJSON.getLong("pid") == null ? Long.valueOf(0L) : rowJSON.getLong("pmaterial");    //上级
                }
                // Fixed values are BOM setting 0, yield rate 1, configured code 0 and a
                // single-space owner type.
                object[3] = 0L;    //BOM设置
                object[4] = 1L;    //成品率
                object[5] = rowJSON.getLong("entrymaterial_id");    //物料
                object[6] = 0L;    //配置号
                object[7] = rowJSON.getLong("entryunit");    //单位
                object[8] = rowJSON.getLong("entryversion");    //材料清单版本
                object[9] = rowJSON.getLong("entryauxproperty");    //辅助属性
                object[10] = rowJSON.getString("entryqtytype");    //用量类型
                object[11] = rowJSON.getBigDecimal("entryqtynumerator");    //分子
                object[12] = rowJSON.getBigDecimal("entryqtydenominator");    //分母
                object[13] = rowJSON.getBigDecimal("entryfixscrap");    //固定损耗
                object[14] = rowJSON.getBigDecimal("entryscraprate");    //损耗率
                object[15] = rowJSON.getDate("entryvaliddate");    //生效日期
                object[16] = rowJSON.getDate("entryinvaliddate");    //失效日期
                object[17] = rowJSON.getBigDecimal("entryqty");    //BOM用量
                object[18] = calcKey; // 计算keycol
                object[19] = " ";    //所有者类型
                objectList.add(object);
            }
        }
        // The collected ids feed only these two log lines; the set drops repeats and the list
        // keeps them.
        logger.info("解析外部传入的BOM结构，配置清单id：" + SerializationUtils.toJsonString(configBillIds));
        logger.info("解析外部传入的BOM结构，配置清单分录id：" + SerializationUtils.toJsonString(configBillEntryIds));

        return objectList;
    }

    /**
     * Parses like analysisBOMResultExt, with these differences. It also adds every row's material
     * id and production org to the caller's sets and collects non-empty config codes into
     * configCodeIds, keeping repeats. It puts the config code into the keycol and the
     * configuredcode column, and always links rows by entry id and pid. The passed collections are
     * changed in place, so the caller must supply non-null ones.
     */
    public static List<Object[]> analysisBOMResult(StandCostCalcParam calcParam, String configBomInfoJsStr, Set<Long> materialIds, Set<Long> productOrgs, List<Long> configCodeIds) {
        //解析BOM返回的值，以JSON结果返回，需要解析为对应的实体字段
        List<Object[]> objectList = new ArrayList<>(10);
        if (CadEmptyUtils.isEmpty(configBomInfoJsStr)) {
            // 外部传入的BOM结构解析为空
            return objectList;
        }

        //记录配置清单主表id
        Set<Long> configBillIds = new HashSet<>(200);
        //记录配置清单分录id
        List<Long> configBillEntryIds = new ArrayList<>(200);

        //解析物料、工艺ID基础信息
        JSONObject configBomInfoJSONObject = (JSONObject) JSON.parse(configBomInfoJsStr);
        for (Map.Entry<String, Object> configBomInfoEntry : configBomInfoJSONObject.entrySet()) {
            JSONObject value = (JSONObject) configBomInfoEntry.getValue();
            JSONArray treeEntryEntity = value.getJSONArray("treeentryentity");
            if (treeEntryEntity == null) {
                logger.info("解析外部传入的BOM结构，配置号{}对应的配置清单的分录treeentryentity没有数据。计算结束", configBomInfoEntry.getKey());
                continue;
            }
            for (Object o : treeEntryEntity) {
                JSONObject rowJSON = (JSONObject) o;
                configBillIds.add(rowJSON.getLong("configlistid"));    //配置清单主表
                configBillEntryIds.add(rowJSON.getLong("id"));    //配置清单分录
                // Values read from the JSON are added as they are, and the size of the material
                // set is logged at the end.
                materialIds.add(rowJSON.getLong("entrymaterial_id"));
                productOrgs.add(rowJSON.getLong("prodorgid"));
                Map<String, Object> values = new HashMap<>(5);
                values.put("material", rowJSON.getLong("entrymaterial_id"));
                values.put("auxproperty", rowJSON.getLong("entryauxproperty"));
                // Adding the configured code gives a separate keycol, and so a separate route
                // entry, to one material and auxiliary property under different configurations.
                values.put("configuredcode", rowJSON.getLong("configcode"));
                String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();// 计算keycol
                //记录配置清单的物料关联的工艺路线
                if (!CadEmptyUtils.isEmpty(rowJSON.getLong("routeId"))) {
                    if (rowJSON.getLong("pid") != null && rowJSON.getLong("pid") != 0) {
                        // 有母件的件，按物料属性过滤
                        String materialAttr = rowJSON.getString("entrymaterialattr");
                        if (!"10040".equals(materialAttr) && !"10020".equals(materialAttr)) {
                            calcParam.getConfigBomKeycolRouteMap().put(calcKey, rowJSON.getLong("routeId"));
                        }
                    } else {

                        calcParam.getConfigBomKeycolRouteMap().put(calcKey, rowJSON.getLong("routeId"));
                    }

                    logger.info("解析外部传入的BOM结构，物料keycol：{}，工艺路线id：{}", calcKey, rowJSON.getLong("routeId"));
                }
                if (!CadEmptyUtils.isEmpty(rowJSON.getLong("configcode"))) {
                    configCodeIds.add(rowJSON.getLong("configcode"));
                }
                Object[] object = new Object[getConfigBomRowMeta().getFieldCount()];
                object[0] = rowJSON.getLong("id");
                object[1] = rowJSON.getLong("pid");    //上级ID用来建立关联关系
                object[2] = rowJSON.getLong("pid");    //上级ID用来建立关联关系
                object[3] = 0L;    //BOM设置
                object[4] = 1L;    //成品率
                object[5] = rowJSON.getLong("entrymaterial_id");    //物料
                object[6] = rowJSON.getLong("configcode");    //配置号
                object[7] = rowJSON.getLong("entryunit");    //单位
                object[8] = rowJSON.getLong("entryversion");    //材料清单版本
                object[9] = rowJSON.getLong("entryauxproperty");    //辅助属性
                object[10] = rowJSON.getString("entryqtytype");    //用量类型
                object[11] = rowJSON.getBigDecimal("entryqtynumerator");    //分子
                object[12] = rowJSON.getBigDecimal("entryqtydenominator");    //分母
                object[13] = rowJSON.getBigDecimal("entryfixscrap");    //固定损耗
                object[14] = rowJSON.getBigDecimal("entryscraprate");    //损耗率
                object[15] = rowJSON.getDate("entryvaliddate");    //生效日期
                object[16] = rowJSON.getDate("entryinvaliddate");    //失效日期
                object[17] = rowJSON.getBigDecimal("entryqty");    //BOM用量
                object[18] = calcKey; // 计算keycol
                object[19] = " ";    //所有者类型
                objectList.add(object);
            }
        }
        logger.info("解析外部传入的BOM结构，配置清单id：" + SerializationUtils.toJsonString(configBillIds));
        logger.info("解析外部传入的BOM结构，配置清单分录id：" + SerializationUtils.toJsonString(configBillEntryIds));
        logger.info("解析外部传入的BOM结构，配置清单分录物料个数：" + materialIds.size());

        return objectList;
    }


    /**
     * 生成配置清单数据集
     */
    public static DataSet creatConfigBomDataSet(List<Object[]> objectList) {
        // The rows are streamed from the list's iterator under the macc-cad-algox algo name. They
        // must come from the analysis methods above so their slots line up with the meta.
        return Algo.create("macc-cad-algox").createDataSet(objectList.iterator(), getConfigBomRowMeta());
    }

    /**
     * 获取配置清单的行结构
     */
    private static RowMeta getConfigBomRowMeta() {
        // This field order is the contract for the Object[] indexes written by both analysis
        // methods, so adding or reordering a field shifts every index. yieldrate is typed Long,
        // which is why 1L is written for it.
        List<Field> field = new ArrayList(10);
        field.add(new Field("id", DataType.LongType));
        field.add(new Field("pid", DataType.LongType));
        field.add(new Field("bomId", DataType.LongType));
        field.add(new Field("bomSettingId", DataType.LongType));
        field.add(new Field("yieldrate", DataType.LongType));
        field.add(new Field("MaterialId", DataType.LongType));
        field.add(new Field("configuredcode", DataType.LongType));
        field.add(new Field("unitId", DataType.LongType));
        field.add(new Field("MaterialVer", DataType.LongType));
        field.add(new Field("AuxPropId", DataType.LongType));
        field.add(new Field("entryqtytype", DataType.StringType));
        field.add(new Field("entryqtynumerator", DataType.BigDecimalType));
        field.add(new Field("entryqtydenominator", DataType.BigDecimalType));
        field.add(new Field("entryfixscrap", DataType.BigDecimalType));
        field.add(new Field("entryscraprate", DataType.BigDecimalType));
        field.add(new Field("entryvaliddate", DataType.DateType));
        field.add(new Field("entryinvaliddate", DataType.DateType));
        field.add(new Field("entryqty", DataType.BigDecimalType));
        field.add(new Field("keycol", DataType.StringType));
        field.add(new Field("ownertype", DataType.StringType));
        return new RowMeta(field.toArray(new Field[0]));
    }
}
