package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 合法性检查框架：按检查任务配置（cad_checktask）取检查项、创建检查动作、保存检查结果
 * <p>
 * cad_checktask: caltype (cad_stdcalcnew / cad_stdcalcnew_sale), appnum; entry entryentity:
 * checkitem (cad_checkitem), level ("2" error, "1" reminder) and checkclass, the class name of the
 * check action that implements the item for that calculation type.
 */
public class CalcCheckHelper {

    private static final Log logger = LogFactory.getLog(CalcCheckHelper.class);

    public static final String LEVEL_FAIL = "2";

    public static final String LEVEL_REMIND = "1";

    /**
     * cad_calccheckresult.checkresult of a passed item ("1" warning, "2" error otherwise).
     */
    public static final String CHECKRESULT_PASS = "0";

    private static final String ENTITY_CHECKTASK = "cad_checktask";

    private static final String ENTITY_CHECKRESULT = "cad_calccheckresult";

    /**
     * The configured entries of the calculation type whose check item is among the ids, in entry
     * order, one per check item. Each row has checkitemid, level, checkclass and seq.
     */
    public static DynamicObjectCollection getCheckItems(String calType, List<Long> checkItemIds, String appNum) {
        DynamicObjectCollection checkItems = new DynamicObjectCollection();
        if (CadEmptyUtils.isEmpty(checkItemIds)) {
            return checkItems;
        }
        QFilter filter = new QFilter("caltype", QCP.equals, calType);
        if (!CadEmptyUtils.isEmpty(appNum)) {
            filter.and("appnum", QCP.equals, appNum);
        }
        filter.and("entryentity.checkitem", QCP.in, checkItemIds);
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_CHECKTASK,
                "entryentity.checkitem checkitemid,entryentity.level level,entryentity.checkclass checkclass,entryentity.seq seq",
                new QFilter[]{filter});
        List<DynamicObject> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingInt(row -> row.getInt("seq")));
        Set<Long> ids = new HashSet<>(checkItemIds);
        Set<Long> added = new HashSet<>(16);
        for (DynamicObject row : sorted) {
            Long checkItemId = row.getLong("checkitemid");
            if (ids.contains(checkItemId) && added.add(checkItemId)) {
                checkItems.add(row);
            }
        }
        return checkItems;
    }

    /**
     * Creates the check action of each configured item by its class name. All actions share the
     * given context; each gets its own single-check context with the item and its level.
     */
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext context, List<Long> checkItemIds,
                                                                   String calType, String appNum) {
        List<AbstractCalcCheckAction> actions = new ArrayList<>(10);
        for (DynamicObject checkItem : getCheckItems(calType, checkItemIds, appNum)) {
            String className = checkItem.getString("checkclass");
            if (CadEmptyUtils.isEmpty(className)) {
                logger.info("检查项{}没有配置检查类，跳过。", checkItem.getLong("checkitemid"));
                continue;
            }
            AbstractCalcCheckAction action = newAction(className.trim());
            action.setContext(context);
            if (action instanceof AbstractSingleCalcCheckAction) {
                ((AbstractSingleCalcCheckAction) action).setSingleCheckContext(
                        new SingleCheckContext(checkItem.getLong("checkitemid"), checkItem.getString("level")));
            }
            actions.add(action);
        }
        return actions;
    }

    /**
     * Writes the item's result for the check task: the row of the same item and task is reused
     * (a checker may have written it already), its detail lines replaced by the current ones.
     */
    static void saveCheckResult(CalcCheckContext context, SingleCheckContext single, String checkResultValue,
                                int cnsmtime) {
        QFilter itemFilter = new QFilter("checkitem", QCP.equals, single.getCheckItemId());
        QFilter taskFilter = new QFilter("calctaskrecord", QCP.equals, context.getCheckResultId());
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingle(ENTITY_CHECKRESULT,
                "costtype,checkitem,calctaskrecord,checkresult,checkresultdesc,cnsmtime,entryentity.seq,entryentity.errordesc,entryentity.suggest",
                new QFilter[]{itemFilter, taskFilter});
        if (checkResult == null) {
            checkResult = BusinessDataServiceHelper.newDynamicObject(ENTITY_CHECKRESULT);
        }
        checkResult.set("costtype", context.getCostTypeId());
        checkResult.set("checkitem", single.getCheckItemId());
        checkResult.set("calctaskrecord", context.getCheckResultId());
        checkResult.set("checkresult", checkResultValue);
        String desc = single.getCheckResult();
        if (CadEmptyUtils.isEmpty(desc)) {
            desc = single.isPass() ? ResManager.loadKDString("检查通过", "CalcCheckHelper_0", "macc-cad-common")
                    : ResManager.loadKDString("查看详情", "CalcCheckHelper_1", "macc-cad-common");
        }
        checkResult.set("checkresultdesc", desc);
        checkResult.set("cnsmtime", cnsmtime);
        DynamicObjectCollection details = checkResult.getDynamicObjectCollection("entryentity");
        details.clear();
        int seq = 0;
        for (CalcCheckDetailResultInfo info : single.getCheckDetailResult()) {
            DynamicObject detail = details.addNew();
            detail.set("seq", ++seq);
            detail.set("errordesc", info.getCheckDetailResult());
        }
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
    }

    private static AbstractCalcCheckAction newAction(String className) {
        try {
            Object action = Class.forName(className).getDeclaredConstructor().newInstance();
            if (!(action instanceof AbstractCalcCheckAction)) {
                throw new KDBizException(String.format(ResManager.loadKDString("检查类%s不是检查动作。",
                        "CalcCheckHelper_2", "macc-cad-common"), className));
            }
            return (AbstractCalcCheckAction) action;
        } catch (ReflectiveOperationException e) {
            logger.error("创建检查类失败：" + className, e);
            throw new KDBizException(String.format(ResManager.loadKDString("无法创建检查类%s。",
                    "CalcCheckHelper_3", "macc-cad-common"), className));
        }
    }
}
