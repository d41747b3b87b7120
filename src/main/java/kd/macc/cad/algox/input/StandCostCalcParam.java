/*
 * Holds the inputs and the shared working state of one standard cost calculation run as one
 * Serializable object. It carries scalar settings such as cost type, calculation date, scope type,
 * price precision and many on/off flags, plus lists, sets and maps that callers fill and read
 * while the run goes on. Getters hand out the live field rather than a copy, so code that adds to
 * a returned collection changes this object for every other holder of it. Three collection getters
 * supply a default instead of null, and the two transient fields are lost when the object goes
 * through Java serialization.
 */
package kd.macc.cad.algox.input;

import com.google.common.collect.Maps;

import java.beans.Transient;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.macc.cad.algox.BizLogger;
import kd.macc.cad.algox.Data.CheckResult;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;

/**
 * Because the class is Serializable, Java serialization needs the runtime value of each
 * non-transient field, including list, set and map contents, to be Serializable too; a field whose
 * value is not will make writeObject throw NotSerializableException.
 */
public class StandCostCalcParam implements Serializable {

    /**
     * Fixed stream version id: streams written with this value can only be read back by a class
     * carrying the same id, so changing it makes previously serialized parameters fail to
     * deserialize.
     */
    private static final long serialVersionUID = 366292460776581578L;
    /**
     * Stored as the text handed to setCostTypeId and only turned into a number when getCostTypeId
     * is called, so a non-numeric value is accepted here and fails later on read.
     */
    private String costTypeId = null;
    /**
     * Unlike costTypeId, this id starts at 0L rather than null, so getHsCostTypeId returns 0L
     * until a caller sets it; setHsCostTypeId(null) still makes it return null.
     */
    private Long hsCostTypeId = 0L;
    /**
     * Primitive int, so an unset scope type reads as 0 and cannot be told apart from an explicit
     * 0.
     */
    private int scopetype = 0;
    /**
     * Left null until getMatids or setMatids runs; read it only through getMatids, which creates
     * the list on first use.
     */
    private List<Long> matids = null;
    private List<Material> materials = new ArrayList<>(10);
    private Date calcDate = null;
    private boolean isselectedbom = false;


    /**
     * Primitive longs: when no task id has been set, taskId and checkTaskId both read as 0.
     */
    private long taskId;


    private long checkTaskId ;
    private int checkType;
    private boolean isDebug=false;



    private Long executorId = null;
    /**
     * Defaults to 2 when the caller never sets a precision.
     */
    private int priceprecision = 2;

    private String appNum = null;

    private boolean isUseMatVersion = true;

    /**
     * Null until getKeycols creates it lazily or setKeycols stores a list.
     */
    private List<String> keycols = null;
    /**
     * These flags are Boolean wrappers: their getters return the object itself, and a setter given
     * null stores null, so a caller that unboxes the result in an if test then gets a
     * NullPointerException.
     */
    private Boolean isSaveRecord = false;
    private String recordName = null;
    private Boolean isAutoReplaceRecord = false;
    private Boolean isTrackCalc  = false;
    private Long matGroupStd;
    private Long priceRuleScheme;

    private Long bomRuleSetting;
    private Long routeRuleSetting;

    /**
     * May stay null; getBomIdSet never stores the empty set it returns in that case.
     */
    private Set<Long> bomIdSet = null;
    private Boolean isStartBomRuleCalc = false;
    private Boolean isStartRouteRuleCalc = false;

    private String srcBomEntity;

    private Boolean isOnlyConfigCalc = false;
    private Boolean isOnlyNoneConfigCalc = false;
    private Boolean isEnableMulFactory = false;


    private List<String> matEntryInfos;

    private Boolean configMat = false;


    private Map<Long, List<String>> manuOrgConfigBomInfoJsStrList = new HashMap<>(
            10);

    /**
     * Transient, so Java serialization skips it, and after deserialization it is null because
     * field initializers do not run for a Serializable class read back from a stream.
     */
    private transient Map<Long, DataSet> manuOrgConfigBomInfoDataSet = Maps
            .newHashMap();

    private Map<String, Long> configBomKeycolRouteMap = Maps.newHashMap();

    private boolean planCost = false;

    private List<ConfigBomInfo> configBomInfoList = new ArrayList<>(10);

    /**
     * Transient like manuOrgConfigBomInfoDataSet: the check result is not written out and comes
     * back null after deserialization.
     */
    private transient CheckResult checkResult = null;

    private Set<Long> productOrgs = new HashSet<>(10);

    private Set<String> virtualMaterials = new HashSet<>(10);

    private Set<String> customSuppliedMaterials = new HashSet<>(10);

    private List<String> coByProductWithBom = new ArrayList<>(10);

    private Map<Long,Map<String,Long>> resourcePriceRuleMap = Maps.newHashMap();

    private Map<Long,Map<String,Long>> resourcePriceIdMap = Maps.newHashMap();

    private Set<Long> checkItemIdSet = new HashSet<>(10);

    private boolean isLastBatchCalculate = false;

    /**
     * Null until setBizLogger is called, so getBizLogger returns null before that.
     */
    private BizLogger bizLogger = null;

    private boolean isCalcCurLevel = false;

    private boolean isExecutByProductsStdCostChecker = false;

    /**
     * This map and the other maps and sets that have only a getter, such as the without-BOM and
     * purchase-price maps, customSuppliedMaterials, configBomKeycolRouteMap and purMatCostInfoMap,
     * can only be filled by writing into the object the getter returns.
     */
    private Map<String,DynamicObject> calcRecordDyoMap = Maps.newHashMap();

    /**
     * Free-form map with no setter: callers put and read entries through getParams, so every key
     * they use is shared by all code holding this object.
     */
    private Map<String, Object> params = new HashMap<>(16);

    private List<String> coByMaterialKeycols = null;

    private Set<String> calcPurMaterials = new HashSet<>(10);

    private Set<String> checkFailMaterials = new HashSet<>(10);

    private List<String> checkSuccessProducts = new ArrayList<>(10);

    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithOutBomMap = new HashMap<>(16);

    private Map<String, List<String>> mainAndCoByProductWithBomMap = new HashMap<>(16);

    private Map<String, Map<String, BigDecimal>> mainAndCoByProductWithPurPriceMap = Maps.newHashMap();

    private Map<String, Set<Long>> matConfigCodeTrackNumMap = new HashMap<>(16);

    private Boolean isDefaultConfigCalc = Boolean.FALSE;

    private List<String> defaultConfigKeycols = new ArrayList<>(16);

    /**
     * Unlike inSourceObjIds and outSourceObjIds these two lists start as null, and their getters
     * do not create them, so readers must handle null.
     */
    private List<Long> pruPriceObjIds = null;

    private List<Long> outPriceObjIds = null;

    private List<Long> inSourceObjIds = new ArrayList<>(16);

    private List<Long> outSourceObjIds = new ArrayList<>(16);

    private Map<String,Long> purMatCostInfoMap = new HashMap<>(16);

    private Map<String,Long> matBomIdMap = new HashMap<>(16);

    /**
     * Defaults to 5 when setRecordCount is never called.
     */
    private int recordCount=5;

    private Map<Long, Long> proOrgCostTypeMap = new HashMap<>();

    private Map<Long, Long> mnHsCostTypeMap = new HashMap<>();

    private Map<String, Boolean> processSeqOutSourceMap = new HashMap<>();

    private Set<String> calcRouteMaterials = new HashSet<>();

    /**
     * Keys are typed Object, so a lookup matches only when the key has the same type and equals
     * result as the stored key, e.g. a Long 5L key is not found by an Integer 5.
     */
    private Map<Object,DynamicObject> routerIdAndRouterObjMap = new HashMap<>();

    private Map<String, BigDecimal> virtualMaterialQtyMap = new HashMap<>(16);

    private List<String> wizardMatScopInfos = new ArrayList<>(10);
    private Set<Long> bomPidsForTrackCalc = new HashSet<>(10);

    public boolean isUseMatVersion() {
        return isUseMatVersion;
    }

    /**
     * isUseMatVersion starts as true, so this setter only matters when a caller wants to turn it
     * off.
     */
    public void setUseMatVersion(boolean useMatVersion) {
        isUseMatVersion = useMatVersion;
    }

    public int getPriceprecision() {
        return priceprecision;
    }

    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    public BizLogger getBizLogger() {
        return bizLogger;
    }

    /**
     * Stores the logger reference as given; no default logger is ever created here.
     */
    public void setBizLogger(BizLogger bizLogger) {
        this.bizLogger = bizLogger;
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }


    public Long getCostTypeId() {
        // Converts the stored text on each call: when StringUtils reports it empty the result is
        // 0L, otherwise Long.parseLong is used, e.g. "1024" gives 1024L, while text such as "abc"
        // throws NumberFormatException.
        return StringUtils.isEmpty(costTypeId)? 0L : Long.parseLong(costTypeId);
    }

    /**
     * Takes a String although getCostTypeId returns a Long; the text is not checked here.
     */
    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId;
    }

    public int getScopetype() {
        return scopetype;
    }

    public void setScopetype(int scopetype) {
        this.scopetype = scopetype;
    }

    public Date getCalcDate() {
        return calcDate;
    }

    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }


    public boolean isIsselectedbom() {
        return isselectedbom;
    }

    public void setIsselectedbom(boolean isselectedbom) {
        this.isselectedbom = isselectedbom;
    }

    public List<Material> getMaterials() {
        return materials;
    }

    public void setMaterials(List<Material> materials) {
        this.materials = materials;
    }

    public int getCheckType() {
        return checkType;
    }

    public void setCheckType(int checkType) {
        this.checkType = checkType;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * java.beans.Transient marks this bean property as transient for the Introspector, matching
     * the field's transient keyword, which on its own only affects Java serialization.
     */
    @Transient
    public CheckResult getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(CheckResult checkResult) {
        this.checkResult = checkResult;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public boolean isLastBatchCalculate() {
        return isLastBatchCalculate;
    }

    public void setLastBatchCalculate(boolean lastBatchCalculate) {
        isLastBatchCalculate = lastBatchCalculate;
    }

    public boolean isCalcCurLevel() {
        return isCalcCurLevel;
    }

    public void setCalcCurLevel(boolean calcCurLevel) {
        isCalcCurLevel = calcCurLevel;
    }

    public List<String> getCoByMaterialKeycols() {
        return coByMaterialKeycols;
    }

    public void setCoByMaterialKeycols(List<String> coByMaterialKeycols) {
        this.coByMaterialKeycols = coByMaterialKeycols;
    }


    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    public long getCheckTaskId() {
        return checkTaskId;
    }

    public void setCheckTaskId(long checkTaskId) {
        this.checkTaskId = checkTaskId;
    }

    public Set<Long> getCheckItemIdSet() {
        return checkItemIdSet;
    }

    public void setCheckItemIdSet(Set<Long> checkItemIdSet) {
        this.checkItemIdSet = checkItemIdSet;
    }

    public boolean isExecutByProductsStdCostChecker() {
        return isExecutByProductsStdCostChecker;
    }

    public void setExecutByProductsStdCostChecker(boolean executByProductsStdCostChecker) {
        isExecutByProductsStdCostChecker = executByProductsStdCostChecker;
    }

    /**
     * Returns the live map, so entries added by one caller are seen by every other caller.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public Set<String> getVirtualMaterials() {
        return virtualMaterials;
    }

    public void setVirtualMaterials(Set<String> virtualMaterials) {
        this.virtualMaterials = virtualMaterials;
    }

    /**
     * No setter exists for this map, so it is always the instance created at construction and is
     * filled only through this getter.
     */
    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithOutBomMap() {
        return mainAndCoByProductWithOutBomMap;
    }

    public Map<String, List<String>> getMainAndCoByProductWithBomMap() {
        return mainAndCoByProductWithBomMap;
    }

    public void setMainAndCoByProductWithBomMap(
            Map<String, List<String>> mainAndCoByProductWithBomMap) {
        this.mainAndCoByProductWithBomMap = mainAndCoByProductWithBomMap;
    }

    /**
     * Lazy creation: the first call stores a new empty list in the field, so later calls and every
     * caller share that same list, and items added to it stay with this object.
     */
    public List<Long> getMatids() {
        if(matids==null){
            matids = new ArrayList<>(10);
        }
        return matids;
    }

    /**
     * Passing null here makes the next getMatids call create a fresh empty list.
     */
    public void setMatids(List<Long> matids) {
        this.matids = matids;
    }


    /**
     * Works like getMatids: creates and stores an empty list on first use, so getKeycols never
     * returns null.
     */
    public List<String> getKeycols() {
        if(keycols==null) {
            keycols = new ArrayList<>(10);
        }
        return keycols;
    }

    /**
     * Returns the Boolean object; it is null if setSaveRecord(null) was called.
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
     * Passing null resets the field, and the next getKeycols call replaces it with a new empty
     * list.
     */
    public void setKeycols(List<String> keycols) {
        this.keycols = keycols;
    }

    /**
     * Only a getter exists, so callers add custom supplied materials directly to the returned set.
     */
    public Set<String> getCustomSuppliedMaterials() {
        return customSuppliedMaterials;
    }

    public Map<Long, List<String>> getManuOrgConfigBomInfoJsStrList() {
        return manuOrgConfigBomInfoJsStrList;
    }

    public void setManuOrgConfigBomInfoJsStrList(
            Map<Long, List<String>> manuOrgConfigBomInfoJsStrList) {
        this.manuOrgConfigBomInfoJsStrList = manuOrgConfigBomInfoJsStrList;
    }

    public List<ConfigBomInfo> getConfigBomInfoList() {
        return configBomInfoList;
    }

    public void setConfigBomInfoList(List<ConfigBomInfo> configBomInfoList) {
        this.configBomInfoList = configBomInfoList;
    }

    /**
     * No setter: the purchase-price map is filled by writing into the object returned here.
     */
    public Map<String, Map<String, BigDecimal>> getMainAndCoByProductWithPurPriceMap() {
        return mainAndCoByProductWithPurPriceMap;
    }

    /**
     * Boolean wrapper like isSaveRecord; it is null only if setTrackCalc(null) was called.
     */
    public Boolean isTrackCalc() {
        return isTrackCalc;
    }

    public void setTrackCalc(Boolean trackCalc) {
        isTrackCalc = trackCalc;
    }

    public Map<String, Set<Long>> getMatConfigCodeTrackNumMap() {
        return matConfigCodeTrackNumMap;
    }

    public void setMatConfigCodeTrackNumMap(
            Map<String, Set<Long>> matConfigCodeTrackNumMap) {
        this.matConfigCodeTrackNumMap = matConfigCodeTrackNumMap;
    }

    /**
     * Returns the live map created at construction; there is no setter to replace it.
     */
    public Map<String, DynamicObject> getCalcRecordDyoMap() {
        return calcRecordDyoMap;
    }

    public Map<String, Long> getConfigBomKeycolRouteMap() {
        return configBomKeycolRouteMap;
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

    public void setPruPriceObjIds(
            List<Long> pruPriceObjIds) {
        this.pruPriceObjIds = pruPriceObjIds;
    }

    public List<Long> getOutPriceObjIds() {
        return outPriceObjIds;
    }

    public void setOutPriceObjIds(
            List<Long> outPriceObjIds) {
        this.outPriceObjIds = outPriceObjIds;
    }

    public List<Long> getInSourceObjIds() {
        return inSourceObjIds;
    }

    public void setInSourceObjIds(List<Long> inSourceObjIds) {
        this.inSourceObjIds = inSourceObjIds;
    }

    public List<Long> getOutSourceObjIds() {
        return outSourceObjIds;
    }

    public void setOutSourceObjIds(List<Long> outSourceObjIds) {
        this.outSourceObjIds = outSourceObjIds;
    }

    public Long getBomRuleSetting() {
        return bomRuleSetting;
    }

    public void setBomRuleSetting(Long bomRuleSetting) {
        this.bomRuleSetting = bomRuleSetting;
    }

    public Long getRouteRuleSetting() {
        return routeRuleSetting;
    }

    public void setRouteRuleSetting(Long routeRuleSetting) {
        this.routeRuleSetting = routeRuleSetting;
    }

    /**
     * When the field is null this returns a new empty set without storing it, so anything added to
     * that set is lost; only setBomIdSet gives this object a set that later calls return.
     */
    public Set<Long> getBomIdSet() {
        if(bomIdSet==null){
            return new HashSet<>(10);
        }
        return bomIdSet;
    }

    /**
     * Storing the caller's set here makes getBomIdSet return that same instance from then on.
     */
    public void setBomIdSet(Set<Long> bomIdSet) {
        this.bomIdSet = bomIdSet;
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

    /**
     * Filled only through the returned map, since no setter replaces it.
     */
    public Map<String, Long> getPurMatCostInfoMap() {
        return purMatCostInfoMap;
    }

    public Map<String, Long> getMatBomIdMap() {
        return matBomIdMap;
    }

    public void setMatBomIdMap(Map<String, Long> matBomIdMap) {
        this.matBomIdMap = matBomIdMap;
    }

    public String getSrcBomEntity() {
        return srcBomEntity;
    }

    public void setSrcBomEntity(String srcBomEntity) {
        this.srcBomEntity = srcBomEntity;
    }

    public Set<String> getCalcPurMaterials() {
        return calcPurMaterials;
    }

    public void setCalcPurMaterials(
            Set<String> calcPurMaterials) {
        this.calcPurMaterials = calcPurMaterials;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public Long getHsCostTypeId() {
        return hsCostTypeId;
    }

    public void setHsCostTypeId(Long hsCostTypeId) {
        this.hsCostTypeId = hsCostTypeId;
    }

    public Map<String, BigDecimal> getVirtualMaterialQtyMap() {
        return virtualMaterialQtyMap;
    }

    public void setVirtualMaterialQtyMap(
            Map<String, BigDecimal> virtualMaterialQtyMap) {
        this.virtualMaterialQtyMap = virtualMaterialQtyMap;
    }

    /**
     * isOnlyConfigCalc and isOnlyNoneConfigCalc are separate fields; nothing here stops both from
     * being set to true at once.
     */
    public Boolean isOnlyConfigCalc() {
        return isOnlyConfigCalc;
    }

    public void setOnlyConfigCalc(Boolean onlyConfigCalc) {
        isOnlyConfigCalc = onlyConfigCalc;
    }

    public Boolean isOnlyNoneConfigCalc() {
        return isOnlyNoneConfigCalc;
    }

    public void setOnlyNoneConfigCalc(Boolean onlyNoneConfigCalc) {
        isOnlyNoneConfigCalc = onlyNoneConfigCalc;
    }

    public Boolean isEnableMulFactory() {
        return isEnableMulFactory;
    }

    public void setEnableMulFactory(Boolean enableMulFactory) {
        isEnableMulFactory = enableMulFactory;
    }

    public Map<Long, Long> getProOrgCostTypeMap() {
        return proOrgCostTypeMap;
    }

    public void setProOrgCostTypeMap(
            Map<Long, Long> proOrgCostTypeMap) {
        this.proOrgCostTypeMap = proOrgCostTypeMap;
    }

    public Map<Long, Long> getMnHsCostTypeMap() {
        return mnHsCostTypeMap;
    }

    public void setMnHsCostTypeMap(Map<Long, Long> mnHsCostTypeMap) {
        this.mnHsCostTypeMap = mnHsCostTypeMap;
    }

    public Map<String, Boolean> getProcessSeqOutSourceMap() {
        return processSeqOutSourceMap;
    }

    public void setProcessSeqOutSourceMap(
            Map<String, Boolean> processSeqOutSourceMap) {
        this.processSeqOutSourceMap = processSeqOutSourceMap;
    }

    public Map<Object, DynamicObject> getRouterIdAndRouterObjMap() {
        return routerIdAndRouterObjMap;
    }

    /**
     * Replacing the map also changes what getRouterIdAndRouterObjMapForStruct returns, since both
     * getters read this one field.
     */
    public void setRouterIdAndRouterObjMap(
            Map<Object, DynamicObject> routerIdAndRouterObjMap) {
        this.routerIdAndRouterObjMap = routerIdAndRouterObjMap;
    }

    /**
     * Returns the same map instance as getRouterIdAndRouterObjMap; entries written through either
     * getter are visible through the other.
     */
    public Map<Object, DynamicObject> getRouterIdAndRouterObjMapForStruct() {
        return routerIdAndRouterObjMap;
    }

    public Map<Long, Map<String, Long>> getResourcePriceRuleMap() {
        return resourcePriceRuleMap;
    }

    public void setResourcePriceRuleMap(
            Map<Long, Map<String, Long>> resourcePriceRuleMap) {
        this.resourcePriceRuleMap = resourcePriceRuleMap;
    }

    public Map<Long, Map<String, Long>> getResourcePriceIdMap() {
        return resourcePriceIdMap;
    }

    public void setResourcePriceIdMap(
            Map<Long, Map<String, Long>> resourcePriceIdMap) {
        this.resourcePriceIdMap = resourcePriceIdMap;
    }

    public boolean isPlanCost() {
        return planCost;
    }

    public void setPlanCost(boolean planCost) {
        this.planCost = planCost;
    }

    public Long getMatGroupStd() {
        return matGroupStd;
    }

    public void setMatGroupStd(Long matGroupStd) {
        this.matGroupStd = matGroupStd;
    }

    public List<String> getWizardMatScopInfos() {
        return wizardMatScopInfos;
    }

    public void setWizardMatScopInfos(List<String> wizardMatScopInfos) {
        this.wizardMatScopInfos = wizardMatScopInfos;
    }

    /**
     * Starts as Boolean.FALSE but can be set to null through setDefaultConfigCalc.
     */
    public Boolean isDefaultConfigCalc() {
        return isDefaultConfigCalc;
    }

    public void setDefaultConfigCalc(Boolean defaultConfigCalc) {
        isDefaultConfigCalc = defaultConfigCalc;
    }

    public List<String> getDefaultConfigKeycols() {
        return defaultConfigKeycols;
    }

    public void setDefaultConfigKeycols(List<String> defaultConfigKeycols) {
        this.defaultConfigKeycols = defaultConfigKeycols;
    }

    public Set<String> getCheckFailMaterials() {
        return checkFailMaterials;
    }

    public void setCheckFailMaterials(
            Set<String> checkFailMaterials) {
        this.checkFailMaterials = checkFailMaterials;
    }

    public List<String> getCheckSuccessProducts() {
        return checkSuccessProducts;
    }

    public void setCheckSuccessProducts(List<String> checkSuccessProducts) {
        this.checkSuccessProducts = checkSuccessProducts;
    }

    /**
     * Also marked transient for bean introspection; after Java deserialization this getter returns
     * null because the field is not restored.
     */
    @Transient
    public Map<Long, DataSet> getManuOrgConfigBomInfoDataSet() {
        return manuOrgConfigBomInfoDataSet;
    }

    /**
     * Needed after deserialization to give this object a data set map again, since the transient
     * field comes back null.
     */
    public void setManuOrgConfigBomInfoDataSet(
            Map<Long, DataSet> manuOrgConfigBomInfoDataSet) {
        this.manuOrgConfigBomInfoDataSet = manuOrgConfigBomInfoDataSet;
    }

    /**
     * No initializer, so this returns null until setMatEntryInfos is called.
     */
    public List<String> getMatEntryInfos() {
        return matEntryInfos;
    }

    public void setMatEntryInfos(List<String> matEntryInfos) {
        this.matEntryInfos = matEntryInfos;
    }

    /**
     * Boolean wrapper starting at false; it returns null only after setConfigMat(null).
     */
    public Boolean isConfigMat() {
        return configMat;
    }

    public void setConfigMat(Boolean configMat) {
        this.configMat = configMat;
    }

    public Set<String> getCalcRouteMaterials() {
        return calcRouteMaterials;
    }

    public void setCalcRouteMaterials(Set<String> calcRouteMaterials) {
        this.calcRouteMaterials = calcRouteMaterials;
    }

    /**
     * Returns the live set created at construction unless setProductOrgs replaced it.
     */
    public Set<Long> getProductOrgs() {
        return productOrgs;
    }

    public void setProductOrgs(Set<Long> productOrgs) {
        this.productOrgs = productOrgs;
    }

    public Set<Long> getBomPidsForTrackCalc() {
        return bomPidsForTrackCalc;
    }

    /**
     * Stores the caller's set itself, so later changes made by that caller show up through
     * getBomPidsForTrackCalc.
     */
    public void setBomPidsForTrackCalc(Set<Long> bomPidsForTrackCalc) {
        this.bomPidsForTrackCalc = bomPidsForTrackCalc;
    }
}
