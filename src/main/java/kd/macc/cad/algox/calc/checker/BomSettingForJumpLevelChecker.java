/*
 * Flags virtual (jump-level) materials of a standard-cost calculation that have nothing to resolve
 * to, and reports the BOMs that use them. doCheck reads the calculation parameter from the check
 * context, collects virtual keycols from the configured BOM list and loads their cad_keycol rows.
 * With BOM rule calculation it compares them with BOMs of the rule's source entity; otherwise it
 * compares them with cost BOM settings of the cost type. In both branches a left join keeps the
 * unmatched keycols, and BOM entries holding them become detail results. Any detail result fails
 * the check.
 */
package kd.macc.cad.algox.calc.checker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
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

/**
 * 检查对应层级的物料是否维护了成本BOM设置
 */
public class BomSettingForJumpLevelChecker extends AbstractSingleCalcCheckAction {

    /**
     * Query key that the BOM and setting queries pass to QueryServiceHelper;
     * getJumpLevelMatDataSet uses its own literal key instead.
     */
    private String algokey = BomSettingForJumpLevelChecker.class.getName();

    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        // Without the calculation parameter the check returns without adding any detail result.
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        Set<String> virtualKeycols = new HashSet<>(10);
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        // Example: entries id 1 (pid 0, keycol A) and id 2 (pid 1, keycol B, virtual) give
        // virtualKeycols {B}, pid map A->{}, B->{1}, and idConfigBomMap {1 -> entry A}.
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            if(configBomInfo.isVirtual()) {
                virtualKeycols.add(configBomInfo.getKeycol());
            }
            // The set is created for every keycol, so a root keycol with no parent still maps to
            // an empty set.
            Set<Long> parentIds = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            if(configBomInfo.getPid() != 0L) {
                parentIds.add(configBomInfo.getPid());
            }
            // Only root entries (pid 0) are indexed by id; this map and the pid map are what
            // getCalcTopLevelMat receives below.
            if(configBomInfo.getPid() == 0L) {
                idConfigBomMap.put(configBomInfo.getId(),configBomInfo);
            }
        }
        // Only virtual entries are examined, so with none of them no query runs.
        if (CadEmptyUtils.isEmpty(virtualKeycols)) {
            return;
        }

        // Keycol rows (material, auxproperty, configuredcode, keycol) for the virtual keycols;
        // each branch joins against it and then closes it.
        DataSet jumpLevelMatDataSet = getJumpLevelMatDataSet(virtualKeycols);
        if (standCostCalcParam.isStartBomRuleCalc()) {
            // With BOM rule calculation, BOMs come from the entity named in the rule setting's
            // srcbom field instead of from cost BOM settings.
            DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(standCostCalcParam.getBomRuleSetting());
            String srcBomEntity = bomRuleSettingObj.getString("srcbom");
            Set<Long> bomIdSet = standCostCalcParam.getBomIdSet();
            DataSet  virtualMatBomDataSet = getVirtualMatBomDataSet(srcBomEntity, bomIdSet);
            DataSet keyColDataSetBySpecifyMat = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(standCostCalcParam.getVirtualMaterials());
            // The inner join keeps only source BOMs whose material, auxproperty and configured
            // code match a keycol row of getVirtualMaterials(). The selected columns stay those of
            // the BOM query, with the BOM number under the alias bomsetnumber.
            virtualMatBomDataSet = virtualMatBomDataSet.join(keyColDataSetBySpecifyMat, JoinType.INNER)
                    .on("material", "material")
                    .on("auxproperty", "auxproperty")
                    .on("configuredcode", "configuredcode")
                    .select(virtualMatBomDataSet.getRowMeta().getFieldNames())
                    .finish();
            // Keycols returned here have no matching source BOM. The three data sets are closed
            // right after because nothing below reads them.
            Set<String> jumpLevelMat = getJumpLevelMatNew(jumpLevelMatDataSet,virtualMatBomDataSet);
            jumpLevelMatDataSet.close();
            virtualMatBomDataSet.close();
            keyColDataSetBySpecifyMat.close();
            if (CadEmptyUtils.isEmpty(jumpLevelMat)) {
                return;
            }
            // Source BOMs from bomIdSet that have an entry carrying one of these materials.
            DataSet bomDataSet = getBomsNew(srcBomEntity, bomIdSet, jumpLevelMat);
            String error = ResManager.loadKDString("物料“编码：%1$s，名称：%2$s”在成本BOM“编码：%3$s”维护了跳层，未获取到成本BOM。", "BomSettingForJumpLevelChecker_3", "macc-cad-algox");
            // For pdm_mftbom the message speaks of a manufacturing BOM instead of a cost BOM; the
            // placeholders stay the same.
            if("pdm_mftbom".equals(srcBomEntity))
            {
                error = ResManager.loadKDString("物料“编码：%1$s，名称：%2$s”在制造BOM“编码：%3$s”维护了跳层，未获取到制造BOM。", "BomSettingForJumpLevelChecker_4", "macc-cad-algox");
            }
            // If no BOM entry references the keycols, the method returns with no detail, which
            // also skips the top-level trace.
            if (bomDataSet.isEmpty()) {
                bomDataSet.close();
                return;
            }
            while (bomDataSet.hasNext()) {
                Row row = bomDataSet.next();
                if (row == null) {
                    continue;
                }
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                // Placeholders in order: material number, material name, BOM number.
                detailinfo.setCheckDetailResult(String.format(error, row.getString("materialnumber"),
                        row.getString("materialname"), row.getString("bomnumber")));
                getSingleCheckContext().getCheckDetailResult().add(detailinfo);
            }
            bomDataSet.close();
            //按当前层计算时，根据跳层物料向上追溯顶层物料
            if(standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
                // Runs only for current-level calculation at check level "2". Each keycol gets
                // fresh path builders with tempPath seeded with the keycol, and the helper also
                // receives the shared context's fail product keycol collection.
                for (String jumpKeycol : jumpLevelMat) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(jumpKeycol);
                    StandCalcCheckHelper.getCalcTopLevelMat(jumpKeycol,configBomKeycolPidsMap,idConfigBomMap,
                            getContext().getFailProductKeycols(),path,tempPath);
                }
            }
        } else {
            // Cost BOM settings of the context's cost type are the reference here. An empty
            // getKeycols() leaves the keycol filter off.
            DataSet bomSettingDataSet = getBomSettings(context.getCostTypeId(), new HashSet<>(standCostCalcParam.getKeycols()));
            // bomSettingDataSet stays open because getBomIdsBySetting and the join below still
            // read it.
            Set<String> jumpLevelMat = getJumpLevelMat(jumpLevelMatDataSet, bomSettingDataSet);
            jumpLevelMatDataSet.close();
            if (CadEmptyUtils.isEmpty(jumpLevelMat)) {
                // Closed here because the normal path closes it only after the join.
                bomSettingDataSet.close();
                return;
            }
            Set<Long> bomIds = getBomIdsBySetting(bomSettingDataSet);
            // Cost BOMs referenced by any setting that contain a jump-level keycol in an entry.
            DataSet bomDataSet = getBoms(bomIds, jumpLevelMat);
            // The left join adds the number of the setting that points to each BOM. A BOM used by
            // several settings yields one row per setting.
            DataSet resultDataSet = bomDataSet.join(bomSettingDataSet, JoinType.LEFT).on("id", "bom")
                    .select(bomDataSet.getRowMeta().getFieldNames(), new String[]{"bomsetnumber"})
                    .finish();
            if (resultDataSet.isEmpty()) {
                resultDataSet.close();
                bomDataSet.close();
                bomSettingDataSet.close();
                return;
            }
            String error = ResManager.loadKDString("物料“编码：%1$s，名称：%2$s”在成本BOM设置“编码：%3$s”对应的成本BOM“编码：%4$s”维护了跳层，未识别到成本BOM设置。", "BomSettingForJumpLevelChecker_2", "macc-cad-algox");
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();
                if (row == null) {
                    continue;
                }
                CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
                // Placeholders in order: material number, material name, setting number, BOM
                // number.
                detailinfo.setCheckDetailResult(String.format(error, row.getString("materialnumber"),
                        row.getString("materialname"), row.getString("bomsetnumber"), row.getString("bomnumber")));
                getSingleCheckContext().getCheckDetailResult().add(detailinfo);
            }
            resultDataSet.close();
            bomDataSet.close();
            bomSettingDataSet.close();
            //按当前层计算时，根据跳层物料向上追溯顶层物料
            if(standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
                for (String jumpKeycol : jumpLevelMat) {
                    StringBuilder path = new StringBuilder();
                    StringBuilder tempPath = new StringBuilder(jumpKeycol);
                    StandCalcCheckHelper.getCalcTopLevelMat(jumpKeycol,configBomKeycolPidsMap,idConfigBomMap,
                            getContext().getFailProductKeycols(),path,tempPath);
                }
            }
        }
        // Both branches append to the same detail list. Any entry sets the summary text that
        // points to the details and fails the check.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "BomSettingForJumpLevelChecker_0", "macc-cad-algox");
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);

    }

    /**
     * Returns the keycols from jumpLevelMatDataSet that no setting row from getBomSettings covers.
     * Example: keycol rows B and C with one setting whose bskeycol is C leave B with a null
     * bskeycol, giving {B}.
     */
    private Set<String> getJumpLevelMat(DataSet jumpLevelMatDataSet, DataSet bomSettingDataSet) {
        // A copy is joined so that bomSettingDataSet can still be read by getBomIdsBySetting and
        // the join in doCheck.
        DataSet bomSetDataSet = bomSettingDataSet.copy();
        DataSet dataSet = jumpLevelMatDataSet.join(bomSetDataSet, JoinType.LEFT).on("keycol", "bskeycol")
                .select(jumpLevelMatDataSet.getRowMeta().getFieldNames(), new String[]{"bskeycol"})
                .finish();
        // After the left join, the filter on bskeycol decides which keycols are reported. Only
        // their keycol is collected, so duplicate rows collapse in the set.
        dataSet = dataSet.filter("bskeycol is null");
        Set<String> matIds = new HashSet<>(16);
        if (dataSet.isEmpty()) {
            dataSet.close();
            bomSetDataSet.close();
            return matIds;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            if (row == null) {
                continue;
            }
            matIds.add(row.getString("keycol"));
        }
        dataSet.close();
        bomSetDataSet.close();
        return matIds;
    }

    /**
     * Rule-branch counterpart: a keycol row with no BOM matching on material, auxproperty and
     * configured code gets a null bomsetnumber and is kept. Unlike getJumpLevelMat, bomDataSet is
     * joined directly rather than through a copy.
     */
    private Set<String> getJumpLevelMatNew(DataSet jumpLevelMatDataSet, DataSet bomDataSet) {
        DataSet resultDataSet = jumpLevelMatDataSet.join(bomDataSet, JoinType.LEFT).on("material", "material")
                .on("auxproperty", "auxproperty")
                .on("configuredcode", "configuredcode")
                .select(jumpLevelMatDataSet.getRowMeta().getFieldNames(), new String[]{"bomsetnumber"})
                .finish();
        resultDataSet = resultDataSet.filter("bomsetnumber is null");

        Set<String> matKeyCols = new HashSet<>(16);
        while (resultDataSet.hasNext()) {
            Row row = resultDataSet.next();
            if (row == null) {
                continue;
            }
            matKeyCols.add(row.getString("keycol"));
        }
        resultDataSet.close();
        return matKeyCols;
    }
    /**
     * Reads the bom reference of every setting row from a copy, so repeated BOMs collapse and the
     * caller can still use bomSettingDataSet.
     */
    private Set<Long> getBomIdsBySetting(DataSet bomSettingDataSet) {
        Set<Long> bomIds = new HashSet<>(200);
        DataSet bs = bomSettingDataSet.copy();
        while (bs.hasNext()) {
            Row row = bs.next();
            if (row == null) {
                continue;
            }
            bomIds.add(row.getLong("bom"));
        }
        bs.close();
        return bomIds;
    }

    /**
     * Both conditions must hold: BOM id in bomIds and an entry keycol in matIds. Entry fields give
     * one row per matching entry.
     */
    private DataSet getBoms(Set<Long> bomIds, Set<String> matIds) {
        QFilter filter = new QFilter("id", "in", bomIds);
        filter.and(new QFilter("entry.entrykeycol", "in", matIds));
        return QueryServiceHelper.queryDataSet(algokey, "cad_costbom",
                "id,number bomnumber,entry.entrymaterial material,entry.entrymaterial.number materialnumber,entry.entrymaterial.name materialname",
                new QFilter[]{filter}, null);
    }
    /**
     * 获取有影响的物料的bom信息
     */
    private DataSet getBomsNew(String srcEntity, Set<Long> bomIds, Set<String> jumpLevelMat) {
        // Re-queries keycol rows for only the jump-level keycols, so that BOM entries are matched
        // on material, auxiliary property and configured code.
        DataSet jumpLevelMatDataSet = getJumpLevelMatDataSet(jumpLevelMat);
        QFilter filter = new QFilter("id", "in", bomIds);
        String  matFields = "entry.entrymaterial material,entry.entrymaterial.number materialnumber,entry.entrymaterial.name materialname,entry.entryauxproperty auxpropid,entry.entryconfiguredcode configuredcode";
        // For pdm_mftbom the entry material is read through its masterid.
        if("pdm_mftbom".equals(srcEntity))
        {
            matFields = "entry.entrymaterial.masterid material,entry.entrymaterial.masterid.number materialnumber,entry.entrymaterial.masterid.name materialname,entry.entryauxproperty auxpropid,entry.entryconfiguredcode configuredcode";
        }
        DataSet bomDataSet = QueryServiceHelper.queryDataSet(algokey, srcEntity,
                "id,number bomnumber,"+matFields,
                new QFilter[]{filter}, null);
        // distinct drops repeated rows when one BOM has several entries with the same material,
        // property and code.
        DataSet dataSet = bomDataSet.join(jumpLevelMatDataSet, JoinType.INNER)
                .on("material", "material")
                .on("auxpropid", "auxproperty")
                .on("configuredcode", "configuredcode")
                .select(bomDataSet.getRowMeta().getFieldNames())
                .finish().distinct();
        return dataSet;
    }
    /**
     * Settings must have enable 1 and status C and must belong to the cost type's masterid. An
     * empty or null keycol set means every keycol of that cost type is included.
     */
    private DataSet getBomSettings(Long costType, Set<String> specifyMaterialKeycols) {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter costtypeFilter = new QFilter("costtype.masterid", "=", costType);
        if (!CadEmptyUtils.isEmpty(specifyMaterialKeycols)) {
            costtypeFilter.and(new QFilter("keycol", "in", specifyMaterialKeycols));
        }
        return QueryServiceHelper.queryDataSet(algokey, "cad_bomsetting", "id,material.masterid material,number bomsetnumber,bom,keycol bskeycol",
                new QFilter[]{costtypeFilter, statusFilter, enableFilter}, null);
    }
    /**
     * 获得虚拟物料的BOM
     */
    private DataSet getVirtualMatBomDataSet(String srcEntity,Set<Long> bomIdSet) {
        // Reads header-level material fields and filters on enable and status. For pdm_mftbom the
        // material is read one masterid level deeper.
        QFilter filter = new QFilter("id", "in", bomIdSet);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        String material = "material.masterid material,material.number materialnumber,material.name materialname";
        if("pdm_mftbom".equals(srcEntity)){
            material = "material.masterid.masterid material,material.masterid.number materialnumber,material.masterid.name materialname";
        }
        return QueryServiceHelper.queryDataSet(algokey, srcEntity,
                "id,number bomsetnumber,auxproperty,configuredcode,"+material,
                new QFilter[]{filter, statusFilter, enableFilter}, null);
    }
    /**
     * 获取有影响的物料列表
     */
    private DataSet getJumpLevelMatDataSet(Set<String> keycols) {
        // Callers pass a non-empty set, because doCheck returns before this point when no virtual
        // or jump-level keycols remain.
        return QueryServiceHelper.queryDataSet("getJumpLevelMatDataSet", "cad_keycol",
                "material,auxproperty,tracknumber,configuredcode,keycol",
                new QFilter[]{
                        new QFilter("keycol", "in", keycols)},
                null);

    }



}
