/*
 * Turns cyclic material-reference paths found before cost calculation into readable check messages
 * and stores them on the calculation parameters; it also queries stored pre-calculation check
 * results. A cycle path is an "@"-separated string of node ids. Each node is looked up in
 * cad_costbom, then pdm_mftbom, then bd_material to render its number and, optionally, its
 * version. The result list is put under "cycleCheckResult" in the parameter map, replacing any
 * earlier value. The two query methods read cad_calccheckresult rows for a cost type and calc task
 * whose checkresult is "2": one joins their item names, the other returns whether any exist.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * 算前校验结果工具类
 */
public class CalcCheckerHelper {

    private static final Log logger = LogFactory.getLog(CalcCheckerHelper.class);

    /**
     * 检查循环引用路径
     * 
     * @param standCostCalcParam
     * @param cyclePath
     */
    public static void createCyclePathCheck(StandCostCalcParam standCostCalcParam, String cyclePath) {
        // A null or empty path writes nothing, so any "cycleCheckResult" already in the parameters
        // is left as it was.
        if (null == cyclePath ||cyclePath.length() < 1 ) {
            return;
        }
        
        List<String> cyclePaths=new ArrayList<String> ();
        cyclePaths.add(cyclePath);
        
        createCyclePathCheckRs(standCostCalcParam,cyclePaths);
        return;
    }
    
    /**
     * Builds one detail entry per path. Only a null or empty list returns early; otherwise the
     * list is put even when every path was dropped, so an earlier result is overwritten with an
     * empty list.
     */
    public static void createCyclePathCheckRs(StandCostCalcParam standCostCalcParam, List<String> contentList) {
    	if(CadEmptyUtils.isEmpty(contentList)) {
    		return;
    	}
    	List<CalcCheckDetailResultInfo> infos = new ArrayList<CalcCheckDetailResultInfo>(10);
    	
    	for(int index=0;index<contentList.size();index++){
    		CalcCheckDetailResultInfo detailinfo=new CalcCheckDetailResultInfo();

    		String cyclePath=contentList.get(index);
    		String cycleMessage=buidCycleMessage(cyclePath);
    		// The message is empty when no node of the path resolves to a material; such paths
    		// produce no entry.
    		if(CadEmptyUtils.isEmpty(cycleMessage)) {
    			continue;
    		}
    		// The resource text keyed CalcCheckerHelper_5 takes the rendered node chain as its
    		// single %s argument.
    		String error=String.format(ResManager.loadKDString("领用关系%s存在嵌套。", "CalcCheckerHelper_5", "macc-cad-algox", new Object[0]),cycleMessage);
    		detailinfo.setCheckDetailResult(error);
    		infos.add(detailinfo);
    	}
    	
    	standCostCalcParam.getParams().put("cycleCheckResult", infos);
    }

    /**
     * 获取未检查通过的算前检查项名称，以“；”分隔
     * 
     * @param costTypeId
     * @param calcTaskId
     * @param curAffectAllCheckItemIds
     * @return
     */
    public static String getNoPassCheckItem(Long costTypeId, Long calcTaskId, List<Long> curAffectAllCheckItemIds) {
        QFilter filterCostAcount = new QFilter("costtype", QCP.equals, costTypeId);
        // With a null or empty id list there is no item restriction, and every failed item of the
        // cost type and task is reported.
        if (!CadEmptyUtils.isEmpty(curAffectAllCheckItemIds)) {
            filterCostAcount.and(new QFilter("checkitem", QCP.in, curAffectAllCheckItemIds));
        }
        QFilter filterSchemeRecord = new QFilter("calctaskrecord", QCP.equals, calcTaskId);
        QFilter filterResult = new QFilter("checkresult", QCP.equals, String.valueOf(2));
        DynamicObject[] calcCheckResults = BusinessDataServiceHelper.load("cad_calccheckresult", "checkitem",
                new QFilter[] { filterCostAcount, filterSchemeRecord, filterResult });

        StringBuilder checkItemForNoPass = new StringBuilder();
        // No matching rows yields an empty string rather than null.
        if (CadEmptyUtils.isEmpty(calcCheckResults)) {
            return checkItemForNoPass.toString();
        }
        for (DynamicObject calcCheckResult : calcCheckResults) {
            String itemName = calcCheckResult.getDynamicObject("checkitem").getLocaleString("name").getLocaleValue();
            checkItemForNoPass.append(itemName).append("；");
        }
        // Cuts the trailing separator: names A and B build "A；B；", and the substring up to the
        // last "；" gives "A；B".
        return checkItemForNoPass.toString().substring(0, checkItemForNoPass.lastIndexOf("；"));
    }

    /**
     * 判断是否存在未检查通过的算前检查项
     * 
     * @param costAccountId
     * @param schemeRecordId
     * @return
     */
    public static Boolean isExistNoPassCheckItem(Long costAccountId, Long schemeRecordId) {
        QFilter filterCostAcount = new QFilter("costtype", QCP.equals, costAccountId);
        QFilter filterSchemeRecord = new QFilter("calctaskrecord", QCP.equals, schemeRecordId);
        QFilter filterResult = new QFilter("checkresult", QCP.equals, String.valueOf(2));
        // Returns true as soon as one row matches; the costAccountId argument is applied to the
        // costtype field.
        return QueryServiceHelper.exists("cad_calccheckresult", new QFilter[] { filterCostAcount, filterSchemeRecord, filterResult });
    }
    
    /**
     * 构建循环引用路径
     * @param cyclePath
     * @return
     */
    private static String buidCycleMessage(String cyclePath) {
    	// For example, "101@202" gives two nodes, rendered as “…”—>“…”; String.split drops
    	// trailing empty strings, so a path ending in "@" adds no extra node.
    	String[] nodes=cyclePath.split("@");
    	StringBuilder content=new StringBuilder();
    	
    	for(int nodeIndex=0;nodeIndex<nodes.length;nodeIndex++){
    		String node=nodes[nodeIndex];
    		
    		DynamicObject matInfo=getMatInfo(node);
    		if(matInfo==null) {continue;}
    		// The first format argument is the opening quote, so each node starts with “ followed
    		// by the number text, and is closed with ” at the end of the loop body.
    		content.append(String.format(ResManager.loadKDString("%1$s物料编码：%2$s", "CalcCheckerHelper_12", "macc-cad-algox", new Object[0]), "“",matInfo.getString("number")));
    		// The version part is added only when the material enables versioning and the version
    		// lookup returns a non-empty string.
    		if(matInfo.getBoolean("isenablematerialversion")){ 
    			String matVer=getMatVer(node);
    			if(!"".equals(matVer)) {
        			content.append(String.format(ResManager.loadKDString("%1$s版本编号：%2$s", "CalcCheckerHelper_10", "macc-cad-algox", new Object[0]),"；",matVer));
    			}
    		}
    		// The auxiliary-property part is added only when the material uses auxiliary
    		// properties and getAuxPro returns a non-empty string.
    		if(matInfo.getBoolean("isuseauxpty")) {
    			String matAuxPro=getAuxPro(node);
    			if(!"".equals(matAuxPro)) {
        			content.append(String.format(ResManager.loadKDString("%1$s辅助属性：%2$s", "CalcCheckerHelper_11", "macc-cad-algox", new Object[0]),"；",matAuxPro));
    			}
    		}
    		content.append("”");
    		if(nodeIndex!=nodes.length-1) {
    			content.append("—>");
    		}
    	}
    	return content.substring(0, content.length());
    }
    
    /**
     * 查询物料信息
     * @param matid
     * @return
     */
    private static DynamicObject getMatInfo(String matid) {
    	// The node must be numeric; otherwise Long.parseLong throws NumberFormatException and the
    	// whole message build fails.
    	QFilter filter = new QFilter("masterid", QCP.equals, Long.parseLong(matid));
		QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
		DynamicObject materialMftInfo = QueryServiceHelper.queryOne("cad_costbom", "material.masterid material",
				new QFilter[] { filter, enableFilter });
		// Falls back to pdm_mftbom, whose deeper path is aliased to the same "material" column so
		// that the code below reads it the same way.
		if (materialMftInfo == null) {
			materialMftInfo = QueryServiceHelper.queryOne("pdm_mftbom", "material.masterid.masterid material",
					new QFilter[] { filter, enableFilter });
		}
		if(materialMftInfo==null) {return null;}
		// A node with no bd_material row returns null here and is skipped by the caller.
		QFilter materialFilter=new QFilter("masterid",QCP.equals,materialMftInfo.getLong("material"));
		DynamicObject materialInfo=QueryServiceHelper.queryOne("bd_material", "number,isenablematerialversion,isuseauxpty", new QFilter[] {materialFilter});
		return materialInfo;
    }
    
    /**
     * 获取BOM版本号
     * @param bomid
     * @return
     */
    private static String getMatVer(String bomid) {
    	// The same node string is used here as the cad_costbom id; an unmatched id returns "",
    	// which makes the caller omit the version part.
    	QFilter filter = new QFilter("id", QCP.equals, Long.parseLong(bomid));
		QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
		DynamicObject materialMftInfo = QueryServiceHelper.queryOne("cad_costbom",  "version.name",new QFilter[] { filter, enableFilter });
		if(materialMftInfo==null) {return "";}
		return materialMftInfo.getString("version.name");
    }

    /**
     * 获取辅助属性
     * @param matVerId
     * @return
     */
    private static String getAuxPro(String matVerId) {
    	// 暂未实现，返回空串
		return "";
    }
    
}
