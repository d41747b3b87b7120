/*
 * Holds the inputs and working state of one standard cost calculation as a serializable set of
 * fields that are read and written only through getter and setter pairs. Apart from setAppNum,
 * which ignores null, no method checks or changes a value. Collection getters return the field
 * objects themselves, and setters store the caller's object without copying it. So any code
 * holding this instance shares the same maps, sets and lists and can fill them during a run.
 * Fields start at their declared defaults, and several reference fields stay null until set.
 */
package kd.macc.cad.algox.input;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.cad.algox.BizLogger;

/**
 * Implements Serializable with no custom serialization methods, so default Java serialization
 * writes every non-transient field, including the logger and all collections.
 */
public class CalcStandCostCalcParam implements Serializable{

	
	/**
	 * Fixed serialization version; changing it makes streams written with the old value fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 366292460776581578L;

	/**
	 * Both cost type ids start at 0L rather than null, so unboxing a getter result cannot throw
	 * until a caller stores null.
	 */
	private Long costTypeId = 0L;
	
	private Long hsCostTypeId = 0L;
	
	/**
	 * Primitive with default 0, so an unset scope reads as 0 and cannot be told apart from an
	 * explicit 0.
	 */
	private int scopetype = 0; 
	
	// 计算日期
	private Date calcDate = null;
	
	/**
	 * Both task ids are primitive longs, so they read as 0 when their setters were never called.
	 */
	private long taskId;
	
	private long checkTaskId;

	// 是否在日志中反馈每一个产品的运算情况
	private boolean isDebug = false;

	// 价格精度
	private int priceprecision = 2;

	/**
	 * Starts as "sca", and setAppNum keeps the current value when handed null, so this field never
	 * becomes null.
	 */
	private String appNum = "sca";
	
	// 是否使用版本号逻辑
	private boolean isUseMatVersion = true;
	
	//多值处理，比较主键
	private List<String> keycols = null;
	
	//是否保存计算结果
	private Boolean isSaveRecord = false;
	
	//保存记录名称
	private String recordName = null;
	
	//是否自动替换已保存记录
	private Boolean isAutoReplaceRecord = false;
	
	//是否跟踪计算
	private Boolean  isTrackCalc= false;
	//价格规则方案ID
	private Long priceRuleScheme;
	//BOM选择规则方案id
	private Long bomRuleSetting;
	//自定义入参BOM集合
	private Set<Long> bomIdSet;
	
	/**
	 * Boolean wrappers that start false, but their setters accept null, and unboxing a stored null
	 * throws NullPointerException.
	 */
	private Boolean isStartBomRuleCalc = false;
	
	private Boolean isStartRouteRuleCalc = false;
	
	/**
	 * 定制化供应
	 * */
	private Set<String> customSuppliedMaterials = new HashSet<>(10);
	
	/**
	 * Starts as an empty list, not null; the capacity of 10 only sizes the backing array and does
	 * not limit entries.
	 */
	private List<String> coByProductWithBom = new ArrayList<>(10);

	/**
	 * Guava's Maps.newHashMap returns an empty mutable HashMap, so these start empty, and their
	 * getters hand back these same instances for callers to fill.
	 */
	private Map<String, Long> materialPriceRuleMap = Maps.newHashMap();
	private Map<String, Long> materialPriceIdMap = Maps.newHashMap();

	/**
	 * Two-level maps keyed by a Long and then a String; no inner maps are created here, so code
	 * adding a Long key must supply its inner map.
	 */
	private Map<Long, Map<String, Long>> resourcePriceRuleMap = Maps.newHashMap();
	private Map<Long, Map<String, Long>> resourcePriceIdMap = Maps.newHashMap();

	private boolean isLastBatchCalculate = false;
	
	/**
	 * Stays null unless setBizLogger is called, because nothing in this class creates a logger.
	 */
	private BizLogger bizLogger = null;
	
	/**
	 * 只计算设置级的，继承则忽略
	 */
	private boolean isCalcCurLevel = false;
	
	/** 是否执行联副产品标准成本检查 */
    private boolean isExecutByProductsStdCostChecker=false;
	
	/**
	 * 联产品、副产品配置清单
	 */
	private List<String> coByMaterialKeycols=null;
	
	/**
	 * 默认参数配置比较字段
	 * */
	private List<String> defaultConfigKeycols = new ArrayList<>(16);

	/**
	 * 校验通过的联产品、副产品
	 */
	private List<String> checkSuccessProducts = new ArrayList<>(10);
	
	/**
	 * 联产品、副产品(非BOM)
	 */
	private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap=new HashMap<>(16);
	
	/**
	 * 联产品、副产品(BOM)
	 */
	private Map<String, List<String>> mainAndCoByProductWithBomMap=new HashMap<>(16);

	/**
	 * Same shape as the map without BOM: a String key mapped to String-keyed BigDecimal values,
	 * created empty by Guava.
	 */
	private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap=Maps.newHashMap();
	
	/**
	 * 配置编码与跟踪号映射
	 * */
	private Map<String,Set<Long>> matConfigCodeTrackNumMap = new HashMap<>(16);

	/**
	 * Unlike most collections in this class, these two lists start null, so their getters return
	 * null until set.
	 */
	private List<Long> pruPriceObjIds = null;
	private List<Long> outPriceObjIds = null;

	/**
	 * 外购品成本信息
	 */
	private Map<String, Long> purMatCostInfoMap = new HashMap<>(16);

	/**
	 * 运行记录保存条数
	 */
	private int recordCount = 5;

	/**
	 * 虚拟物料
	 */
	private Set<String> virtualMaterials = new HashSet<>(10);

	public boolean isUseMatVersion() {
		return isUseMatVersion;
	}

	public void setUseMatVersion(boolean isUseMatVersion) {
		this.isUseMatVersion = isUseMatVersion;
	}

	public  int getPriceprecision() {
		return priceprecision;
	}

	/**
	 * No range check: any int, including a negative one, is stored, replacing the default of 2.
	 */
	public void setPriceprecision(int priceprecision) {
		this.priceprecision = priceprecision;
	}
	
	public BizLogger getBizLogger() {
		return bizLogger;
	}

	public void setBizLogger(BizLogger bizLogger) {
		this.bizLogger = bizLogger;
	}

	//任务ID
	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	//成本类型
	public Long getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(Long costTypeId) {
		this.costTypeId = costTypeId;
	}

	//范围
	public int getScopetype() {
		return scopetype;
	}

	public void setScopetype(int scopetype) {
		this.scopetype = scopetype;
	}

	//计算日期
	public Date getCalcDate() {
		return calcDate;
	}

	public void setCalcDate(Date calcDate) {
		this.calcDate = calcDate;
	}

	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean debug) {
		this.isDebug = debug;
	}
	
	public boolean isLastBatchCalculate() {
		return isLastBatchCalculate;
	}

	public void setLastBatchCalculate(boolean lastBatchCalculate) {
		this.isLastBatchCalculate = lastBatchCalculate;
	}

	public boolean isCalcCurLevel() {
		return isCalcCurLevel;
	}

	/**
	 * Assigns the field directly; there is no parameter with the same name here, so this is not
	 * needed.
	 */
	public void setCalcCurLevel(boolean calcCurLevel) {
		isCalcCurLevel = calcCurLevel;
	}

	public List<String> getCoByMaterialKeycols() {
		return coByMaterialKeycols;
	}

	public void setCoByMaterialKeycols(List<String> coByMaterialKeycols) {
		this.coByMaterialKeycols = coByMaterialKeycols;
	}

	public long getCheckTaskId() {
		return checkTaskId;
	}

	public void setCheckTaskId(long checkTaskId) {
		this.checkTaskId = checkTaskId;
	}

    public boolean isExecutByProductsStdCostChecker() {
        return isExecutByProductsStdCostChecker;
    }

    public void setExecutByProductsStdCostChecker(boolean executByProductsStdCostChecker) {
        isExecutByProductsStdCostChecker = executByProductsStdCostChecker;
    }

    /**
     * Returns the live map, so entries a caller adds are seen by every other holder of this
     * object.
     */
    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithOutBomMap() {
		return mainAndCoByProductWithOutBomMap;
	}

	public Map<String, List<String>> getMainAndCoByProductWithBomMap() {
		return mainAndCoByProductWithBomMap;
	}

	/**
	 * Replaces the reference, so code still holding the earlier map no longer sees what is added
	 * through this getter.
	 */
	public void setMainAndCoByProductWithBomMap(Map<String, List<String>> mainAndCoByProductWithBomMap) {
		this.mainAndCoByProductWithBomMap = mainAndCoByProductWithBomMap;
	}

	public List<String> getKeycols() {
		return keycols;
	}

	/**
	 * Returns the Boolean wrapper; if null was stored, testing the result in a condition unboxes
	 * it and throws NullPointerException.
	 */
	public Boolean isSaveRecord() {
		return isSaveRecord;
	}

	public void setSaveRecord(Boolean saveRecord) {
		isSaveRecord = saveRecord;
	}

	public String getRecordName() {
		return recordName;
	}

	public void setRecordName(String recordName) {
		this.recordName = recordName;
	}

	public Boolean isAutoReplaceRecord() {
		return isAutoReplaceRecord;
	}

	public void setAutoReplaceRecord(Boolean autoReplaceRecord) {
		isAutoReplaceRecord = autoReplaceRecord;
	}

	/**
	 * Stores the list as given; null is accepted and is also the initial value, so readers of
	 * getKeycols must allow for null.
	 */
	public void setKeycols(List<String> keycols) {
		this.keycols = keycols;
	}

	public Set<String> getCustomSuppliedMaterials() {
		return customSuppliedMaterials;
	}

	public  Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithPurPriceMap() {
		return mainAndCoByProductWithPurPriceMap;
	}

	public Boolean isTrackCalc() {
		return isTrackCalc;
	}

	public void setTrackCalc(Boolean trackCalc) {
		isTrackCalc = trackCalc;
	}

	public Map<String, Set<Long>> getMatConfigCodeTrackNumMap() {
		return matConfigCodeTrackNumMap;
	}

	public void setMatConfigCodeTrackNumMap(Map<String, Set<Long>> matConfigCodeTrackNumMap) {
		this.matConfigCodeTrackNumMap = matConfigCodeTrackNumMap;
	}

	public List<String> getCoByProductWithBom() {
		return coByProductWithBom;
	}

	public void setCoByProductWithBom(List<String> coByProductWithBom) {
		this.coByProductWithBom = coByProductWithBom;
	}

	public Long getPriceRuleScheme() {
		return priceRuleScheme;
	}

	public void setPriceRuleScheme(Long priceRuleScheme) {
		this.priceRuleScheme = priceRuleScheme;
	}

	public List<Long> getPruPriceObjIds() {
		return pruPriceObjIds;
	}

	public void setPruPriceObjIds(List<Long> pruPriceObjIds) {
		this.pruPriceObjIds = pruPriceObjIds;
	}

	public List<Long> getOutPriceObjIds() {
		return outPriceObjIds;
	}

	public void setOutPriceObjIds(List<Long> outPriceObjIds) {
		this.outPriceObjIds = outPriceObjIds;
	}

	public Long getBomRuleSetting() {
		return bomRuleSetting;
	}

	public void setBomRuleSetting(Long bomRuleSetting) {
		this.bomRuleSetting = bomRuleSetting;
	}

	public Boolean isStartBomRuleCalc() {
		return isStartBomRuleCalc;
	}

	public void setStartBomRuleCalc(Boolean startBomRuleCalc) {
		isStartBomRuleCalc = startBomRuleCalc;
	}

	public Boolean isStartRouteRuleCalc() {
		return isStartRouteRuleCalc;
	}

	public void setStartRouteRuleCalc(Boolean startRouteRuleCalc) {
		isStartRouteRuleCalc = startRouteRuleCalc;
	}

	public Map<String, Long> getPurMatCostInfoMap() {
		return purMatCostInfoMap;
	}

	public void setPurMatCostInfoMap(Map<String, Long> purMatCostInfoMap) {
		this.purMatCostInfoMap = purMatCostInfoMap;
	}

	public int getRecordCount() {
		return recordCount;
	}

	/**
	 * Stored without a check, so 0 or a negative count replaces the default of 5 as is.
	 */
	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public Long getHsCostTypeId() {
		return hsCostTypeId;
	}

	public void setHsCostTypeId(Long hsCostTypeId) {
		this.hsCostTypeId = hsCostTypeId;
	}

	/**
	 * Replaces the initial empty set; passing null makes getCustomSuppliedMaterials return null
	 * afterward.
	 */
	public void setCustomSuppliedMaterials(Set<String> customSuppliedMaterials) {
		this.customSuppliedMaterials = customSuppliedMaterials;
	}

	public void setMainAndCoByProductWithOutBomMap(Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap) {
		this.mainAndCoByProductWithOutBomMap = mainAndCoByProductWithOutBomMap;
	}

	public void setMainAndCoByProductWithPurPriceMap(Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap) {
		this.mainAndCoByProductWithPurPriceMap = mainAndCoByProductWithPurPriceMap;
	}

	public Map<String, Long> getMaterialPriceRuleMap() {
		return materialPriceRuleMap;
	}

	public void setMaterialPriceRuleMap(Map<String, Long> materialPriceRuleMap) {
		this.materialPriceRuleMap = materialPriceRuleMap;
	}

	public Map<String, Long> getMaterialPriceIdMap() {
		return materialPriceIdMap;
	}

	public void setMaterialPriceIdMap(Map<String, Long> materialPriceIdMap) {
		this.materialPriceIdMap = materialPriceIdMap;
	}

	public Map<Long, Map<String, Long>> getResourcePriceRuleMap() {
		return resourcePriceRuleMap;
	}

	public void setResourcePriceRuleMap(Map<Long, Map<String, Long>> resourcePriceRuleMap) {
		this.resourcePriceRuleMap = resourcePriceRuleMap;
	}

	public Map<Long, Map<String, Long>> getResourcePriceIdMap() {
		return resourcePriceIdMap;
	}

	public void setResourcePriceIdMap(Map<Long, Map<String, Long>> resourcePriceIdMap) {
		this.resourcePriceIdMap = resourcePriceIdMap;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		// A null argument returns early. For example, setAppNum(null) on a fresh instance leaves
		// "sca", and after setAppNum("x") it leaves "x".
		if (appNum == null) {
			return;
		}
		this.appNum = appNum;
	}

	public Set<String> getVirtualMaterials() {
		return virtualMaterials;
	}

	public void setVirtualMaterials(Set<String> virtualMaterials) {
		this.virtualMaterials = virtualMaterials;
	}

	public List<String> getDefaultConfigKeycols() {
		return defaultConfigKeycols;
	}

	/**
	 * Replaces the initial empty list of capacity 16; the new list is shared with the caller, not
	 * copied.
	 */
	public void setDefaultConfigKeycols(List<String> defaultConfigKeycols) {
		this.defaultConfigKeycols = defaultConfigKeycols;
	}

	public List<String> getCheckSuccessProducts() {
		return checkSuccessProducts;
	}

	public void setCheckSuccessProducts(List<String> checkSuccessProducts) {
		this.checkSuccessProducts = checkSuccessProducts;
	}

	public Set<Long> getBomIdSet() {
		return bomIdSet;
	}

	/**
	 * Stores the caller's set, or null, since there is no default set for the BOM ids.
	 */
	public void setBomIdSet(Set<Long> bomIdSet) {
		this.bomIdSet = bomIdSet;
	}
}
