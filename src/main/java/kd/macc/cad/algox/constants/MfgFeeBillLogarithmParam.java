/*
 * Carries query parameters between callers as a plain mutable holder: organization, cost account,
 * periods, selected cost center, expense item and account view ids, flex field settings and
 * exchange-rate options. It has no logic. Each getter returns the stored reference and each setter
 * replaces it, so collections passed in or out are shared with the caller, not copied. The
 * DynamicObject, id-set and String fields start null until set, the four collections start empty,
 * the Boolean flags start false and the Long ids start at 0.
 */
package kd.macc.cad.algox.constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Defines no equals, hashCode or toString of its own, so two instances compare by identity.
 */
public class MfgFeeBillLogarithmParam {
    private DynamicObject org;//核算组织

    private DynamicObject costAccount;//成本类型

    private DynamicObjectCollection mulManuorg;//制造业组织

    private DynamicObject mulPeriod;//期间

    private Set<Long> mulCostCenterIds;//成本中心ids

    private Set<Long> mulExpenseItemIds;//费用ids

    private DynamicObject prePeriod;//上一期间

    private Set<Long> accountViewIds;//核算科目集合 ids

    private DynamicObject currency;//币别

    /**
     * Values are raw HashSet, so element types go unchecked and reads need casts; HashMap rounds
     * the capacity hint of 10 up to its next power of two.
     */
    private Map<String, HashSet> flexMap = new HashMap<>(10);

    private String flexFieldCostCenter;

    /**
     * Starts empty rather than null, so callers can add to the list from getAccountFlex without a
     * null check, unless setAccountFlex was given null.
     */
    private List<String> accountFlex = new ArrayList<>(16);

    private String costcentStr;
    private String bizexpenseitemStr;

    /**
     * Also starts empty; setKeySet replaces the set outright, so anything added to the old set is
     * no longer reachable from this object.
     */
    private Set<String> keySet = new HashSet<>();

    private String appnum;
    private String srcsys;
    /**
     * The Boolean wrappers default to false, but the setters accept null, and unboxing a null flag
     * in a condition throws NullPointerException.
     */
    private Boolean isExchangeRate=false;
    private Boolean isOnlyShowDiff=false;
    /**
     * These ids default to 0 rather than null, so a caller can spot an unset id by comparing with
     * 0L; passing null to a setter removes that guarantee.
     */
    private Long accountBookId=0L;
    private Long booksTypeId=0L;
    /**
     * Has no access modifier, so classes in the same package can read or replace this map
     * directly, bypassing setExchangeRateMap.
     */
    Map<String, Object> exchangeRateMap = new HashMap<>(16);
    private Long basecurrency=0L;

    /**
     * Run parallel to isExchangeRate and basecurrency but are stored separately; setting one pair
     * leaves the other unchanged.
     */
    private Boolean isApExchangeRate=false;
    private Long apBasecurrency=0L;

    public Boolean getIsApExchangeRate() {
        return isApExchangeRate;
    }

    public void setIsApExchangeRate(Boolean isApExchangeRate) {
        this.isApExchangeRate = isApExchangeRate;
    }

    public Long getApBasecurrency() {
        return apBasecurrency;
    }

    public void setApBasecurrency(Long apBasecurrency) {
        this.apBasecurrency = apBasecurrency;
    }

    public Long getBasecurrency() {
        return basecurrency;
    }

    public void setBasecurrency(Long basecurrency) {
        this.basecurrency = basecurrency;
    }

    public Long getBooksTypeId() {
        return booksTypeId;
    }

    public void setBooksTypeId(Long booksTypeId) {
        this.booksTypeId = booksTypeId;
    }

    /**
     * Named getIsExchangeRate rather than isExchangeRate or getExchangeRate, so bean tools see a
     * property called isExchangeRate.
     */
    public Boolean getIsExchangeRate() {
        return isExchangeRate;
    }

    public void setIsExchangeRate(Boolean isExchangeRate) {
        this.isExchangeRate = isExchangeRate;
    }

    /**
     * Bean tools see this property as onlyShowDiff, unlike the isExchangeRate naming above, even
     * though the field is isOnlyShowDiff.
     */
    public Boolean getOnlyShowDiff() {
        return isOnlyShowDiff;
    }

    public void setOnlyShowDiff(Boolean onlyShowDiff) {
        isOnlyShowDiff = onlyShowDiff;
    }

    public Long getAccountBookId() {
        return accountBookId;
    }

    public void setAccountBookId(Long accountBookId) {
        this.accountBookId = accountBookId;
    }

    /**
     * Returns the live map, so entries a caller puts into it are seen by every later reader of
     * this object.
     */
    public Map<String, Object> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public void setExchangeRateMap(Map<String, Object> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }

    public String getSrcsys() {
        return srcsys;
    }

    public void setSrcsys(String srcsys) {
        this.srcsys = srcsys;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public String getCostcentStr() {
        return costcentStr;
    }

    public void setCostcentStr(String costcentStr) {
        this.costcentStr = costcentStr;
    }

    public String getBizexpenseitemStr() {
        return bizexpenseitemStr;
    }

    public void setBizexpenseitemStr(String bizexpenseitemStr) {
        this.bizexpenseitemStr = bizexpenseitemStr;
    }

    public Set<String> getKeySet() {
        return keySet;
    }

    public void setKeySet(Set<String> keySet) {
        this.keySet = keySet;
    }

    public List<String> getAccountFlex() {
        return accountFlex;
    }

    public void setAccountFlex(List<String> accountFlex) {
        this.accountFlex = accountFlex;
    }

    public String getFlexFieldCostCenter() {
        return flexFieldCostCenter;
    }

    public void setFlexFieldCostCenter(String flexFieldCostCenter) {
        this.flexFieldCostCenter = flexFieldCostCenter;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(DynamicObject costAccount) {
        this.costAccount = costAccount;
    }

    public DynamicObjectCollection getMulManuorg() {
        return mulManuorg;
    }

    public void setMulManuorg(DynamicObjectCollection mulManuorg) {
        this.mulManuorg = mulManuorg;
    }

    public DynamicObject getMulPeriod() {
        return mulPeriod;
    }

    public void setMulPeriod(DynamicObject mulPeriod) {
        this.mulPeriod = mulPeriod;
    }

    public DynamicObject getPrePeriod() {
        return prePeriod;
    }

    public void setPrePeriod(DynamicObject prePeriod) {
        this.prePeriod = prePeriod;
    }

    /**
     * Returns null until setAccountViewIds is called, unlike the collections that start empty.
     */
    public Set<Long> getAccountViewIds() {
        return accountViewIds;
    }

    public void setAccountViewIds(Set<Long> accountViewIds) {
        this.accountViewIds = accountViewIds;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public Set<Long> getMulCostCenterIds() {
        return mulCostCenterIds;
    }

    public void setMulCostCenterIds(Set<Long> mulCostCenterIds) {
        this.mulCostCenterIds = mulCostCenterIds;
    }

    public Set<Long> getMulExpenseItemIds() {
        return mulExpenseItemIds;
    }

    public void setMulExpenseItemIds(Set<Long> mulExpenseItemIds) {
        this.mulExpenseItemIds = mulExpenseItemIds;
    }

    public Map<String, HashSet> getFlexMap() {
        return flexMap;
    }

    public void setFlexMap(Map<String, HashSet> flexMap) {
        this.flexMap = flexMap;
    }

}
