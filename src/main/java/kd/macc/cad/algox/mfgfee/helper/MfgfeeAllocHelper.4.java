package kd.macc.cad.algox.mfgfee.helper;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Builds the cost-center, cost-center-group and sub-element allocation standard datasets
 * used by manufacturing fee allocation.
 */
public class MfgfeeAllocHelper
{



    /**
     * 获取非生产类标准
     */
    public DataSet getNotProdStd(Long orgId, String appNum, Long periodId) {

        // Used only as the query's algo key. getNotProdStd, getAssitPrdStd and getBaseProdStd read
        // allocmold "A", "B" and "C" respectively.
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";
        QFilter orgfilter = new QFilter("org", QCP.equals, orgId);
        orgfilter.and("allocmold", QCP.equals, "A");
        orgfilter.and("billstatus", QCP.equals, "C");
        orgfilter.and("appnum",QCP.equals,appNum);
        String selectFields = "org,manuorg,costcenter,allocmold,expenseitem,costdriver,unit,benefcostcenter,allocdim";
        // Entry and sub-entry fields are selected together, so the result has one row per expense
        // entry and beneficiary sub-entry of each approved standard.
        DataSet notprodstd = QueryServiceHelper.queryDataSet(algoKey,
                "sca_mfgfeeallocstdnew",
                "org,manuorg,costcenter,costcenter.name,costcentergroup,issender,isexpense,isbeneficiary,allocmold,entryentity.expenseitem as expenseitem,allocdim,entryentity.subelement subelement,entryentity.costdriver as costdriver,entryentity.costdriver.unit as unit,entryentity.subentryentity.benefcostcenter as benefcostcenter,entryentity.subentryentity.centergroup as centergroup"
                , orgfilter.toArray(), null);
        //配置类型：本身费用，本身语义受益
        DataSet costCenterExpense = notprodstd.filter("issender = true and isexpense = true and isbeneficiary = true").select(selectFields);

        //配置类型：本身费用，受益成本中心组语义
        DataSet costCenterExpenseBenGroup = notprodstd.filter("issender = true and isexpense = true and isbeneficiary = false")
                .select("org,manuorg,costcenter,allocmold,expenseitem,allocdim,costdriver,unit,centergroup");
        // The subelement-to-expense mapping below is read per org, not per app.
        QFilter orgFilter = new QFilter("org",QCP.equals,orgId);
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        // Joining on group id fans one standard row out into one row per member cost center of the
        // group. If the group is not effective at the period end date, benefcostcenter stays null
        // and the row falls through to the org-wide fallback below.
        costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterExpense = union(costCenterExpense,costCenterExpenseBenGroup);

        // 成本中心组费用，本身语义受益
        DataSet costCenterGroupExpense = notprodstd.filter("issender = false and isexpense = true and isbeneficiary = true")
                .select("org,manuorg,costcentergroup,allocmold,expenseitem,allocdim,costdriver,unit,benefcostcenter");
        // Sender groups are replaced by their member cost centers, which become the costcenter
        // column. An unmatched group leaves costcenter null.
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterExpense = union(costCenterExpense,costCenterGroupExpense);


        //成本中心组 费用 受益成本中心组语义
        DataSet costCenterGroupExpenseBenGroup = notprodstd.filter("issender = false and isexpense = true and isbeneficiary = false")
                .select("org,manuorg,costcentergroup,allocmold,expenseitem,allocdim,costdriver,unit,centergroup");
        // The sender group is expanded before the beneficiary group. The result is the cross
        // product: a sender group of 3 centers and a beneficiary group of 4 give 12 rows per
        // entry.
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterExpense = union(costCenterExpense,costCenterGroupExpenseBenGroup);


        // 本身，没有费用类型，本身语义受益
        DataSet costCenterSubElement = notprodstd.filter("issender = true and isexpense = false and isbeneficiary = true")
                .select("org,manuorg,costcenter,allocmold,subelement,allocdim,costdriver,unit,benefcostcenter");

        //本身，没有费用类型。受益成本中心组语义
        DataSet costCenterSubElementBenGroup = notprodstd.filter("issender = true and isexpense = false and isbeneficiary = false")
                .select("org,manuorg,costcenter,allocmold,subelement,allocdim,costdriver,unit,centergroup");
        costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement,costCenterSubElementBenGroup);

        // 成本中心组 没有费用 本身语义受益
        DataSet costCenterGroupSubElement = notprodstd.filter("issender = false and isexpense = false and isbeneficiary = true")
                .select("org,manuorg,costcentergroup,allocmold,subelement,allocdim,costdriver,unit,benefcostcenter");
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement,costCenterGroupSubElement);

        // 成本中心组 没有费用 受益成本中心组语义
        DataSet costCenterGroupSubElementBenGroup = notprodstd.filter("issender = false and isexpense = false and isbeneficiary = false")
                .select("org,manuorg,costcentergroup,allocmold,subelement,allocdim,costdriver,unit,centergroup");
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterSubElement = union(costCenterSubElement,costCenterGroupSubElementBenGroup);


        // 取得子要素对应的费用项。
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs", "cad_subelementexpense",
               "element,subelement,expenseitem", orgFilter.toArray(), null);
        // Each subelement takes every expense item mapped to it for this org, so one subelement
        // with two items yields two rows. An unmapped subelement keeps a null expenseitem and is
        // removed by the filter below.
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();

        //未维护受益成本中心的数据，取核算组织下的全部成本中心
        costCenterExpense = union(costCenterExpense, costCenterSubElement).filter("expenseitem is not null and expenseitem != 0");
        QFilter accorgfilter=new QFilter("accountorg",QCP.equals,orgId);
        DataSet costcenter=QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter",
                "id as benefcostcenter,name,accountorg,orgduty",accorgfilter.toArray(),null);
        // Rows with no beneficiary, or with a null one because the beneficiary group did not match
        // any effective group, are split off here. They are re-expanded to every cost center of
        // the accounting org, so an unmatched group quietly widens to the whole org.
        DataSet notprodstd1 = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0").removeFields(new String[]{"benefcostcenter"});
        costCenterExpense=costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
        // The inner join drops these rows entirely when the org has no cost centers. Each row is
        // repeated once per cost center whose accountorg equals its org.
        notprodstd1 = notprodstd1.join(costcenter, JoinType.INNER).on("org", "accountorg").select(notprodstd1.getRowMeta().getFieldNames(), new String[]{"benefcostcenter"}).finish();
        // Reorders the fallback columns to match costCenterExpense before the union.
        notprodstd1 = notprodstd1.select(costCenterExpense.getRowMeta().getFieldNames());
        // The field order was aligned just above so union sees the same columns. distinct
        // collapses duplicates produced by the fan-out joins.
        costCenterExpense = costCenterExpense.union(notprodstd1).distinct();


        return costCenterExpense;
    }

    /**
     * 获取辅助生产标准
     */
    public DataSet getAssitPrdStd(Long orgId, String appNum) {
        String algoKey = "MfgfeeAllocHelper#getAssitPrdStd";
        QFilter orgfilter = new QFilter("org", QCP.equals, orgId);
        orgfilter.and("allocmold", QCP.equals, "B");
        orgfilter.and("billstatus", QCP.equals, "C");
        orgfilter.and("appnum",QCP.equals,appNum);
        String selectFields = "org,manuorg,costcenter,allocmold,expenseitem,costdriver,unit";
        DataSet assistPrdStd = QueryServiceHelper.queryDataSet(algoKey,
                "sca_mfgfeeallocstdnew",
                "org,manuorg,costcenter,costcentergroup,issender,isexpense,allocmold,entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.unit unit"
                , orgfilter.toArray(), null);


        // 本身费用 本身语义
        DataSet costCenterExpense = assistPrdStd.filter("issender = true and isexpense = true").select(selectFields);
        QFilter orgFilter = new QFilter("org",QCP.equals,orgId);

        // 本身没有费用类型
        DataSet costCenterSubElement = assistPrdStd.filter("issender = true and isexpense = false").select("org,manuorg,costcenter,allocmold,subelement,costdriver,unit");
        // 取得子要素对应的费用项。
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs",
                "cad_subelementexpense", "element,subelement,expenseitem", orgFilter.toArray(), null);
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();

        // Duplicates are removed before the zero-expense filter. Subelement rows without a mapped
        // expense item end up with a null expenseitem and are dropped next.
        costCenterExpense = union(costCenterExpense, costCenterSubElement).distinct();

        DataSet assitPrdStdDs = costCenterExpense.filter("expenseitem is not null and expenseitem != 0");
        return assitPrdStdDs;

    }

    /**
     * Projects ds2 onto ds1's field names so both sides share columns and order. ds2 must contain
     * every field of ds1; its extra fields, such as centergroup or subelement, are discarded.
     */
    private DataSet union(DataSet ds1, DataSet ds2) {
        ds2 = ds2.select(ds1.getRowMeta().getFieldNames());
        return ds1.union(ds2);
    }

    /**
     * 获取多维度费用标准
     */
    public DataSet getMulStandOnCostCenter(Long orgId,Long periodId, String appNum) {
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getMulStandOnCostCenter";
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter filter = new QFilter("billstatus", QCP.equals, "C")
                .and("allocmold", QCP.equals, "C")
                .and("appnum",QCP.equals,appNum);
        DataSet allocStdDs = QueryServiceHelper.queryDataSet(algoKey, "sca_mfgfeeallocstdnew", "org,manuorg,costcenter,costcenter.number number,costcenter.name name,costcentergroup,issender,billno",
                new QFilter[]{orgFilter,filter}, null);
        // 过滤出有costcenter数据，即付出成本中心的记录(记过滤后的结果为集合A）
        DataSet costCenterDs = allocStdDs.filter("issender = true").select("org,manuorg,costcenter,number,name,billno as costCenterBill");
        // 包含costcentergroup字段数据，即付出成本中心组的记录（记过滤后的结果为集合B）
        DataSet costCenterGroupDs = allocStdDs.filter("issender = false").select("org,manuorg,costcentergroup,billno as costCenterGroupBill");
        // Sender groups are expanded to their member cost centers so they can be matched against
        // directly configured cost centers.
        DataSet costCenterGroup = getCostCenterGroupDs(orgId, periodId);
        costCenterGroupDs = costCenterGroupDs.leftJoin(costCenterGroup).on("costcentergroup", "id").select(costCenterGroupDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        // 取集合A与集合B中同一生产组织、同一成本中心的记录
        DataSet mulStandDs = costCenterDs.join(costCenterGroupDs,JoinType.INNER)
                .on("manuorg","manuorg")
                .on("costcenter","costcenter")
                .select(costCenterDs.getRowMeta().getFieldNames(),new String[]{"costcentergroup","costCenterGroupBill"}).finish()
                .filter("costcenter is not null and costcenter != 0");

        return mulStandDs;
    }

    /**
     * Returns one row per (group id, member cost center) for groups of this org that are effective
     * at the end of the given period, or at the current time when periodId is empty or has no end
     * date.
     */
    private DataSet getCostCenterGroupDs(Long orgId, Long periodId) {
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getCostCenterGroupDs";
        Date date = new Date();
        // Falls back to the current time unless the period resolves to an end date.
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
            if (periodEndDate != null) {
                Date endDate = periodEndDate.get(periodId);
                if (endDate != null) {
                    // 转换为成本会计期间结束日23:59:59
                    date = DateUtils.getDayEndTime(endDate);
                }
            }
        }
        // Effective window is half-open, effectdate <= date < expdate, so a group expiring exactly
        // at the period end is excluded.
        QFilter dateFilter = new QFilter("effectdate", QCP.less_equals, date);
        dateFilter.and("expdate", QCP.large_than, date);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        statusFilter.and("enable", QCP.equals, Boolean.TRUE);
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey, "cad_costcentergroup", "id,entryentity.costcenter costcenter", new QFilter[]{orgFilter, dateFilter, statusFilter}, null);
        return costCenterGroup;
    }

    /**
     * Builds the base production standard (allocmold "C") with the same sender/beneficiary
     * expansion as getNotProdStd. It adds execondition and orgduty and returns one row per sender,
     * expense item and beneficiary.
     */
    public DataSet getBaseProdStd(Long orgId, String appnum,Long periodId)
    {
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper getNotProdStd()";
        QFilter orgfilter = new QFilter("org",QCP.equals,orgId);
        orgfilter.and("allocmold",QCP.equals,"C");
        orgfilter.and("billstatus",QCP.equals,"C");
        orgfilter.and("appnum",QCP.equals,appnum);
        String selectFields = "org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter";
        DataSet baseprodstd=QueryServiceHelper.queryDataSet(algoKey,
                "sca_mfgfeeallocstdnew",
                "org,manuorg,costcenter,costcentergroup,issender,isexpense,isbeneficiary,allocmold,execondition,entryentity.expenseitem expenseitem,entryentity.subelement subelement,entryentity.costdriver costdriver,entryentity.costdriver.unit unit,entryentity.subentryentity.benefcostcenter benefcostcenter,entryentity.subentryentity.centergroup as centergroup"
                , orgfilter.toArray(), null);
        //配置类型：本身费用，本身语义受益
        DataSet costCenterExpense = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = true").select(selectFields);

        //配置类型：本身费用，受益成本中心组语义
        DataSet costCenterExpenseBenGroup = baseprodstd.filter("issender = true and isexpense = true and isbeneficiary = false").select("org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,centergroup");

        // Same period-end resolution as getCostCenterGroupDs. This query also reads each member's
        // orgduty so it can be filtered below.
        Date date = new Date();
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Map<Long, Date> periodEndDate = PeriodHelper.getEndDateByPeriod(Collections.singleton(periodId));
            if (periodEndDate != null) {
                Date endDate = periodEndDate.get(periodId);
                if (endDate != null) {
                    // 转换为成本会计期间结束日23:59:59
                    date = DateUtils.getDayEndTime(endDate);
                }
            }
        }
        QFilter dateFilter = new QFilter("effectdate", QCP.less_equals, date);
        dateFilter.and("expdate", QCP.large_than, date);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey,
                "cad_costcentergroup", "id,entryentity.costcenter costcenter,entryentity.costcenter.orgduty orgduty", new QFilter[]{orgFilter, dateFilter,statusFilter}, null);

        // 成本中心组中职能类型为4的成本中心
        DataSet basicCostCenterGroup=costCenterGroup.filter("orgduty = 4");

        costCenterExpenseBenGroup = costCenterExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();
        costCenterExpense = union(costCenterExpense,costCenterExpenseBenGroup);

        // 成本中心组费用，本身语义受益
        DataSet costCenterGroupExpense = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = true").select("org,manuorg,costcentergroup,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter");
        costCenterGroupExpense = costCenterGroupExpense.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpense.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();

        costCenterExpense = union(costCenterExpense,costCenterGroupExpense);

        // 成本中心组 费用 受益成本中心组语义
        DataSet costCenterGroupExpenseBenGroup = baseprodstd.filter("issender = false and isexpense = true and isbeneficiary = false").select("org,manuorg,costcentergroup,allocmold,execondition,expenseitem,costdriver,unit,centergroup");
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterGroupExpenseBenGroup = costCenterGroupExpenseBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupExpenseBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();

        costCenterExpense = union(costCenterExpense,costCenterGroupExpenseBenGroup);

        // 本身，没有费用类型，本身语义受益
        DataSet costCenterSubElement = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = true").select("org,manuorg,costcenter,allocmold,execondition,subelement,costdriver,unit,benefcostcenter");

        //本身，没有费用类型。受益成本中心组语义
        DataSet costCenterSubElementBenGroup = baseprodstd.filter("issender = true and isexpense = false and isbeneficiary = false").select("org,manuorg,costcenter,allocmold,execondition,subelement,costdriver,unit,centergroup");
        costCenterSubElementBenGroup = costCenterSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();

        costCenterSubElement = union(costCenterSubElement,costCenterSubElementBenGroup);

        // 成本中心组 没有费用 本身语义受益
        DataSet costCenterGroupSubElement = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = true").select("org,manuorg,costcentergroup,allocmold,execondition,subelement,costdriver,unit,benefcostcenter");
        costCenterGroupSubElement = costCenterGroupSubElement.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElement.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();

        costCenterSubElement = union(costCenterSubElement,costCenterGroupSubElement);

        // 成本中心组 没有费用 受益成本中心组语义
        DataSet costCenterGroupSubElementBenGroup = baseprodstd.filter("issender = false and isexpense = false and isbeneficiary = false").select("org,manuorg,costcentergroup,allocmold,execondition,subelement,costdriver,unit,centergroup");
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(basicCostCenterGroup).on("costcentergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        costCenterGroupSubElementBenGroup = costCenterGroupSubElementBenGroup.leftJoin(costCenterGroup).on("centergroup", "id").select(costCenterGroupSubElementBenGroup.getRowMeta().getFieldNames(), new String[]{"costcenter as benefcostcenter"}).finish();

        costCenterSubElement = union(costCenterSubElement,costCenterGroupSubElementBenGroup);


        // 取得子要素对应的费用项。
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey + "#getFeeAndSubElementDs", "cad_subelementexpense",
                "element,subelement,expenseitem", orgFilter.toArray(), null);
        costCenterSubElement = costCenterSubElement.leftJoin(subElementDs).on("subelement", "subelement").select(costCenterSubElement.getRowMeta().getFieldNames(), new String[]{"expenseitem"}).finish();

        costCenterExpense = union(costCenterExpense, costCenterSubElement).filter("expenseitem is not null and expenseitem != 0");
        QFilter accorgfilter=new QFilter("accountorg",QCP.equals,orgId);
        DataSet costcenter=QueryServiceHelper.queryDataSet(algoKey, "bos_costcenter",
                "id benefcostcenter,accountorg,orgduty",accorgfilter.toArray(),null);
        DataSet baseprodstd1 = costCenterExpense.filter("benefcostcenter is null or benefcostcenter=0").removeFields(new String[]{"benefcostcenter"});
        costCenterExpense=costCenterExpense.filter("benefcostcenter is not null and benefcostcenter!=0");
        baseprodstd1 = baseprodstd1.join(costcenter, JoinType.INNER).on("org", "accountorg").select(baseprodstd1.getRowMeta().getFieldNames(), new String[]{"benefcostcenter","orgduty"}).finish();
        // Rows with an explicit beneficiary are tagged orgduty 4 regardless of that center's own
        // duty. Fallback rows keep the orgduty read from bos_costcenter. Both selects fix the same
        // column order for the union.
        costCenterExpense = costCenterExpense.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter,4L as orgduty");
        baseprodstd1 = baseprodstd1.select("org,manuorg,costcenter,allocmold,execondition,expenseitem,costdriver,unit,benefcostcenter,orgduty");
        costCenterExpense = costCenterExpense.union(baseprodstd1).distinct();
        return costCenterExpense;
    }

    /**
     * 获取成本对象标准
     */
    public DataSet getCostObjectStd(Long orgId, String appNum) {
        String algoKey = "MfgfeeAllocHelper getCostObjectStd()";
        QFilter orgfilter = new QFilter("org",QCP.equals,orgId);
        orgfilter.and("appnum", QCP.equals, appNum);
        orgfilter.and("billstatus", QCP.equals, "C");
        DataSet costObjectStd = QueryServiceHelper.queryDataSet(algoKey,
                "sca_overheadallotcost",
                "costcenter,entryentity.costdriver costdriver,allocdim", orgfilter.toArray(),null);
        return costObjectStd;
    }




}
