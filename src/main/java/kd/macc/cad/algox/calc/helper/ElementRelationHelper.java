/*
 * Provides static helpers for cost types and material queries. It resolves an organization range
 * from a strategy code, loads enabled cost types with status "C" by type code, collects their
 * primary keys, and builds material query filters. getCostTypesBy calls getOrgRangBy to decide
 * whether a creating-organization filter is added, and the three no-argument loaders differ only
 * in the type code they pass to it.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;

/* 要素 要素业务关联档案  公共方法
 */
public class ElementRelationHelper {
	/* 根据传入参数获取 组织范围
	 * @param orgIds 指定组织范围值
	 * @param strage 获取组织范围的  策略
	 */
	public static List<Long> getOrgRangBy(List<Long> orgIds,String strage){
		// Unknown strategy codes match no case and return this empty list, the same result as
		// strategy 5; a null strategy makes the string switch throw NullPointerException.
		List<Long> list = new ArrayList<>();
		switch(strage){
		case "1":
		case "2":
			list= OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("10"), orgIds, true);// 函数这里把自己也包含进去获取的
			break;
		case "5":
			// 不限定组织范围
			break;
		// Same lookup as strategies 1 and 2, but a null or empty result leaves the list empty
		// instead of replacing it.
		case "6":
			List<Long> listSub = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.parseLong("10"), orgIds, true);// 函数这里把自己也包含进去获取的
			if(!CadEmptyUtils.isEmpty(listSub)){
				list.addAll(listSub);
			}
			break;
		case "7":
			list.addAll(orgIds);
			break;
		}// switch
		return list;
	}
	/* 获取类型为0的成本类型 . 用默认查询属性*/
	public static DynamicObject[] getCostTypes(){
		return getCostTypesBy("0");
	}
	/* 获取类型为1的成本类型.  用默认查询属性*/
	public static DynamicObject[] getModeCostTypes(){
		return getCostTypesBy("1");
	}
	/* 获取类型为2的成本类型 .用默认查询属性*/
	public static DynamicObject[] getAllCostTypes(){
		return getCostTypesBy("2");
	}
	/**
	 * A null or empty type drops the type condition, so every cost type that passes the enable and
	 * status conditions is loaded.
	 */
	public static DynamicObject[] getCostTypesBy( String type) {
		String selectProperties="number,name,id,type";// 默认查询字段
		
		List<QFilter> qfilters = new ArrayList<>();
		if(StringUtils.isNotEmpty(type)) {// 默认类型
			qfilters.add( new QFilter("type", "=", type));
		}
		qfilters.add( new QFilter("enable", "=", true));
		qfilters.add( new QFilter("status", "=", "C"));
		
		// 按用户有权限的组织确定创建组织范围
		HasPermOrgResult permOrgList = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
		List<Long> orgs = getOrgRangBy(permOrgList.getHasPermOrgs(),"5");// 策略5不限定组织范围
		if(!CadEmptyUtils.isEmpty(orgs))
		qfilters.add(  new QFilter("createorg", "in", orgs));
		
		DynamicObject[] costTypes = BusinessDataServiceHelper.load("cad_costtype",selectProperties, qfilters.toArray(new QFilter[0])); // 根据默认属性 过滤字段 筛选查询出 
		
		return costTypes;
	}
	// @获取成本类型Id
	public static Set<Object> getCostTypeIds(DynamicObject[] costs) {
		// Returns null rather than an empty set for null or empty input, so callers must check for
		// null; the TreeSet drops duplicate keys and keeps them in natural order.
		if(  CadEmptyUtils.isEmpty(costs)) return null;
		Set<Object> set = new TreeSet<>();
		for (DynamicObject cost : costs) {
			set.add(  cost.getPkValue());
		}
		return set;
		
	}

	/* @描述 根据成本类型的创建组织及物料版本构建物料查询条件
	 * */
	public static List<QFilter> getMatFiltersBy(DynamicObject ct,DynamicObject matVer) {
		List<QFilter> filters = new ArrayList<>();
		filters.add( new QFilter("status", "=", "C"));
		filters.add( new QFilter("enable", "=", true));
		
		// 按成本类型创建组织的基础资料控制策略过滤
		if(ct!=null){
			// When a cost type is passed, its createorg reference must be set, because it is
			// dereferenced without a null check; the returned filter applies that organization's
			// base-data control rules for materials.
			Long orgId = ct.getDynamicObject("createorg").getLong("id");
			QFilter  baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
			if( baseDataFilter!=null)
			filters.add( baseDataFilter);
		}
		// Narrows the result to the version's single material, matched by its primary key.
		if( matVer!=null && matVer.getDynamicObject("material")!=null) 
			filters.add( new QFilter("id", "=", matVer.getDynamicObject("material").getPkValue()));
		
		return filters;
	}
	
}
