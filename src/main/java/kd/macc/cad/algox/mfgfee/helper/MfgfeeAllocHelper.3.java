package kd.macc.cad.algox.mfgfee.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.constants.CommonConstant;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class MfgfeeAllocHelper {

   private static final Log logger = LogFactory.getLog(MfgfeeAllocHelper.class);

   /**
    * Returns outsourced completion quantities per bill and cost object, as completeqty summed.
    * Only cost objects flagged isoutsource with producttype 'C' are included.
    */
   public DataSet getOutFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
      logger.info("+++++委外完工入库数量"+filters.toString());

      DataSet outFinishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
              "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject," +
                   "entryentity.costobject.material material,entryentity.costobject.auxpty auxpty",
              filters.toArray(new QFilter[0]), null);
      // auxpty is queried but left out of the grouping, so entries that differ only in auxpty are
      // summed into one row.
      outFinishInput = outFinishInput.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      // Only the costdriver constant differs between the two branches. The column list and the
      // billtypenum literal stay the same so every method here yields one row shape.
      if (isSCA(appId)) {
         outFinishInput= outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_SCA+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
                 "cad_factnedoutputbill"+"' as billtypenum");

      } else {
         outFinishInput= outFinishInput.select(CommonConstant.OUT_FINISH_INPUT_ACA+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
                 "cad_factnedoutputbill"+"' as billtypenum");

      }
      return outFinishInput;
   }


   /**
    * Like the outsourced variant, but it selects cost objects flagged isrework and does not filter
    * on isoutsource.
    */
   public DataSet getIsreworkFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey =   "MfgfeeAllocHelper.#getIsreworkFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
      logger.info("返工完工入库数量（成本核算对象）查询条件："+filters.toString());
      DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
              "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject costobject,entryentity.costobject.material material," +
                   "entryentity.costobject.auxpty auxpty",
              filters.toArray(new QFilter[0]), null);
      finishInput = finishInput.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      if (isSCA(appId)) {
         finishInput= finishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_SCA+
                 " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
                 "cad_factnedoutputbill"+"' as billtypenum");
      } else {
         finishInput= finishInput.select(CommonConstant.ISREWORK_FINISH_VALUE_ACA+
                 " costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
                 "cad_factnedoutputbill"+"' as billtypenum");
      }
      return finishInput;
   }
   /**
    * The value here comes from qtyunit2nd on the linked outsourced-completion inbound entry, not
    * from completeqty on the completion bill.
    */
   public DataSet getOutAssistFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.TRUE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
      DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
              "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material," +
                      "entryentity.costobject.auxpty auxpty,sourcebillentry",
              filters.toArray(new QFilter[0]), null);
      Set<Long> finishBillEntryIds = new HashSet<>(16);
      // Iterate over a copy so finishInput stays unread for the join below.
      for (Row row : finishInput.copy()) {
         // The set removes duplicates, so each source entry is queried once even when several
         // completion rows point to it.
         finishBillEntryIds.add(row.getLong("sourcebillentry"));
      }
      DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey,"im_mdc_omcmplinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      // Inner join: a completion row whose sourcebillentry has no matching inbound entry is
      // dropped and adds nothing to the sum.
      DataSet joinData = finishInput.join(finiBillData, JoinType.INNER).on("sourcebillentry","entryId")
              .select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();

      joinData = joinData.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      joinData= joinData.select(CommonConstant.OUT_ASSIST_FINISH_INPUT+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
              "cad_factnedoutputbill"+"' as billtypenum");
      return joinData;
   }


   /**
    * Covers non-outsourced cost objects (isoutsource false). Quantities are taken from the
    * manufacturing inbound and production inbound entries linked by sourcebillentry.
    */
   public DataSet getAssistFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isoutsource", "=", Boolean.FALSE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));
      DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
              "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject,entryentity.costobject.material material," +
                      "entryentity.costobject.auxpty auxpty,sourcebillentry",
              filters.toArray(new QFilter[0]), null);
      Set<Long> finishBillEntryIds = new HashSet<>(16);
      for (Row row : finishInput.copy()) {
         finishBillEntryIds.add(row.getLong("sourcebillentry"));
      }
      //获取制造件入库数量、生产入库数量
      DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey,"im_mdc_mftmanuinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey,"im_productinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      // Both sources expose the same entryId and value columns, so their union can be joined as
      // one table.
      DataSet srcBillData = finiBillData.union(prodBillData);
      DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry","entryId")
              .select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();

      joinData = joinData.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      joinData= joinData.select(CommonConstant.ASSIST_FINISH_INPUT+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
              "cad_factnedoutputbill"+"' as billtypenum");
      return joinData;
   }

   //返工辅助完工入库数量
   public DataSet getReWorkAssistFinishInputOnCostObject(QFilter orgFilter,QFilter bookDateFilter,QFilter baseFilter,String appId){

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#getOutFinishInputOnCostObject";
      filters.add(orgFilter);
      filters.add(bookDateFilter);
      filters.add(baseFilter);
      filters.add(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
      filters.add(new QFilter("entryentity.costobject.producttype", "=", Character.valueOf('C')));

      DataSet finishInput = QueryServiceHelper.queryDataSet(algoKey,"cad_factnedoutputbill",
                  "id,billno,org,manuorg,costcenter,completeqty,entryentity.costobject costobject," +
                          "entryentity.costobject.material material,entryentity.costobject.auxpty auxpty," +
                          "sourcebillentry",
          filters.toArray(new QFilter[0]), null);
      Set<Long> finishBillEntryIds = new HashSet<>(16);
      for (Row row : finishInput.copy()) {
         finishBillEntryIds.add(row.getLong("sourcebillentry"));
      }
      //获取制造件入库数量、生产入库数量、委外完工入库数量
      DataSet finiBillData = QueryServiceHelper.queryDataSet(algoKey,"im_mdc_mftmanuinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      DataSet prodBillData = QueryServiceHelper.queryDataSet(algoKey,"im_productinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      DataSet outBillData = QueryServiceHelper.queryDataSet(algoKey,"im_mdc_omcmplinbill",
              "billentry.id entryId,billentry.qtyunit2nd value",
              new QFilter("billentry.id","in",finishBillEntryIds).toArray(),null);
      // Rework cost objects may come from in-house or outsourced completion, so all three inbound
      // sources are merged before the join.
      DataSet srcBillData = finiBillData.union(prodBillData,outBillData);
      DataSet joinData = finishInput.join(srcBillData, JoinType.INNER).on("sourcebillentry","entryId")
              .select(finishInput.getRowMeta().getFieldNames(), new String[]{"value"}).finish();

      joinData = joinData.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();
      joinData= joinData.select(CommonConstant.RE_ASSIST_FINISH_INPUT+" costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
              "cad_factnedoutputbill"+"' as billtypenum");
      return joinData;
   }


   /**
    * Ending work-in-process quantity per cost object, taken from the WIP cost check data and
    * summed over everything except org, manuorg, cost center, cost object and material.
    */
   public DataSet getEndInProduceQtyOnCostObject(Long orgId,Long costaccountId,Long periodId) {

      DataSet endOnProduct = new WipCostCheckService().loadWipCostCheckDataSet(
              orgId,0L,costaccountId,null,periodId);
      endOnProduct = endOnProduct.groupBy(new String[]{"org","manuorg","costcenter","costobject","material"})
              .sum("endproducting").finish();

      // These rows come from no single bill, so id is the fixed value -2 and billno is empty. They
      // still match the column list of the bill-based methods.
      return endOnProduct.select(CommonConstant.END_IN_PRODUCE+" as costdriver,-2L as id,'' as billno,org," +
              "manuorg,costcenter,costobject,material,endproducting value,'"+
              "aca_wipcostcheck"+"' as billtypenum");
   }
   /**
    * Equivalent quantities for one org, cost account and period. totalvalen is summed per bill and
    * cost object, and costaccount is dropped by the grouping.
    */
   public DataSet getEquivalentOnCostObject(Long orgId,Long costaccountId,Long periodId){
      QFilter orgQF = new QFilter("org","=",orgId);
      QFilter costaccountQF = new QFilter("costaccount","=",costaccountId);
      QFilter periodQF = new QFilter("period","=",periodId);
      DataSet equivalentData = QueryServiceHelper.queryDataSet("","aca_equivalent",
              "id,billno,org,manuorg,costaccount," +
                      "entryentity.costcenter costcenter," +
                      "entryentity.costobject costobject," +
                      "entryentity.material material," +
                      "entryentity.totalvalen value",
              new QFilter[]{orgQF,costaccountQF,periodQF},null);
      equivalentData = equivalentData.groupBy(new String[]{"id","billno","org","manuorg","costcenter","costobject","material"})
              .sum("value").finish();

      return equivalentData.select(CommonConstant.EQUIVALENT+" as costdriver,id,billno,org,manuorg,costcenter,costobject,material,value,'"+
              "aca_equivalent"+"' as billtypenum");
   }

   /**
    * Cost center driver quantities from two sources: work quantity records (plan or actual) and
    * user-defined cost drivers not tied to work. The two are merged into one DataSet.
    */
   public DataSet getStdValueDiy(Long orgId,Long costAccountId,Long periodId,String appId,Set<Long> costDriverId,boolean planData,Long planschemeId){
      final QFilter orgfilter = new QFilter("org", "=",orgId);
      final QFilter appnum = new QFilter("appnum","=",appId);
      final QFilter basefilter = new QFilter("billstatus","=","C");
      // The result of and() is discarded, so this relies on it adding the appnum condition to
      // basefilter itself. Only the actual branch uses basefilter.
      basefilter.and(appnum);

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#stdValueDiy";
      filters.clear();
      filters.add(orgfilter);
      filters.add(new QFilter("costdriver.isrelatedwork","=",Boolean.TRUE));
      filters.add(new QFilter("costdriver.iscomplexcd","=",Boolean.FALSE));
      // A null or empty costDriverId means no restriction on the cost driver.
      if (!CadEmptyUtils.isEmpty(costDriverId)){
         filters.add(new QFilter("costdriver.id","in", costDriverId));
      }
      DataSet workQtyDs ;
      // Plan data is chosen by costaccount, period and planscheme. Actual data is chosen by
      // billstatus, appnum and the period date filter.
      if (planData){
         filters.add(appnum);
         filters.add(new QFilter("costaccount","=",costAccountId));
         filters.add(new QFilter("period","=",periodId));
         filters.add(new QFilter("planscheme","=",planschemeId));
         workQtyDs = QueryServiceHelper.queryDataSet(algoKey+"2", "cad_planwork",
                 "costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit," +
                         "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
         // Sums entry quantities per driver, bill, cost center and beneficiary cost center, then
         // tags each row with the source entity name.
         workQtyDs = workQtyDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value group by " +
                 "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
                 .addField("'"+"cad_planwork"+"'","billtypenum");
      }else {
         filters.add(basefilter);
         filters.add(getDatefilter(periodId));
         workQtyDs = QueryServiceHelper.queryDataSet(algoKey+"2", "sca_workqtycollec",
                 "costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit," +
                         "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
         workQtyDs = workQtyDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value group by " +
                 "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
                 .addField("'"+"sca_workqtycollec"+"'","billtypenum");
      }
      // 分配的标准成本中心设置自定义成本动因
      filters.clear();
      filters.add(orgfilter);
      filters.add(new QFilter("appnum", "=",appId));
      // From here on only COSTCENTER drivers that are neither work-related, resource-linked nor
      // complex are read.
      filters.add(new QFilter("costdriver.allocclass","=","COSTCENTER"));
      filters.add(new QFilter("costdriver.isrelatedwork","=",Boolean.FALSE));
      filters.add(new QFilter("costdriver.islinkresource","=",Boolean.FALSE));
      filters.add(new QFilter("costdriver.iscomplexcd","=",Boolean.FALSE));
      filters.add(new QFilter("costaccount","=",costAccountId));
      if (!CadEmptyUtils.isEmpty(costDriverId)){
         filters.add(new QFilter("costdriver.id","in", costDriverId));
      }
      DataSet diyCostDriverDs ;
      //获取分配的成本中心动因
      if (planData){
         filters.add(new QFilter("period","=",periodId));
         filters.add(new QFilter("planscheme","=",planschemeId));
         diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_plancostdriver",
                 "costdriver,id,billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit," +
                         "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
         diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by " +
                 "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
                 .addField("'cad_plancostdriver'","billtypenum");
      }else {
         // Records with effectperiod 0 are skipped, and the rest must fall in the effective-date
         // range of the period.
         filters.add(new QFilter("effectperiod","!=",0L));
         filters.add(getEffectDateFilter(periodId));
         diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "sca_diycostdriver",
                 "costdriver,id,billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit," +
                         "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
         diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by " +
                 "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
                 .addField("'sca_diycostdriver'","billtypenum");
      }

      // Both sets come from the same select list plus billtypenum, so the union lines up column by
      // column.
      workQtyDs = workQtyDs.union(diyCostDriverDs);
      // Fixes the output order with value before billtypenum and unit last.
      workQtyDs = workQtyDs.select("costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,billtypenum,unit");
      return workQtyDs;
   }

   /**
    * Plan-only version of getStdValueDiy. Unlike the plan branch there, the work quantity query
    * also requires billstatus C and the period, but not costaccount.
    */
   public DataSet getPlanStdValueDiy(Long orgId,Long costAccountId,Long periodId,String appId,Set<Long> costDriverId,Long planschemeId){
      final QFilter orgfilter = new QFilter("org", "=",orgId);
      final QFilter basefilter = new QFilter("billstatus","=","C");
      // This puts billstatus and appnum into one filter for the plan work query.
      basefilter.and("appnum","=",appId);

      List<QFilter> filters = new ArrayList<>(10);
      String algoKey = "MfgfeeAllocHelper#stdValueDiy";
      filters.clear();
      filters.add(orgfilter);
      filters.add(new QFilter("period","=",periodId));
      filters.add(basefilter);
      filters.add(new QFilter("costdriver.isrelatedwork","=",Boolean.TRUE));
      filters.add(new QFilter("costdriver.iscomplexcd","=",Boolean.FALSE));
      filters.add(new QFilter("planscheme","=",planschemeId));
      if (!CadEmptyUtils.isEmpty(costDriverId)){
         filters.add(new QFilter("costdriver.id","in", costDriverId));
      }
      DataSet workQtyDs = QueryServiceHelper.queryDataSet(algoKey+"2", "cad_planwork",
              "costdriver,id, billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,baseunit as unit," +
                      "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
      workQtyDs = workQtyDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) as value group by " +
              "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
              .addField("'"+"sca_workqtycollec"+"'","billtypenum");

      // 分配的标准成本中心设置自定义成本动因
      filters.clear();
      filters.add(orgfilter);
      filters.add(new QFilter("appnum", "=",appId));
      filters.add(new QFilter("costdriver.allocclass","=","COSTCENTER"));
      filters.add(new QFilter("costdriver.isrelatedwork","=",Boolean.FALSE));
      filters.add(new QFilter("costdriver.islinkresource","=",Boolean.FALSE));
      filters.add(new QFilter("costdriver.iscomplexcd","=",Boolean.FALSE));
      filters.add(new QFilter("period","=",periodId));
      filters.add(new QFilter("costaccount","=",costAccountId));
      filters.add(new QFilter("planscheme","=",planschemeId));
      // The plan driver query here applies both the period equality and the effective-date range.
      filters.add(getEffectDateFilter(periodId));
      if (!CadEmptyUtils.isEmpty(costDriverId)){
         filters.add(new QFilter("costdriver.id","in", costDriverId));
      }
      DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, "cad_plancostdriver",
              "costdriver,id,billno,org,manuorg,costcenter,entryentity.benefcostcenter as benefcostcenter,0 as unit," +
                      "entryentity.entryqty as value", filters.toArray(new QFilter[0]),null);
      diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit,sum(value) value group by " +
              "costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,unit")
              .addField("'sca_diycostdriver'","billtypenum");
      workQtyDs = workQtyDs.union(diyCostDriverDs);
      workQtyDs = workQtyDs.select("costdriver,id,billno,org,manuorg,costcenter,benefcostcenter,value,billtypenum,unit");
      return workQtyDs;
   }
}
