/*
 * Gathers the string keys of entity and form metadata as constants, so other code refers to a
 * named field instead of a literal; the Chinese comment beside each gives its business name. There
 * is no logic or state: every field of an interface is implicitly public, static and final. Some
 * keys are held by more than one constant, for example cad_router, cad_elementdetail and
 * cad_subelement_material. A search by constant name can therefore miss uses of the same key, and
 * editing one constant leaves its twin on the old value.
 */
package kd.macc.cad.algox.constants;

/**
 * Declares no methods, so implementing it only brings the constant names into scope; writing
 * CadEntityConstant.NAME keeps the origin of each key visible at the call site.
 */
public interface CadEntityConstant {
	// 同步工艺规则列表
	public static final String ENTITY_CAD_ROUTERSYNCRULE = "cad_routersyncrule";
	// 同步工艺规则单据
	public static final String ENTITY_CAD_SYNCRULESAVE = "cad_syncrulesave";	
	/**
	 * Holds cal_initbill. Java inlines constant strings such as these into the classes that use
	 * them, so every user must be rebuilt after any value here changes, or it keeps the old key.
	 */
	public static final String ENTITY_CAL_INITBILL = "cal_initbill";	
	//成本核算结果实体
	public static final String ENTITY_CAL_COSTRECORD = "cal_costrecord";	
	// 新增子要素科目
	public static final String ENTITY_CAD_SUBELEMENT_ACCOUNT = "cad_subelement_account";	
	// 批量设置子要素科目
	public static final String ENTITY_CAD_SUBELE_ACCOUNT_EDIT = "cad_subele_account_edit";	
	// 费用子要素
	public static final String ENTITY_CAD_SUBELEMENTEXPENSE = "cad_subelementexpense";
	// 单据编辑-费用子要素明细
	public static final String CAD_SUBELEMENTEXPENSEEDIT = "cad_subelementexpenseedit";
	//成本核算策略基础资料实体
	public static final String ENTITY_CAL_BD_CALPOLICY = "cal_bd_calpolicy";
	// 要素
	public static final String ENTITY_ELEMENT = "cad_element";
	// 子要素 
	public static final String ENTITY_SUBELEMENT = "cad_subelement";
	// 物料
	public static final String ENTITY_BD_MATERIAL = "bd_material";
	// 子要素与物料/工艺规则绑定
	public static final String ENTITY_ELEMENT_RELATION="cad_elementdetail";
	// 同步工艺
	public static final String BAR_SYNCROUTE="syncpdmprocessroute";
	// 工艺路线
	public static final String ENTITY_PDM_ROUTE="pdm_route";
	// 工艺规则
	public static final String ENTITY_CAD_ROUTE = "cad_router";
	// 核算类型
	public static final String ENTITY_COSTTYPE = "cad_costtype";
	// 成本核算范围
	public static final String ENTITY_CAL_BD_CALRANGE = "cal_bd_calrange";
	// 业务核算体系
	public static final String ENTITY_CAL_BD_ACCOUNTTYPE = "cal_bd_accounttype";
	// 取价过滤
	public static final String ENTITY_CAD_STDCALCMATFILTERSAVA="cad_stdcalcmatfiltersava";
	// 子要素物料关联表
	public static final String ENTITY_SUBELEMENT_MATERIAL_REL = "cad_subelement_material";
	//子要素导入模板
	public static final String ENTITY_SUBELEMENT_MATERIAL_EDIT = "cad_subele_material_edit";
	// 要素明细
	public static final String ENTITY_CAD_ELEMENTDETAIL="cad_elementdetail";
	// 物料核算资料
	public static final String ENTITY_CAD_MATCOSTINFO="cad_matcostinfo";
	// BOM设置
	public static final String ENTITY_CAD_BOMSETTING="cad_bomsetting";
	//途程设置
	public static final String ENTITY_CAD_ROUTERSETTING="cad_routersetting";
	// 成本结构表
	public static final String ENTITY_CAD_COSTSTRUCTURESHEET="sca_coststructuresheet";
	// 标准核算采购价明细
	public static final String ENTITY_CAD_PURPRICES="cad_purprices";
	// 委外加工费
	public static final String ENTITY_CAD_OUTSOURCEPRICE="cad_outsourceprice";
	// 工序资源费率
	public static final String ENTITY_CAD_RESOURCERATE="cad_resourcerate";
	// 同步成本要素到核算要素
	public static final String ENTITY_SYNCCOSTTYPE="cad_synccosttype";
	// 标准费率设置
	public static final String ENTITY_CAD_STDRATESETTING="cad_stdratesetting";
	// 成本归集范围
	public static final String ENTITY_CAD_COSTOBJETRULE="cad_costobjectrule";
	// 成本对象
	public static final String ENTITY_CAD_COSTOBJECT="cad_costobject";
	// 计划产量
	public static final String ENTITY_CAD_PLANNEDOUTPUTBILL="cad_plannedoutputbill";
	// 成本中心
	public static final String ENTITY_BOS_COSTCENTER = "bos_costcenter";
	// 加工中心
	public static final String ENTITY_MPDM_WORKCENTRE = "mpdm_workcentre";
	//使用工艺
	public static final String  ENTITY_SFC_MANFTECH="sfc_manftech";
	//委外工序
	public static final String ENTITY_OM_MFTTECHNICS = "om_mfttechnics";
	// 归集来源成本中心
	public static final String ENTITY_BOS_COSTCENTERSOURCE = "bos_costcentersource";
	// 委外加工申请单，   委外加工申请单（新）
	public static final String ENTITY_POM_MFTORDER = "pom_mftorder";
	// 委外加工单，   委外加工单（新）
	public static final String ENTITY_OM_MFTORDER = "om_mftorder";
	// 委外加工单F7下拉列表的数据源
	public static final String ENTITY_OM_MFTORDER_F7 = "om_mftorder_f7";
	// 委外加工申请单F7下拉列表的数据源
	public static final String ENTITY_POM_MFTORDER_F7 = "pom_mftorder_f7";
	// 委外工序领料出库单
	public static final String ENTITY_MDC_MFTMANUINBILL = "im_mdc_mftmanuinbill";
	// 委外工序退料单 
	public static final String ENTITY_MDC_MFTRETURNBILL = "im_mdc_mftreturnbill";
	// 其他超标准委外领料出库单
	public static final String ENTITY_MDC_OMCMPLINBILL = "im_mdc_omcmplinbill";
	// 产品入库单
	public static final String ENTITY_IM_PRODUCTINBILL = "im_productinbill";
	// 系统参数表
	public static final String ENTITY_CAD_SYSPARAM = "cad_sysparam";
	// 系统参数
	public static final String ENTITY_CAD_SYSPARAMSETTING = "cad_sysparamsetting";
	// 费用归集参数
	public static final String ENTITY_CAD_COSTCOLLECTIONSETTING = "cad_costcollectionsetting";
	// 作业完工辅助资料-设备同报表归集结果
	public static final String ENTITY_CAD_FACTNEDOUTPUTBILL = "cad_factnedoutputbill";
	// 成本用BOM
	public static final String ENTITY_CAD_BOM = "cad_costbom";
	// BOM版本
	public static final String ENTITY_BD_BOMVERSION = "bd_bomversion";
	// 辅助属性过滤
	public static final String ENTITY_BD_FLEXAUXPROP = "bd_flexauxprop";
	// 现行工艺
	public static final String ENTITY_CAD_ROUTER = "cad_router";
	// 资源用量
	public static final String ENTITY_SCA_RESOURCEUSE = "sca_resourceuse";
	// 成本动因
	public static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";
	// 费用报销单分录类型
	public static final String ENTITY_ER_EXPENSEITEMEDIT = "er_expenseitemedit";
	// 制造费用设置
	public static final String ENTITY_SCA_MFGFEEIMPSCH = "sca_mfgfeeimpsch";
	// 材料共耗设置
	public static final String ENTITY_SCA_MATALLOC = "sca_matalloc";
	// 制造费用分摊设置
	public static final String ENTITY_SCA_MFGFEEALLOC = "sca_mfgfeealloc";
	// 制造费用分摊到标准成本中心设置
	public static final String ENTITY_SCA_MFGFEEALLOCSTD = "sca_mfgfeeallocstdnew";
	//费用分摊设置
	public static final String ENTITY_SCA_OVERHEADALLOTCOST = "sca_overheadallotcost";

	//费用分摊设置(实际)
	public static final String ENTITY_ACA_MFGFEEALLOCSTD = "aca_mfgfeeallocstd";
	// 制造费用归集表
	public static final String ENTITY_SCA_MFGFEEBILL = "sca_mfgfeebill";
	// 实体适配器元数据
	public static final String ENTITY_CAL_SYSCTRLENTITY = "cal_sysctrlentity";
	// 核算会计期间
	public static final String ENTITY_BD_PERIOD = "bd_period";
	// 成本类型表(这里面维护核算业务相关内容，记录账簿 、 会计期间、 成本类型、 核算策略、核算科目体系以及核算过程和核算结果相关数据)
	public static final String ENTITY_CAL_BD_COSTACCOUNT = "cal_bd_costaccount";
	// 在产品成本计算向导
	public static final String ENTITY_SCA_WIPCALWIZARDS = "sca_wipcalwizards";
	// 完工产品成本计算向导
	public static final String ENTITY_SCA_FINISHCALWIZARDS = "sca_finishcalwizards";
	/** 新的成本更新（标准成本） **/
	public static final String ENTITY_CAD_STDCALCNEW = "cad_stdcalcnew";
	/**
	 * Holds cad_costupdateestablished, a separate key from cad_costupdatenew under
	 * ENTITY_CAD_COSTUPDATENEW just below; the two differ only in their last word, so match the
	 * exact string the caller's form uses.
	 */
	public static final String ENTITY_CAD_COSTUPDATEESTABLISHED = "cad_costupdateestablished";
	/** 新的成本更新 **/
	public static final String ENTITY_CAD_COSTUPDATENEW = "cad_costupdatenew";
	/** 试算模拟计算结果 **/
	public static final String ENTITY_CAD_CALCSIMULATIONRESULT = "cad_calcsimulationresult";
	/** 试算正式计算结果 **/
	public static final String ENTITY_CAD_CALCEFFECTIVERESULT = "cad_calceffectiveresult";
	// 工序报表
	public static final String ENTITY_CAD_INPUTOUTPUTRPT = "cad_inputoutputrpt";

	//工序汇报 （标准）
	public static final String ENTITY_POM_PROCESSREPORTBILL = "pom_processreportbill";
	//工序汇报 （实际）
	public static final String ENTITY_SFC_PROCESSREPORTBILL = "sfc_processreportbill";
	//委外工序入库单（标准）
	public static final String ENTITY_POM_MFTORDERREPORT = "pom_mftorderreport";
	//委外工序入库单（实际）
	public static final String ENTITY_OM_PROCESSREPORT = "om_processreport";

	/** 工序资源调整日志 **/
	public static final String ENTITY_SFC_REPORTRESOURCE_ADJUST = "sfc_reportresource_adjust";
	/*物料BOM*/
	public static final String PDM_MFTBOM = "pdm_mftbom";
	/**
	 * Holds cad_stdcalcmatfilter, without the sava ending of ENTITY_CAD_STDCALCMATFILTERSAVA
	 * declared earlier; the two constants name different keys and cannot replace each other.
	 */
	public static final String ENTITY_CAD_STDCALCMATFILTER="cad_stdcalcmatfilter";
	/**
	 * Holds bd_materialmftinfo, a key distinct from bd_material under ENTITY_BD_MATERIAL even
	 * though both start with bd_material.
	 */
	public static final String ENTITY_BD_MATERIALMFTINFO="bd_materialmftinfo";
	// 会计核算体系
	public static final String ENTITY_BD_ACCOUNTINGSYS = "bd_accountingsys";
	// 开帐时标准输入单位成本
	public static final String ENTITY_SCA_STARTSTDCOST = "sca_startstdcost";
	// 升级开账导入
	public static final String ENTITY_CAL_CLOSEACCOUNTTABLE = "cal_closeaccounttable";
	// 物料使用归集
	public static final String ENTITY_SCA_MATUSECOLLECT = "sca_matusecollect";
	/**
	 * Holds aca_matusecollect, the aca_ key with the same ending as ENTITY_SCA_MATUSECOLLECT just
	 * above; code that serves both key families has to pick between the two constants itself.
	 */
	public static final String ENTITY_ACA_MATUSECOLLECT = "aca_matusecollect";
	// 成本核算清单
	public static final String ENTITY_SCA_CHECKITEM = "sca_checkitem";
	/**
	 * Holds sca_datacheckitem, which is distinct from sca_checkitem above and sca_diffcheckitem
	 * below, although all three end in checkitem.
	 */
	public static final String ENTITY_SCA_DATACHECKITEM ="sca_datacheckitem";
	/**
	 * Holds aca_checkitem, the aca_ key that shares its ending with ENTITY_SCA_CHECKITEM.
	 */
	public static final String ENTITY_ACA_CHECKITEM = "aca_checkitem";
	// 成本差异核算清单
	public static final String ENTITY_SCA_DIFFCHECKITEM = "sca_diffcheckitem";
	// 成本核算配置表
	public static final String ENTITY_SCA_CHECKCONFIG = "sca_checkconfig";
	// 任务核算配置
	public static final String ENTITY_SCA_TASKCONFIG = "sca_taskconfig";
	// 任务核算记录
	public static final String ENTITY_SCA_TASKRECORD = "sca_taskrecord";
	// 组织
	public static final String ENTITY_BOS_ORG = "bos_org";
	// 组织关系
	public static final String ENTITY_BOS_ORG_ORGRELATION = "bos_org_orgrelation";
	// 开发商门户 应用
	public static final String ENTITY_BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	//	本期自动执行方案
	public static final String  ENTITY_SCA_AUTOEXECSHEME="sca_autoexecsheme";
	// 本期自动执行方案-执行记录
	public static final String  ENTITY_SCA_SCHEMELOG="sca_schemelog";
	// 核算科目视图 
	public static final String ENTITY_BD_ACCOUNTVIEW = "bd_accountview";
	// 凭证实体
	public static final String ENTITY_GL_VOUCHER = "gl_voucher";
	//成本中心分摊制造费用（等比例）
	public static final String ENTITY_SCA_MFGFEEALLOCCO = "sca_mfgfeeallocco";
	//成本中心转移制造费用（标准成本）
	public static final String ENTITY_SCA_MFGFEEALLOCCC = "sca_mfgfeealloccc";
	// 成本变动记录表
	public static final String ENTITY_SCA_COSTCHANGERECORD = "sca_costchangerecord";
	// 完工差异计算单
	public static final String ENTITY_SCA_FINISHDIFFBILL = "sca_finishdiffbill";
	//APP 核算范围确认单
	public static final String ENTITY_SCA_COSTCONFIRM = "sca_costconfirm";
	//事务产品表
	public static final String ENTITY_MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";
	//分组中的产品表
	public static final String ENTITY_CAD_PRODUCTINTOGROUP = "cad_productintogroup";
	//费用归集
	public static final String ENTITY_ACA_MFGFEEBILL = "aca_mfgfeebill";
	//成本中心转移
	public static final String ENTITY_ACA_MFGFEEALLOCCC = "aca_mfgfeealloccc";
	//成本中心分摊
	public static final String ENTITY_ACA_MFGFEEALLOCCO="aca_mfgfeeallocco";
	/**
	 * Holds aca_calcparam; no other constant in this interface uses the calcparam ending.
	 */
	public static final String ENTITY_ACA_CALCPARAM="aca_calcparam";
	//实际材料共耗
	public static final String ENTITY_ACA_MATALLOC="aca_matalloc";
	//成本对象的科目信息
	public static final String ENTITY_CAD_COSTOBJECTACCOUNT="cad_costobjectaccount";
	//成本指定项目下用料数据
	public static final String ENTITY_CAD_PURPRICINGRULE="cad_purpricingrule";
	//成本指定项目下委外数据
	public static final String ENTITY_CAD_PURPRICINGRULE_RES="cad_purpricingrule_res";
	// 物料资源关联
	public static final String ENTITY_MPDM_RESOURCES="mpdm_resources";
	// 采购订单
	public static final String ENTITY_PM_PURORDERBILL="pm_purorderbill";
	// 采购合同
	public static final String ENTITY_CONM_PURCONTRACT="conm_purcontract";
	// 供应商
	public static final String ENTITY_BD_SUPPLIER="bd_supplier";
	// 核算任务
	public static final String ENTITY_CAD_CALCTASKRECORD="cad_calctaskrecord";
	// 标准核算采购价数据源
	public static final String ENTITY_CAD_PURPRICEDATASRC="cad_purpricedatasrcnew";
	// 任务日志
	public static final String ENTITY_CAD_TASKEXECUTELOG="cad_taskexecutelog";
	// 仓库
	public static final String ENTITY_BD_WAREHOUSE="bd_warehouse"; 
	//成本更新进度
	public static final String ENTITY_CAD_COSTUPDATEPROGRESS="cad_costupdateprogress";
	//币别 
	public static final String ENTITY_BD_CURRENCY="bd_currency";
	//快速应用成本更新单
	public static final String ENTITY_CAD_QUICKAPPLYUPDATE="cad_quickapplyupdate";
	// 成本核算结果多核算要素表
	public static final String ENTITY_CAL_COSTRECORD_SUBENTITY="cal_costrecord_subentity";
	/**根据“BOM设置”取出的版本中间表*/
	public static final String ENTITY_CAD_REFRESHBOMSETTING="cad_refreshbomsetting";
	//根据“途程设置”取出的版本中间表
	public static final String ENTITY_CAD_REFRESHROUTERETTING="cad_refreshroutersetting";
	
	/**
	 * Repeats the value of ENTITY_SCA_STARTSTDCOST, sca_startstdcost, under a name without the
	 * ENTITY_ prefix; both names yield equal strings, so the two must be edited together to stay
	 * in step.
	 */
	public static final String SCA_START_STD_COST = "sca_startstdcost";
	/**
	 * Same key as ENTITY_CAL_BD_COSTACCOUNT, cal_bd_costaccount, under a second name.
	 */
	public static final String CAL_BD_COST_ACCOUNT = "cal_bd_costaccount";
	/**
	 * Same key as ENTITY_CAD_CALCEFFECTIVERESULT, cad_calceffectiveresult, under a second name.
	 */
	public static final String CAD_CALC_EFFECTIVE_RESULT = "cad_calceffectiveresult";
	
	/**
	 * Holds im_materialreqoutbill. The words in the constant's name do not appear in its key, so
	 * search by the string value when tracing its use. It opens a block of seven im_ keys that
	 * carry no comments of their own.
	 */
	public static final String ENTITY_MATGET_OUTSTORAGE="im_materialreqoutbill";
	public static final String ENTITY_MDC_MFTPRO_ORDER="im_mdc_mftproorder";
	/**
	 * Holds im_mdc_mftreturnorder, which differs from im_mdc_mftreturnbill under
	 * ENTITY_MDC_MFTRETURNBILL only in its last word.
	 */
	public static final String ENTITY_IM_MDC_MFTRETURNORDER="im_mdc_mftreturnorder";
	public static final String ENTITY_IM_MDC_MFTFEEDORDER="im_mdc_mftfeedorder";
	public static final String ENTITY_IM_MDC_OMOUTBILL="im_mdc_omoutbill";
	public static final String ENTITY_IM_MDC_OMRETURNBILL="im_mdc_omreturnbill";
	/**
	 * Holds im_mdc_omfeedbill. In this block the three om keys end in bill, while the three mft
	 * keys above them end in order.
	 */
	public static final String ENTITY_IM_MDC_OMFEEDBILL="im_mdc_omfeedbill";
	/**子要素关联物料*/
	public static final String ENTITY_CAD_SUBELEMENT_MATERIAL="cad_subelement_material";
	/**材料共耗设置*/
	public static final String ENTITY_SCA_MATALLOCSTD="sca_matallocstd";
	/**成本中心与成本类型表-BaseDataOfBasic 功能性质为基本*/
	public static final String ENTITY_CAL_BD_COSTTYPEORG="cal_bd_costtypeorg";
	/**
	 * Holds cad_mfgfeebill, the cad_ key with the same ending as ENTITY_SCA_MFGFEEBILL and
	 * ENTITY_ACA_MFGFEEBILL declared earlier.
	 */
	public static final String ENTITY_CAD_MFGFEEBILL= "cad_mfgfeebill";
	/**非生产-共耗分摊 实体*/
	public static final String ENTITY_CAD_NONPRODALLOC = "cad_nonprodalloc";
	/**辅助生产-共耗分摊 实体*/
	public static final String ENTITY_CAD_AUXPRODALLOC = "cad_auxprodalloc";
	/**基本生产-共耗分摊  实体*/
	public static final String ENTITY_CAD_BASICALLOC = "cad_basicalloc";
	/**成本中心分摊*/
	public static final String ENTITY_CAD_MFGFEEALLOCCO="cad_mfgfeeallocco";
	/*分摊报告*/
	public static final String ENTITY_CAD_ALLOC_REPORT="cad_allocreport";
	/*分摊报告分录*/
	public static final String ENTITY_CAD_ALLOC_REPORT_DETAIL="cad_allocreportdetail";
	/**
	 * AP_BUS and AP_FI drop the ENTITY_ prefix used by most constants here; AP_BUS holds
	 * ap_busbill.
	 */
	public static final String AP_BUS="ap_busbill";
	/**
	 * Holds ap_finapbill; with AP_BUS and AP_INIT below, it is one of the three ap_ keys in this
	 * interface.
	 */
	public static final String AP_FI="ap_finapbill";
	//委外工序加工单（标准）
	public static final String POM_XMFTORDERLOG = "pom_xmftorderlog";
	/**
	 * Holds pom_mftorder_splitlog, which extends pom_mftorder under ENTITY_POM_MFTORDER with an
	 * added ending; the two are separate keys.
	 */
	public static final String POM_MFTORDER_SPLITLOG = "pom_mftorder_splitlog";
	/*实际委外加工工序加工单*/
	public static final String OM_XMFTORDERLOG = "om_xmftorderlog";
	/*期初余额表*/
	public static final String AP_INIT = "ap_init";
	/**
	 * Holds cad_bizdatemodify; this abbreviated name is the only constant for that key in the
	 * interface.
	 */
	public static final String BIZDATE_MOD = "cad_bizdatemodify";
	/*'标准日常成本计算' 单据*/
	public static final String ENTITY_CAD_STDCALCRECORD="cad_stdcalcrecord";
	/**
	 * Holds cad_resourceout, which differs from sca_resourceuse under ENTITY_SCA_RESOURCEUSE in
	 * both prefix and ending.
	 */
	public static final String ENTITY_CAD_RESOURCEOUT="cad_resourceout";
	/**
	 * Holds cad_bomrulesetting, a separate key from cad_bomsetting under ENTITY_CAD_BOMSETTING and
	 * cad_refreshbomsetting under ENTITY_CAD_REFRESHBOMSETTING.
	 */
	public static final String ENTITY_CAD_BOMRULESETTING="cad_bomrulesetting";
}
