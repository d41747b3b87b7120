/*
 * Checks, during standard cost calculation, whether each purchased material keycol has a usable
 * price, and reports those that do not. It first gathers the purchase-priced keycols from the
 * config BOM list and from the calculation's purchase material list. It maps each one to the
 * keycol that is looked up in the price records. It then searches purchase price records, and
 * after them material cost info records. Keycols still unmatched are loaded as BOM material rows,
 * and each row becomes one detail message built from its code, name, auxiliary property and
 * configuration number. Any detail message marks the check as failed, with a "view details"
 * result.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.MatDimensionHelper;

/**
 * 采购材料产品未找到对应的价格设置
 */
public class PurPriceMaterialNoSetPrice extends AbstractSingleCalcCheckAction {
    private static final Log logger = LogFactory.getLog(PurPriceMaterialNoSetPrice.class);


    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        // Without the "standCostCalcParam" entry in the context there is nothing to check, so the
        // method returns before touching the single check context.
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();

        Set<String> purKeycols = new HashSet<>(10);
        // keycol 对应的上级 id 集合
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        // Holds only root entries (pid 0), keyed by their id. Together with configBomKeycolPidsMap
        // it lets the helper walk from a keycol up to its top-level products.
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            if (configBomInfo.isPurPrice()) {
                purKeycols.add(configBomInfo.getKeycol());
            }

            // Every keycol gets an entry, even a root with no parent, so a root maps to an empty
            // set. Example: keycol K seen under parents 5 and 9 and also as a root yields K -> {5,
            // 9}, and that root entry is also stored in idConfigBomMap.
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), (p) -> new HashSet<>());
            if (configBomInfo.getPid() != 0) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }

        }

        // Adds the calculation's purchase material keycols. Because this is a set, a keycol found
        // in both sources is checked only once.
        purKeycols.addAll(standCostCalcParam.getCalcPurMaterials());
        logger.info("standCostCalcParam.getPruPriceObjIds():{}", standCostCalcParam.getPruPriceObjIds());

        // Groups the keycol records by material id, so the dimension lookup on the next line can
        // work from material ids.
        Map<Long, List<DynamicObject>> materialKeyColObjMap = getMaterialKeyColObjMap(new ArrayList<>(purKeycols));
        // 物料的维度
        Map<Long, DynamicObject> dimensionByMatIds = MatDimensionHelper.getDimensionByMatIds(standCostCalcParam.getCostTypeId(), materialKeyColObjMap.keySet());
        // Keyed by the requested keycol; its values are the keycols that are actually searched in
        // the price records.
        Map<String, String> actualKeycolMap = BomRuleSettingStdCalcHelper.getActualKeycolMap(materialKeyColObjMap, dimensionByMatIds);

        logger.info("considerCalcDimen1 actualKeycolMap:{},{},{}", actualKeycolMap, actualKeycolMap.keySet(), actualKeycolMap.values());

        // Only the mapped values are searched. Price records are further limited to the ids
        // carried in the calculation parameter.
        Set<String> purPriceKeycols = getPurPriceSetting(standCostCalcParam.getPruPriceObjIds(), new HashSet<>(actualKeycolMap.values()));


        logger.info("considerCalcDimen1 purPriceKeycols:{}", purPriceKeycols);

        Set<String> nofoundKeycols = Sets.newHashSetWithExpectedSize(8);
        // Compares on the mapped key. A keycol with no entry in actualKeycolMap gives a null
        // actualKey, and that null goes through the same contains test.
        for (String purKeycol : purKeycols) {
            String actualKey = actualKeycolMap.get(purKeycol);
            if (purPriceKeycols.contains(actualKey)) {
                continue;
            } else {
                nofoundKeycols.add(actualKey);
            }
        }

        if (CadEmptyUtils.isEmpty(nofoundKeycols)) {
            return;
        }

        // Second source: material cost info records whose ids are the values of
        // getPurMatCostInfoMap. Keycols found there count as priced and are removed from the
        // not-found set.
        Set<String> purMatCostInfoKeyCols = getPurPriceSettingKeyCols(standCostCalcParam.getPurMatCostInfoMap(), nofoundKeycols);
        nofoundKeycols.removeAll(purMatCostInfoKeyCols);
        if (nofoundKeycols.isEmpty()) {
            return;
        }
        // The remaining keycols are loaded as BOM material rows. The dataset is needed twice, so a
        // copy is read first.
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nofoundKeycols);
        Set<Long> auxptyIds = new HashSet<>(16);
        // The copy is drained only to collect auxiliary property ids. This lets getMatAuxptyInfo
        // fill all three lookup maps in one call before any message is built.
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
        // As used below, auxptyMap gives the JSON text for an auxiliary property id, typeNameMap
        // gives a display name for each JSON key, and auxpValueMap gives display text for numeric
        // value ids.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);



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
            // One of four message templates is chosen, depending on which of auxiliary property
            // and configured code are set: both, auxiliary property only, configured code only, or
            // neither.
            if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredcode)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                // When the auxiliary text parses to null, the row is skipped and no message is
                // added for it.
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    // A purely numeric value that is a key of auxpValueMap is replaced by its
                    // display text; any other value is printed as it is. Example: {"a":"12"} with
                    // typeNameMap {a: Color} and auxpValueMap {12: Red} gives "Color:Red;".
                    if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    } else {
                        auxStr.append(val.getValue()).append(';');
                    }
                }
                // The trailing ';' is cut off at its last index, so "Color:Red;Size:L;" is shown
                // as "Color:Red;Size:L".
                error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s”，未获取到有效成本。", "PurPriceMaterialNoSetPrice_5", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"), row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")), row.getString("configuredcodenum"));

            } else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                // Same auxiliary property rendering as the branch above, but the message carries
                // no configuration number.
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    if (String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    } else {
                        auxStr.append(val.getValue()).append(';');
                    }
                }
                error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”，未获取到有效成本。", "PurPriceMaterialNoSetPrice_6", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"), row.getString("matname"), auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));

            } else if (!CadEmptyUtils.isEmpty(configuredcode)) {
                // Only the configuration number is added, using the configuredcodenum column
                // rather than the id.
                error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；配置号：%3$s”，未获取到有效成本。", "PurPriceMaterialNoSetPrice_7", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"), row.getString("matname"), row.getString("configuredcodenum"));

            } else {
                error = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”，未获取到有效成本。", "PurPriceMaterialNoSetPrice_8", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"), row.getString("matname"));
            }

            detailinfo.setCheckDetailResult(error);
            // Each remaining row with a material adds exactly one detail entry.
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);


            // Top-level tracing runs only when the calculation covers the current level and the
            // check level is "2". The helper receives the context's fail product keycol
            // collection, and path and tempPath are created fresh for each row.
            if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(keycol);
                StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);

            }


        }
        bomMatDataSetByKeyCol.close();
        logger.info("considerCalcDimen1 purMatCostInfoKeyCols:{}", purMatCostInfoKeyCols);
        purPriceKeycols.addAll(purMatCostInfoKeyCols);

        // The check is marked failed whenever the detail list is non-empty; otherwise it returns
        // without setting a result.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        } else {
            String result = ResManager.loadKDString("查看详情", "PurPriceMaterialNoSetPrice_4", "macc-cad-algox", new Object[0]);
            getSingleCheckContext().setCheckResult(result);
            getSingleCheckContext().setPass(false);
        }
    }


    /**
     * Queries in batches of 200000 ids, each filtered by id in the batch and keycol in the given
     * set, and returns the distinct keycols found. An empty id list produces no batches and an
     * empty set.
     */
    private Set<String> getPurPriceSetting(List<Long> purPriceObjIds, Set<String> purPriceKeyCols) {

        Set<String> purPriceKeycols = Sets.newHashSet();
        for (List<Long> purPriceObjIdList : Lists.partition(purPriceObjIds, 200000)) {
            QFilter filter = new QFilter("id", "in", purPriceObjIdList);
            filter.and(new QFilter("keycol", "in", purPriceKeyCols));
            DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjsOnlyKeycol(filter.toArray());
            for (DynamicObject priceObj : purPriceObjs) {
                String keycol = priceObj.getString("keycol");
                purPriceKeycols.add(keycol);
            }
        }
        return purPriceKeycols;
    }

    /**
     * Runs a single query with no batching. The record ids are the deduplicated values of
     * purMatCostInfoMap, and keycol is restricted to the not-found set.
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

    /**
     * @param keyCols keycol 集合
     * @return key：物料 value：该物料的 keycol 记录集合
     */
    private Map<Long, List<DynamicObject>> getMaterialKeyColObjMap(List<String> keyCols) {
        // Reads cad_keycol rows for the given keycols, with auxproperty aliased as assist. The
        // rows are grouped by material id, since one material can own several keycols.
        QFilter filter = new QFilter("keycol", "in", keyCols);
        DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol", "keycol,material,matvers,auxproperty assist,project,tracknumber,configuredcode,lot", new QFilter[]{filter});
        Map<Long, List<DynamicObject>> materialKeyColObjMap = new HashMap<>(16);
        for (DynamicObject dyKeyCol : dyKeyCols) {
            // Creates the material's list on first sight, so the rows for each material keep their
            // query order.
            materialKeyColObjMap.computeIfAbsent(dyKeyCol.getLong("material"), p -> new ArrayList<>()).add(dyKeyCol);
        }
        return materialKeyColObjMap;
    }
}
