/*
 * Checks a standard cost calculation for routed produced, outsourced or top-level virtual
 * materials whose route operations have no outsourced-resource standard rate price list row, and
 * records one detail message for each such operation. doCheck reads the StandCostCalcParam,
 * collects candidate materials from the config BOM and builds route operation rows by material and
 * by material group. It resolves the group rows to materials through dealMatGroupWxRouteDataSet,
 * then left-joins all rows to the price rows from getOutResourcePriceDataSet. Operations left
 * without a price row are named in messages added to the single check context, which is then
 * marked as not passed.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

import org.apache.commons.lang3.StringUtils;

/**
 * 标准成本核算-检查-外协资源标准费率价目表检查
 */
public class ResourceOutSettingChecker extends AbstractSingleCalcCheckAction {

    /**
     * Any of several empty inputs ends the check early and leaves the context untouched: no
     * parameter, no routes, no candidate materials, no process entries, no route rows, or no
     * unmatched operation.
     */
    @Override
    public void doCheck() {

        /*按取价规则校验外协资源标准费率价目表*/
        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }

        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        Map<Object, DynamicObject> routerIdAndRouterObjMap = standCostCalcParam.getRouterIdAndRouterObjMap();

        //工艺路线为空，不用校验
        if (CadEmptyUtils.isEmpty(routerIdAndRouterObjMap)) {
            return;
        }

        /**配置bom*/
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();

        /*待判断委外件和生产件物料Id*/
        Set<Long> proOutSourceMaterialIds = new HashSet<>();
        if (!CadEmptyUtils.isEmpty(configBomInfoList)) {
            for (ConfigBomInfo configBomInfo : configBomInfoList) {

                // A row qualifies when it is produced or outsourced, or when it is a virtual row
                // at the root (pid 0). Only these materials are reported later, at the check
                // before the message is built.
                if (configBomInfo.isProduce() || configBomInfo.isOutSource() || (configBomInfo.getPid().longValue() == 0L && configBomInfo.isVirtual())) {
                    proOutSourceMaterialIds.add(configBomInfo.getMaterial());
                }
            }
        }

        if (CadEmptyUtils.isEmpty(proOutSourceMaterialIds)) {
            return;
        }

        /*配置bom识别关键子项，顶层bom数据*/
        Map<Long, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        // The list is non-empty here, because an empty list would have left the material set empty
        // and returned above. Each material maps to its non-zero parent ids, so a root material
        // gets an empty set, and root rows are also indexed by id. getCalcTopLevelMat uses both
        // maps to walk up to the top level.
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getMaterial(), p -> new HashSet<>());
            if (configBomInfo.getPid().longValue() != 0L) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid().longValue() == 0L) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }


        //工艺路线id，用于查询工艺路线工序明细后工艺路线的数据dataset
        List<Long> routeIds = new ArrayList<>(200);
        List<Long> processEntryIds = new ArrayList<>(200);
        for (Map.Entry<Object, DynamicObject> routerIdAndRouterObj : routerIdAndRouterObjMap.entrySet()) {
            DynamicObject value = routerIdAndRouterObj.getValue();
            // Null route objects are skipped, so routeIds and processEntryIds only hold ids from
            // routes that are present.
            if (value == null) {
                continue;
            }
            routeIds.add(value.getLong("id"));
            DynamicObjectCollection processEntrys = value.getDynamicObjectCollection("processentry");
            for (DynamicObject processEntry : processEntrys) {
                processEntryIds.add(processEntry.getLong("id"));
            }

        }
        if (CadEmptyUtils.isEmpty(processEntryIds)) {
            return;
        }
        //工艺路线来源实体，默认cad_router，按计算参数覆盖
        String srcEntity = "cad_router";
        // Tracking or default-config calculations read routes from pdm_route. Otherwise, when the
        // route rule is on and its setting is found, the setting's srcroute is used. In every
        // other case cad_router is used.
        if (standCostCalcParam.isTrackCalc() || standCostCalcParam.isDefaultConfigCalc()) {
            srcEntity = "pdm_route";
        } else {
            if (standCostCalcParam.isStartRouteRuleCalc()) {
                DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
                if (routeRuleSettingObj != null) {
                    srcEntity = routeRuleSettingObj.getString("srcroute");
                }
            }
        }

        DataSet wxRouteDataSet = BomRuleSettingStdCalcHelper.getWxRouteDataSet(srcEntity, routeIds);
        //过滤到工艺路线明细
        wxRouteDataSet = wxRouteDataSet.filter("processentryid in (" + StringUtils.join(processEntryIds, ",") + ")");

        if (wxRouteDataSet.isEmpty()) {
            return;
        }
        /**A:按物料；B：按物料群组*/
        DataSet[] dataSets = wxRouteDataSet.splitByFilter(new String[]{"processtype='A'", "processtype='B'"}, false);
        DataSet matWxRouteDataSet = dataSets[0];
        DataSet matGroupWxRouteDataSet = dataSets[1];

        //获取工艺路线 按物料群组
        matGroupWxRouteDataSet = dealMatGroupWxRouteDataSet(matGroupWxRouteDataSet, standCostCalcParam.getCostTypeId(),
                standCostCalcParam.isStartRouteRuleCalc());

        /*按物料和按物料群组合并的数据集*/
        DataSet matWxRouteDataSetNew =   matWxRouteDataSet.union(matGroupWxRouteDataSet);

        //按工艺路线+序列号+工序号关联外协资源
        DataSet outResourcePriceDataSet = getOutResourcePriceDataSet(standCostCalcParam.getOutSourceObjIds());
        // The left join keeps every route operation. resid stays null when no price row has the
        // same route id, process sequence and operation number; manuorg is not a join key.
        DataSet dataSet = matWxRouteDataSetNew.join(outResourcePriceDataSet, JoinType.LEFT).on("id", "route")
                .on("processseq", "processseq")
                .on("operationno", "operationno")
                .select(matWxRouteDataSetNew.getRowMeta().getFieldNames(), new String[]{"resid"})
                .finish();
        //为空说明取不到想要的数据
        dataSet = dataSet.filter("resid is null").distinct();

        if (dataSet.isEmpty()) {
            return;
        }

        /*校验有问题的取出所有的物料id,辅助属性id*/
        Set<Long> materialIds = new HashSet<>(16);
        Set<Long> auxptyIds = new HashSet<>(16);

        // Reading a data set consumes it, so ids are gathered from a copy and dataSet can still be
        // joined below.
        DataSet copy = dataSet.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            Long material = row.getLong("material");
            Long auxproperty = row.getLong("auxproperty");
            if (!CadEmptyUtils.isEmpty(material)) {
                materialIds.add(material);
            }
            if (!CadEmptyUtils.isEmpty(auxproperty)) {
                auxptyIds.add(auxproperty);
            }
        }

        //辅助属性，辅助属性名称，辅助属性值
        Map<Long, String> auxptyMap = new HashMap<>(16);
        Map<String, String> typeNameMap = new HashMap<>(16);
        Map<Long, String> auxpValueMap = new HashMap<>(16);

        // Fills the three maps in place for the auxiliary attribute ids found: the raw JSON per
        // id, display names per attribute key, and display values per value id.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
        //物料id，编码，名称
        DataSet matdataSet = QueryServiceHelper.queryDataSet("doCheck", "bd_material",
                "id," +
                        "number matnumber," +
                        "name matname", new QFilter[]{
                        new QFilter("id", "in", materialIds)
                }, null);
        //关联出物料名称与编码
        dataSet = dataSet.join(matdataSet, JoinType.INNER).on("material", "id")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"matnumber", "matname"}).finish();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String number = row.getString("matnumber");
            String name = row.getString("matname");
            String number2 = row.getString("number");
            String name2 = row.getString("name");
            String processSeq = row.getString("processseq");
            String operationNo = row.getString("operationno");
            Long material = row.getLong("material");
            Long auxproperty = row.getLong("auxproperty");

            String key = material + "@" + auxproperty;

            /*不是生产件或委外件，跳过校验*/
            if (!proOutSourceMaterialIds.contains(material)) {
                continue;
            }

            String field = "";

            // The auxiliary attribute JSON is rendered as name:value pairs. Each value is replaced
            // by its display value when it is all digits and known. For example,
            // {"k1":"12","k2":"red"}, with k1 named Color, k2 named Size and 12 shown as Blue,
            // becomes "Color:Blue;Size:red;", and the trailing ';' is cut off. If the parsed JSON
            // is null, the row is skipped without a message.
            if(!CadEmptyUtils.isEmpty(auxproperty)) {
                String auxValueStr = auxptyMap.get(auxproperty);
                JSONObject value =  (JSONObject) JSON.parse(auxValueStr);
                if(value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':');
                    if(String.valueOf(val.getValue()).matches("[0-9]+") && auxpValueMap.containsKey(Long.parseLong(val.getValue().toString()))) {
                        auxStr.append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                    } else {
                        auxStr.append(val.getValue()).append(';');
                    }
                }

                // Placeholders in order: material number and name, attribute text, route number
                // and name, process sequence, operation number.
                field = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s；辅助属性：%3$s”对应的工艺路线“编码：%4$s；名称：%5$s”、序列号“%6$s”、工序号“%7$s”按取价规则未找到有效的外协资源标准费率价目表。", "ResourceOutSettingChecker_2", "macc-cad-algox", new Object[0]),
                        number, name, auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")), number2, name2, processSeq, operationNo);

            } else {
                field = String.format(ResManager.loadKDString("物料“编码：%1$s；名称：%2$s”对应的工艺路线“编码：%3$s；名称：%4$s”、序列号“%5$s”、工序号“%6$s”按取价规则未找到有效的外协资源标准费率价目表。", "ResourceOutSettingChecker_1", "macc-cad-algox", new Object[0]),
                        number, name, number2, name2, processSeq, operationNo);
            }
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            detailinfo.setCheckDetailResult(field);
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
            // Failing materials are traced to their top-level products only when the current level
            // is calculated and the check level is "2". The trace starts from a path seeded with
            // the material id and records into the context's fail product keys.
            if (standCostCalcParam.isCalcCurLevel() && "2".equals(getSingleCheckContext().getCheckLevel())) {
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(String.valueOf(material));
                StandCalcCheckHelper.getCalcTopLevelMat(material, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
            }
        }

        // The summary text and the failed state are set only when at least one detail message
        // exists.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "ResourceOutSettingChecker_3", "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }


    /**
     * 查询外协资源标准费率价目表数据
     */
    public DataSet getOutResourcePriceDataSet(List<Long> outResourceObjIds) {
        // The price list id is aliased as resid so that it does not clash with the route row's id
        // column in the join. route, processseq and operationno are the join keys.
        QFilter filter = new QFilter("id", "in", outResourceObjIds);
        return QueryServiceHelper.queryDataSet("getOutResourcePriceDataSet", "cad_resourceout", "id as resid,manuorg,route,processseq,operationno", new QFilter[]{filter}, null);
    }

    /**
     * 获取工艺路线 按物料群组
     */
    private DataSet dealMatGroupWxRouteDataSet(DataSet matGroupWxRouteDataSet, Long costTypeId, Boolean startRouteRule) {
        // With the route rule on, the group ids are taken from a copy so the source set stays
        // readable. Each group route is then matched to the released (status C), enabled material
        // manufacturing records controlled by that group. This gives one row per master material,
        // with auxpty fixed to 0.
        if (startRouteRule) {
            DataSet copyMatGroupWxRouteDataSet = matGroupWxRouteDataSet.copy();
            List<Long> matGroupIds = new ArrayList<>(10);
            while (copyMatGroupWxRouteDataSet.hasNext()) {
                Row row = copyMatGroupWxRouteDataSet.next();
                matGroupIds.add(row.getLong("materialgroup"));
            }
            /**找物料信息表中受控的物料群组已发布 启用的工艺路线**/
            QFilter mftFilter = new QFilter("mftcontrolentry.materialcontrol.id", "in", matGroupIds);
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", "1");
            DataSet materialMftInfoDataSet = QueryServiceHelper.queryDataSet("getRouteInfoMap", "bd_materialmftinfo",
                    "masterid," +
                            "0L auxpty," +
                            "mftcontrolentry.materialcontrol materialcontrol", new QFilter[]{mftFilter, status, enable}, null);

            //物料群组的原工艺路线 join 按物料群组的工艺路线
            matGroupWxRouteDataSet = matGroupWxRouteDataSet.join(materialMftInfoDataSet, JoinType.INNER)
                    .on("materialgroup", "materialcontrol")
                    .select(matGroupWxRouteDataSet.getRowMeta().getFieldNames(), new String[]{"masterid", "auxpty"})
                    .finish();
        } else {
            /**找工艺路线设置中物料群组已发布 启用的工艺路线**/
            QFilter filter = new QFilter("costtype", "=", costTypeId);
            filter.and(new QFilter("routertype", "=", "B"));
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            DataSet processRouteDataSet = QueryServiceHelper.queryDataSet("getRouteInfoMap", "cad_routersetting",
                    "materialentry.material masterid," +
                            "materialentry.auxpty auxpty," +
                            "router", new QFilter[]{filter}, null);
            //物料群组的原工艺路线 join 按物料群组的工艺路线
            matGroupWxRouteDataSet = matGroupWxRouteDataSet.join(processRouteDataSet, JoinType.INNER)
                    .on("id", "router").select(matGroupWxRouteDataSet.getRowMeta().getFieldNames(), new String[]{"masterid", "auxpty"})
                    .finish();
        }

        // masterid and auxpty are renamed to material and auxproperty, giving the group rows the
        // same column names the material rows use downstream.
        return matGroupWxRouteDataSet.select("id,number,name,createorg,processtype,materialgroup,masterid as material,auxpty as auxproperty," +
                "machiningtype,productionorg,processseq,operationno,operation,operationdesc,workstation,processentryid,sourceid,manuorg");
    }
}
