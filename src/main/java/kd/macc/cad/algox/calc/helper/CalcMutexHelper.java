/*
 * Guards cost calculations with platform mutex locks keyed by cost type or cost account id.
 * typeMap ties each type key to the entity and the operation that name its lock. The check methods
 * ask MutexHelper.enableReentrant about other types' locks on the same ids and return a localized
 * busy message from getErrTips. Only when every checked lock is free do the require methods take
 * the caller's own lock. Set-based acquisition is all or nothing, since a refused id rolls back
 * through releaseXMutex. Callers pass a type key that typeMap holds and later release with the
 * same type and ids.
 */
package kd.macc.cad.algox.calc.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class CalcMutexHelper {

    private static final Log logger = LogFactory.getLog(CalcMutexHelper.class);

    public static final String ENTITY_SCA_WIPCALWIZARDS = "sca_wipcalwizards";// 在产品计算中加解锁成本类型
    public static final String ENTITY_SCA_FINISHCALWIZARDS = "sca_finishcalwizards";// 完工品计算加解锁成本类型
    public static final String ENTITY_CAD_STDCALCNEW = "cad_stdcalcnew";// 卷算加解锁成本类型
    public static final String ENTITY_CAD_COSTUPDATEESTABLISHED = "cad_costupdateestablished";// 标准成本更新加解锁成本类型
    public static final String ENTITY_CAD_PURPRICES = "cad_purprices";// 采购取价加解锁成本类型
    public static final String ENTITY_CAD_RESOURCERATE = "cad_resourcerate"; // 资源费率信息表
    public static final String ENTITY_CAD_ROUTERSETTING = "cad_routersetting";// 设置加工路线
    public static final String ENTITY_CAD_BOMSETTING = "cad_bomsetting";// 设置物料BOM
    public static final String ENTITY_SCA_DIFFCALWIZARDS = "sca_differencecalcwizards";// 差异分摊计算
    public static final String ENTITY_SCA_FACTCOSTREDUCT = "sca_factcostreduction";// 实际成本还原计算
    public static final String ENTITY_SCA_MATALLOC = "sca_matalloc";// 材料费分摊计算
    public static final String ENTITY_MFGFEEALLOC = "sca_mfgfeealloc";// 制造费用分摊

    /**
     * Maps a type key to a two-element list: index 0 is the entity number and index 1 the
     * operation key of that type's lock. Only ten keys are filled in the static block, and
     * REFRESH_ROUTE and REFRESH_BOM have no entry, so every method that reads typeMap needs a type
     * that does.
     */
    private static final Map<String, List<String>> typeMap = new HashMap<>();

    public static final String PDEND = "pdend";
    public static final String FINISH = "finish";
    public static final String STDCALC = "stdcalc";
    public static final String UPDATE = "update";
    public static final String PRICING = "pricing";// 采购取价
    public static final String PRICING_RES = "pricing_res"; // 资源费率取价
    public static final String REFRESH_ROUTE = "refreshroute"; // 刷新工艺路线
    public static final String REFRESH_BOM = "refreshbom"; // 刷新BOM

    public static final String DIFFCALC = "diffcalc";
    public static final String REDUCTCALC = "reductcalc";
    public static final String MATDIST = "matdist";
    public static final String MANDIST = "mandist";

    static {
        // The literal "pdend" equals PDEND, so this entry is found under that constant.
        typeMap.put("pdend", Arrays.asList(new String[] {ENTITY_SCA_WIPCALWIZARDS, "calculate"}));
        typeMap.put(FINISH, Arrays.asList(new String[] {ENTITY_SCA_FINISHCALWIZARDS, "calc"}));
        typeMap.put(STDCALC, Arrays.asList(new String[] {ENTITY_CAD_STDCALCNEW, "calculate"}));
        typeMap.put(UPDATE, Arrays.asList(new String[] {ENTITY_CAD_COSTUPDATEESTABLISHED, "liveupdate"}));
        typeMap.put(PRICING, Arrays.asList(new String[] {ENTITY_CAD_PURPRICES, "purpricing"}));
        typeMap.put(PRICING_RES, Arrays.asList(new String[] {ENTITY_CAD_RESOURCERATE, "purpricing"}));
        typeMap.put(DIFFCALC, Arrays.asList(new String[] {ENTITY_SCA_DIFFCALWIZARDS, "diffcalc"}));
        typeMap.put(REDUCTCALC, Arrays.asList(new String[] {ENTITY_SCA_FACTCOSTREDUCT, "reductcalc"}));
        typeMap.put(MATDIST, Arrays.asList(new String[] {ENTITY_SCA_MATALLOC, "matdist"}));
        typeMap.put(MANDIST, Arrays.asList(new String[] {ENTITY_MFGFEEALLOC, "mandist"}));
    }

    /**
     * 逐个对id加锁，任一加锁失败则释放全部并返回失败对象的名称
     */
    private static synchronized String requireXMutex(String type, Set<Long> ids) {
        // Returns null when every id is locked, and also for an empty set. The loop stops at the
        // first refused id and looks up that id's name through getName for the caller's message.
        // The rollback then passes the whole set to releaseXMutex, not only the ids locked so far.
        String failName = null;
        boolean allLock = true;
        for (Long id : ids) {
            allLock = MutexHelper.require(typeMap.get(type).get(0), id, typeMap.get(type).get(1), true,
                new StringBuilder());
            if (!allLock) {
                failName = getName(id);
                logger.error(String.format("%s，%s，%s 加锁不成功", typeMap.get(type).get(0), typeMap.get(type).get(1),
                    failName));
                break;
            }
        }
        if (!allLock) {
            releaseXMutex(type, ids);
        }
        return failName;
    }

    /**
     * Releases each id by entity, operation and the id's decimal string. It stops at the first
     * release that fails, logs that cost object's name and returns false, so ids after it are not
     * released. An empty set returns true.
     */
    public static synchronized boolean releaseXMutex(String type, Set<Long> ids) {
        boolean allUnLock = true;
        for (Long id : ids) {
            allUnLock = MutexHelper.release(typeMap.get(type).get(0), typeMap.get(type).get(1), id.toString());
            if (!allUnLock) {
                logger.error(String.format("%s，%s，%s 释放锁不成功", typeMap.get(type).get(0), typeMap.get(type).get(1),
                    getName(id)));
                break;
            }
        }
        return allUnLock;
    }

    /**
     * 检查指定类型的锁是否已被占用，被占用时返回错误提示
     */
    public static String checkXMutex(String type, Set<Long> costTypeIds) {
        // Only the six calculation and pricing types are checked. DIFFCALC, REDUCTCALC, MATDIST,
        // MANDIST and other keys match no case and give null. No lock is taken, and only the given
        // type's lock is looked at.
        String checkErr = null;
        switch (type) {
            case PDEND:
                checkErr = enableReentrant(PDEND, costTypeIds);
                break;
            case FINISH:
                checkErr = enableReentrant(FINISH, costTypeIds);
                break;
            case STDCALC:
                checkErr = enableReentrant(STDCALC, costTypeIds);
                break;
            case UPDATE:
                checkErr = enableReentrant(UPDATE, costTypeIds);
                break;
            case PRICING:
                checkErr = enableReentrant(PRICING, costTypeIds);
                break;
            case PRICING_RES:
                checkErr = enableReentrant(PRICING_RES, costTypeIds);
                break;
        }
        // An empty message is folded into null, so callers test for null alone.
        if (StringUtils.isNotEmpty(checkErr)) {
            return checkErr;
        }
        return null;
    }

    /**
     * 检查其他锁是否存在，存在直接返回错误提示 计算单据进行一起检查是否加锁，加锁失败直接返回
     */
    public static String checkAndRequireXMutex(String type, Set<Long> costTypeIds) {
        String checkErr = null;
        // Walks every typeMap key, the caller's own type included, but only the six keys with a
        // case are checked. DIFFCALC, REDUCTCALC, MATDIST and MANDIST pass with checkErr still
        // null. HashMap order decides whose message comes back first when several types are busy.
        for (String typeKey : typeMap.keySet()) {
            switch (typeKey) {
                case PDEND:
                    checkErr = enableReentrant(PDEND, costTypeIds);
                    break;
                case FINISH:
                    checkErr = enableReentrant(FINISH, costTypeIds);
                    break;
                case STDCALC:
                    checkErr = enableReentrant(STDCALC, costTypeIds);
                    break;
                case UPDATE:
                    checkErr = enableReentrant(UPDATE, costTypeIds);
                    break;
                case PRICING:
                    checkErr = enableReentrant(PRICING, costTypeIds);
                    break;
                case PRICING_RES:
                    checkErr = enableReentrant(PRICING_RES, costTypeIds);
                    break;
            }
            if (StringUtils.isNotEmpty(checkErr)) {
                return checkErr;
            }
        }

        // Reached only when no checked type is busy. A refused id's name is put into the message
        // of the caller's own type.
        String requireErr = requireXMutex(type, costTypeIds);
        if (StringUtils.isNotEmpty(requireErr)) {
            return String.format(getErrTips(type), requireErr);
        }

        return null;
    }

    /**
     * 非可重入排它锁，如果不存在就直接返回
     */
    public static synchronized String enableReentrant(String type, Set<Long> costTypeIds) {
        // Checks ids in set order and returns at the first busy one, so the message names one cost
        // object at most. An empty set or all free ids give null. Callers here pass only types
        // that getErrTips covers.
        for (Object costTypeId : costTypeIds) {
            // 检查是否存在costTypeId的锁
            if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), costTypeId, typeMap.get(type).get(1))) {
                String tips = getErrTips(type);
                return String.format(tips, getName(Long.parseLong(costTypeId.toString())));
            }
        }
        return null;
    }

    private static String getName(Long id) {
        // Tries the id first as a cost type, then as a cost account in cal_bd_costaccount, both
        // read from cache. This serves callers that pass either kind of id, and the name comes
        // back in the current locale.
        DynamicObject dy = CostTypeHelper.getCostType(id, "name");
        if (dy == null) {
            QFilter filter = new QFilter("id", "=", id);
            dy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "name", new QFilter[] {filter});
        }
        return dy.getLocaleString("name").getLocaleValue();
    }

    public static String getErrTips(String type) {
        String errTips = null;
        // Each message is a localized template with one %s for the cost type or account name,
        // which callers fill with String.format. REFRESH_ROUTE, REFRESH_BOM and unknown keys
        // return null.
        switch (type) {
            case PDEND:
                errTips = ResManager.loadKDString("“%s”正在进行期末在产品计算，请稍后执行。", "CalcMutexHelper_1",
                    "macc-cad-algox", new Object[0]);
                break;
            case FINISH:
                errTips = ResManager.loadKDString("“%s”正在进行完产品计算，请稍后执行。", "CalcMutexHelper_2",
                    "macc-cad-algox", new Object[0]);
                break;
            case STDCALC:
                errTips = ResManager.loadKDString("“%s”正在进行卷算，请稍后执行。", "CalcMutexHelper_3", "macc-cad-algox",
                    new Object[0]);
                break;
            case UPDATE:
                errTips = ResManager.loadKDString("“%s”正在进行成本更新，请稍后执行。", "CalcMutexHelper_4",
                    "macc-cad-algox", new Object[0]);
                break;
            case PRICING:
                // The empty statement falls through, so PRICING and PRICING_RES share the purchase
                // pricing message.
                ;
            case PRICING_RES:
                errTips = ResManager.loadKDString("“%s”正在采购取价，请稍后执行。", "CalcMutexHelper_5", "macc-cad-algox",
                    new Object[0]);
                break;
            case DIFFCALC:
                errTips = ResManager.loadKDString("“%s”正在进行差异分摊计算，请稍后执行。", "CalcMutexHelper_6",
                    "macc-cad-algox", new Object[0]);
                break;
            case REDUCTCALC:
                errTips = ResManager.loadKDString("“%s”正在进行实际成本还原计算，请稍后执行。", "CalcMutexHelper_7",
                    "macc-cad-algox", new Object[0]);
                break;
            case MATDIST:
                errTips = ResManager.loadKDString("“%s”正在进行材料费分摊计算，请稍后执行。", "CalcMutexHelper_8",
                    "macc-cad-algox", new Object[0]);
                break;
            case MANDIST:
                errTips = ResManager.loadKDString("“%s”正在进行制造费用分摊，请稍后执行。", "CalcMutexHelper_9",
                    "macc-cad-algox", new Object[0]);
                break;
        }
        return errTips;
    }

    /**
     * 全量加解锁使用，先检查各类型下costAcctId及其字符串哈希的锁，再对costAcctId加锁
     */
    public static String checkAndRequireXMutexAll(String type, Set<Long> costAcctIds) {
        // Unlike checkAndRequireXMutex, all ten typeMap keys have a case here, so the allocation
        // and reduction locks also block. Each type is checked on the account id and on its string
        // hash. The final acquire locks only the raw account ids, not the hash keys.
        String checkErr = null;
        for (String typeKey : typeMap.keySet()) {
            switch (typeKey) {
                case PDEND:
                    checkErr = enableReentrantAll(PDEND, costAcctIds);
                    break;
                case FINISH:
                    checkErr = enableReentrantAll(FINISH, costAcctIds);
                    break;
                case STDCALC:
                    checkErr = enableReentrantAll(STDCALC, costAcctIds);
                    break;
                case UPDATE:
                    checkErr = enableReentrantAll(UPDATE, costAcctIds);
                    break;
                case PRICING:
                    checkErr = enableReentrantAll(PRICING, costAcctIds);
                    break;
                case PRICING_RES:
                    checkErr = enableReentrantAll(PRICING_RES, costAcctIds);
                    break;
                case DIFFCALC:
                    checkErr = enableReentrantAll(DIFFCALC, costAcctIds);
                    break;
                case REDUCTCALC:
                    checkErr = enableReentrantAll(REDUCTCALC, costAcctIds);
                    break;
                case MATDIST:
                    checkErr = enableReentrantAll(MATDIST, costAcctIds);
                    break;
                case MANDIST:
                    checkErr = enableReentrantAll(MANDIST, costAcctIds);
                    break;
            }
            if (StringUtils.isNotEmpty(checkErr)) {
                return checkErr;
            }
        }
        String requireErr = requireXMutex(type, costAcctIds);
        if (StringUtils.isNotEmpty(requireErr)) {
            return String.format(getErrTips(type), requireErr);
        }
        return null;
    }

    public static synchronized String enableReentrantAll(String type, Set<Long> costAcctIds) {
        // Each account id is tried under two keys: the Long id itself, then the int hash of its
        // decimal string.
        for (Long costAcctId : costAcctIds) {
            if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), costAcctId, typeMap.get(type).get(1))) {
                String tips = getErrTips(type);
                // For a type without a message, a busy lock returns null and ends the loop. The
                // caller then sees no conflict, and later ids are not checked.
                if (tips == null) {
                    return null;
                }
                return String.format(tips, getName(Long.parseLong(costAcctId.toString())));
            } else {
                // Reached only when the raw id is free. Example: id 123 gives "123".hashCode() =
                // 49·961 + 50·31 + 51 = 48690, so a lock held under 48690 blocks id 123 just as
                // one held under 123 does.
                if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), String.valueOf(costAcctId).hashCode(),
                    typeMap.get(type).get(1))) {
                    String tips = getErrTips(type);
                    if (tips == null) {
                        return null;
                    }
                    return String.format(tips, getName(Long.parseLong(costAcctId.toString())));
                }
            }
        }
        return null;
    }

    /**
     * Locks the account id for the type after checking the other types. With enableMulFactory it
     * also takes one lock per org, keyed by the hash of the account id and org id written one
     * after the other. Returns null on success or else the first busy message. orgSet is read only
     * when enableMulFactory is true and must then be non-null.
     */
    public static String checkMutexAndLock(String type, boolean enableMulFactory, Long acctId, Set<Long> orgSet) {
        boolean releaseFlag = true;
        boolean cancelFlag = false;
        Set<Long> cancelOrgSet = new HashSet<>(8);
        // A Long acctId picks the Object overload, which checks eight other types and then
        // requires a single lock.
        String lockErr = CalcMutexHelper.checkAndRequireXMutex(type, acctId);
        try {
            if (StringUtils.isNotEmpty(lockErr)) {
                // Nothing was acquired on this path, so releaseFlag is cleared and the finally
                // block does not release an account lock this call does not own.
                releaseFlag = false;
                return lockErr;
            }
            if (enableMulFactory) {
                Iterator<Long> ite = orgSet.iterator();
                String lockStr = "";
                while (ite.hasNext()) {
                    Long orgId = ite.next();
                    // Example: acctId 100 and org 7 give "1007", whose hashCode is 49·29791 +
                    // 48·961 + 48·31 + 55 = 1507430. That int, boxed, becomes the lock key through
                    // the Object overload.
                    lockStr = String.valueOf(acctId) + orgId;
                    lockErr = CalcMutexHelper.checkAndRequireXMutex(type, lockStr.hashCode());
                    if (StringUtils.isNotEmpty(lockErr)) {
                        cancelFlag = true;
                        return lockErr;
                    }
                    // Only orgs whose lock was taken are recorded, so a later failure releases
                    // just those.
                    cancelOrgSet.add(orgId);
                }
            }
            return null;
        } finally {
            // With enableMulFactory, the account lock is released on every path where it was
            // taken, success included, so on success only the per-org locks stay held. Without
            // enableMulFactory, the account lock stays held for the caller to release.
            if (enableMulFactory && releaseFlag) {
                CalcMutexHelper.releaseXMutex(type, acctId);
            }
            // After an org fails, the org locks taken before it are released. The failing org's
            // own lock was never taken.
            if (cancelFlag && cancelOrgSet.size() > 0) {
                Iterator<Long> iterator = cancelOrgSet.iterator();
                while (iterator.hasNext()) {
                    Long orgId = iterator.next();
                    CalcMutexHelper.releaseXMutex(type, (String.valueOf(acctId) + orgId).hashCode());
                }
            }
        }
    }

    /**
     * 检查其他锁是否存在，存在直接返回错误提示 计算单据进行一起检查是否加锁，加锁失败直接返回
     */
    public static String checkAndRequireXMutex(String type, Object costTypeId) {
        return checkAndRequireXMutex(type, costTypeId, true);
    }

    /**
     * With ischeckOther false, the other types are skipped and only the caller's lock is required.
     * On a refusal, the template from getErrTips comes back with its %s unfilled, because no name
     * is looked up for an Object id.
     */
    public static String checkAndRequireXMutex(String type, Object costTypeId, boolean ischeckOther) {
        String checkErr = null;
        if (ischeckOther) {
            // PRICING and PRICING_RES are not checked here. DIFFCALC, REDUCTCALC, MATDIST and
            // MANDIST are.
            for (String typeKey : typeMap.keySet()) {
                switch (typeKey) {
                    case PDEND:
                        checkErr = enableReentrant(PDEND, costTypeId);
                        break;
                    case FINISH:
                        checkErr = enableReentrant(FINISH, costTypeId);
                        break;
                    case STDCALC:
                        checkErr = enableReentrant(STDCALC, costTypeId);
                        break;
                    case UPDATE:
                        checkErr = enableReentrant(UPDATE, costTypeId);
                        break;
                    case DIFFCALC:
                        checkErr = enableReentrant(DIFFCALC, costTypeId);
                        break;
                    case REDUCTCALC:
                        checkErr = enableReentrant(REDUCTCALC, costTypeId);
                        break;
                    case MATDIST:
                        checkErr = enableReentrant(MATDIST, costTypeId);
                        break;
                    case MANDIST:
                        checkErr = enableReentrant(MANDIST, costTypeId);
                        break;
                }
                if (StringUtils.isNotEmpty(checkErr)) {
                    return checkErr;
                }
            }
        }

        if (!requireXMutex(type, costTypeId)) {
            return getErrTips(type);
        }
        return null;
    }

    /**
     * 非可重入排它锁，如果不存在就直接返回
     */
    public static synchronized String enableReentrant(String type, Object costTypeId) {
        // Single-id form: returns the type's unfilled template when enableReentrant refuses, else
        // null.
        if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), costTypeId, typeMap.get(type).get(1))) {
            return getErrTips(type);
        }
        return null;
    }

    private static synchronized boolean requireXMutex(String type, Object costTypeId) {
        // The message builder given to MutexHelper.require is dropped, and only the boolean result
        // is used.
        StringBuilder errMsg = new StringBuilder();
        return MutexHelper.require(typeMap.get(type).get(0), costTypeId, typeMap.get(type).get(1), true, errMsg);
    }

    public static synchronized boolean releaseXMutex(String type, Object costTypeId) {
        // The key is passed as String.valueOf(costTypeId), so a Long id and an Integer hash are
        // both released by their decimal text.
        return MutexHelper.release(typeMap.get(type).get(0), typeMap.get(type).get(1), String.valueOf(costTypeId));
    }
}
