/*
 * Builds the manufacturing-overhead cost-center report by running the source rows through AlgoX
 * job sessions. Each pass merges bill-level collected amounts with summed allocation details
 * through a left join. It adds placeholder and ordering columns, regroups rows through the report
 * function classes, and unions cost-center, period and grand-total rows before sorting. Every pass
 * creates its own session and attaches a DataSetOutput before committing with a 60-minute limit.
 * The result is read back by output id only after that commit. The passes share the static sort
 * expressions and dataRowMeta, and costCenterRptDataDeal enters the pipeline through
 * dealAllSourceDataSet.
 */
package kd.macc.cad.algox.mfgfee.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportDealBenefDataFunction;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportDealDataFunction;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportDealInnerCsDataFunction;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportDealPeriodBillMergeFunction;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportDealPeriodSumFunction;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportDealUnAmtFunction;
import kd.macc.cad.algox.mfgfee.function.MfgCsReportUnAbsorbDiffFunction;

/**
 * Holds no instance state; each method works only on its arguments, the session it creates or
 * receives, and the static constants below.
 */
public class MfgCostcenterRptAlgoxService {

	/**
	 * Prefix of every AlgoX session name; each processing method appends its own suffix, so the
	 * sessions of the different passes carry distinct names.
	 */
	private static final String ALGOX_KEY_PRE = "MfgAllocReport";
	
	/**
	 * Sort expressions in "field asc" form, used by orderBy and handed to the period-sum and data
	 * functions; the fields they name must exist when sorting, and expenseitemOrder and seq exist
	 * only after addOrderField has run.
	 */
	private static final String SUMDEALPERIODFIELD="periodOrder asc", SUMDEALMFGFIELD="manuorgnumber asc", SUMDEALCSFIELD="costcenternumber asc",SUMDEALELEMENTFIELD = "elementnumber asc", SUMDEALSUBELEMENTFIELD = "subelementnumber asc";
	private static final String SUMDEALTARGEXPFIELD="targetexpenseitemnumber asc", SUMDEALEXPORDER="expenseitemOrder asc";
	/**
	 * Names currentperiod, which the non-merged branch of dealNonProdDataSet uses as the extra
	 * join key so detail amounts stay in their own period.
	 */
	private static final String DEALPERIODMERGEFIELD = "currentperiod";
	/**
	 * Sorting on seq last orders the rows of one cost center or period block by the sequence the
	 * report functions assign, starting from the 0 set by addOrderField.
	 */
	private static final String SUMDEALSEQ = "seq asc";

	private static final String FIELD_PERIOD = "period";
	private static final String FIELD_MANUORGNUMBER = "manuorgnumber";
	private static final String FIELD_PERIODORDER = "periodOrder";

	/**
	 * Row schema handed to MfgCsReportDealPeriodBillMergeFunction; later select calls read id,
	 * allocstatus, billtype, period, periodOrder and baseunit from the merged bill rows even
	 * though these are not grouping keys, so renaming or dropping a field here breaks those
	 * selects.
	 */
	public static final RowMeta dataRowMeta = new RowMeta(
			new Field[] { 
					new Field("id", DataType.LongType),
					new Field("org", DataType.LongType),
					new Field("account", DataType.LongType),
					new Field("costdriver", DataType.LongType),
					new Field("qty", DataType.BigDecimalType),
					new Field(FIELD_PERIOD, DataType.StringType),
					new Field("manuorg", DataType.LongType),
					new Field(FIELD_MANUORGNUMBER, DataType.StringType),
					new Field("costcenter", DataType.LongType),
					new Field("costcenternumber", DataType.StringType),
					new Field("expenseitem", DataType.LongType),
					new Field("expenseitemnumber", DataType.StringType),
					new Field("collectamt", DataType.BigDecimalType),
					new Field("benefcostcenter", DataType.LongType),
					new Field("benefcostcenternumber", DataType.StringType),
					new Field("element", DataType.LongType),
					new Field("elementnumber", DataType.StringType),
					new Field("subelement", DataType.LongType),
					new Field("subelementnumber", DataType.StringType),
					new Field("targetexpenseitem", DataType.LongType),
					new Field("targetexpenseitemnumber", DataType.StringType),
					new Field("allocamt", DataType.BigDecimalType),
					new Field("unabsorbeddiff", DataType.BigDecimalType),
					new Field("baseunit", DataType.LongType),
					new Field("currentperiod", DataType.LongType),
					new Field("costcentername", DataType.StringType),
					new Field("allocstatus", DataType.StringType),
					new Field("billtype", DataType.StringType),
					new Field(FIELD_PERIODORDER, DataType.LongType),
			});


	/**
	 * 制造费用报表数据处理
	 * 
	 * @param ds 数据集
	 * @param costCenterSum 按成本中心合计
	 * @param showBenefCostCenter 显示受益成本中心
	 * @return
	 */
	public DataSet costCenterRptDataDeal(DataSet ds,Boolean costCenterSum, Boolean showBenefCostCenter,String appNum,Boolean isMergeBill, boolean planData) {
		// Entry point; costCenterSum chooses between element-level cost-center totals and the
		// per-expense-item detail layout, and appNum and isMergeBill reach only the inner
		// cost-center function used in the detail layout.
		return dealAllSourceDataSet(ds, showBenefCostCenter, costCenterSum, appNum, isMergeBill, planData);
	}



	/**
	 * 非生产性组织数据
	 * @param ds
	 * @param carrymtd
	 * @param periodmerge
	 * @param costcentersum
	 * @param showbenefcostcenter
	 */
	private DataSet dealNonProdDataSet(DataSet ds, String carrymtd, Boolean periodmerge, Boolean costcentersum, Boolean showbenefcostcenter, Boolean showunbenefcostcenter) {
		// Each call opens a fresh session, so nothing is shared with other passes; the graph built
		// below runs only at commit.
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE+"-dealNonProd");
		
		//按期间合并
		DataSetX billInputDs = null;
		DataSetX detailInputDs = null;
		DataSetX resultDs = null;
		// With periodmerge the grouping keys leave out every period column, so amounts from all
		// periods collapse per org, account, cost driver, manufacturing org, cost center and
		// expense item.
		if (periodmerge) {
			 // The same input is read twice, once for the bill-level merge and once for the detail
			 // sums, so one side is fed a copy of ds.
			 billInputDs = session.fromInput(new DataSetInput(ds.copy()));
			 detailInputDs = session.fromInput(new DataSetInput(ds));
			
			// Bill side: one merged row per expense line, with collectamt combined by the merge
			// function built on dataRowMeta.
			DataSetX billDs = billInputDs
					.groupBy(new String[] { "org", "account", "costdriver", "manuorg", FIELD_MANUORGNUMBER,
							"costcenter", "costcenternumber", "costcentername", "expenseitem", "expenseitemnumber" })
					.reduceGroup(new MfgCsReportDealPeriodBillMergeFunction(dataRowMeta, "collectamt"));
					
			// Detail side keeps the beneficiary and target expense item in its keys, so one bill
			// row can match several detail rows, and collectamt then repeats on each joined row.
			DataSetX detailDs = detailInputDs
					.groupBy(new String[] { "org", "account", "costdriver", "manuorg", FIELD_MANUORGNUMBER,
							"costcenter", "costcenternumber", "costcentername", "expenseitem", "expenseitemnumber", "benefcostcenter",
							"benefcostcenternumber", "targetexpenseitem", "targetexpenseitemnumber" })
					.sum("allocamt").sum("qty");
					
			// A left join keeps bill rows with no allocation detail; the join omits period keys
			// because neither side grouped on period here.
			resultDs = billDs
					.leftJoin(detailDs)
					.on("org", "org")
					.on("account", "account")
					.on("costdriver","costdriver")
					.on("manuorg", "manuorg")					
					.on("costcenter", "costcenter")
					.on("expenseitem", "expenseitem")
				.select(new String[] { "org", "account", "costdriver",FIELD_PERIOD, "periodOrder", "manuorg",
						FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "costcentername", "expenseitem", "expenseitemnumber",
						"collectamt", "baseunit" }, 
						new String[] { "benefcostcenter", "benefcostcenternumber", "targetexpenseitem",
						"targetexpenseitemnumber", "allocamt", "qty" });
			
		} else {
			 // Without periodmerge, currentperiod, period and periodOrder stay in the keys, so
			 // each period produces its own bill and detail rows.
			 billInputDs = session.fromInput(new DataSetInput(ds.copy()));
			 detailInputDs = session.fromInput(new DataSetInput(ds));
			 // Passes false as a third argument to the merge function, unlike the two-argument
			 // form in the merged branch.
			 DataSetX billDs = billInputDs
					 .groupBy(new String[]{"org","account","currentperiod",FIELD_PERIOD,
							 FIELD_PERIODORDER,"costdriver",
							 "manuorg",FIELD_MANUORGNUMBER,"costcenter",
							 "costcenternumber","costcentername",
							 "expenseitem","expenseitemnumber"})
					 .reduceGroup(new MfgCsReportDealPeriodBillMergeFunction(dataRowMeta, "collectamt", false));
					 
			detailInputDs = detailInputDs.groupBy(new String[]{"org", "account", "currentperiod",FIELD_PERIOD,FIELD_PERIODORDER, 
					"costdriver","manuorg", FIELD_MANUORGNUMBER,"costcenter", "costcenternumber","costcentername", "expenseitem",
					"expenseitemnumber", "benefcostcenter", "benefcostcenternumber", "targetexpenseitem", "targetexpenseitemnumber"})
					.sum("allocamt").sum("qty");
					
			// Joining also on currentperiod stops allocations of one period from attaching to the
			// bill row of another.
			resultDs = billDs
					.leftJoin(detailInputDs)
					.on("org", "org")
					.on("account", "account")
					.on(DEALPERIODMERGEFIELD, DEALPERIODMERGEFIELD)
					.on("costdriver","costdriver")
					.on("manuorg", "manuorg")					
					.on("costcenter", "costcenter")
					.on("expenseitem", "expenseitem")
				.select(new String[] { "org", "account", "baseunit",FIELD_PERIOD, "periodOrder", "manuorg",
						FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "expenseitem", "expenseitemnumber", "costdriver",
						"collectamt", "costcentername" }, 
						new String[] { "benefcostcenter", "benefcostcenternumber", "targetexpenseitem",
						"targetexpenseitemnumber", "allocamt", "qty" });
			
		}
		// Grouping below uses element and subelement fields, which some inputs lack, so they are
		// filled in first.
		resultDs = addSubElementField(resultDs);
		// Cost-center-sum mode reports per cost center and element rather than per expense item.
		if(costcentersum) {
			// Expense item, target item, cost driver and qty are not keys here, so they drop out
			// of the grouped rows and only collectamt and allocamt are summed.
			resultDs = resultDs.groupBy(new String[] {"org", "account", FIELD_PERIOD, "periodOrder", "manuorg", FIELD_MANUORGNUMBER,
		"costcenter", "costcenternumber", "costcentername", "element", "elementnumber", "subelement", "subelementnumber" })
					.sum("collectamt").sum("allocamt");
			// Re-adds the dropped columns with 0 or a single space so the rows keep the columns
			// the later functions and unions expect.
			resultDs = resultDs.addFields(new Field[] { new Field("expenseitem", DataType.LongType),
					new Field("expenseitemnumber", DataType.StringType),
					new Field("targetexpenseitem", DataType.LongType),
					new Field("targetexpenseitemnumber", DataType.StringType), new Field("costdriver", DataType.LongType),
					new Field("qty", DataType.BigDecimalType) }, new Object[] { 0L, " ", 0L, " ", 0L, BigDecimal.ZERO });
			// Supplies unallocamt, expenseitemOrder and seq; the orderBy below sorts on seq and
			// would fail without it.
			resultDs = addOrderField(resultDs);
			
			// Row-by-row map through MfgCsReportDealUnAmtFunction before totals are built, so the
			// totals are taken from the mapped rows.
			resultDs = resultDs.map(new MfgCsReportDealUnAmtFunction());
			
			DataSetX periodSumDs = null;
			DataSetX allSumDs = null;
			if (periodmerge) {
				// reduceGroup with no preceding groupBy treats the whole dataset as one group,
				// giving a single grand-total pass over all cost-center rows.
				allSumDs = resultDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999,new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALEXPORDER},true));
				resultDs = resultDs.union(allSumDs);
			} else {
				//期间/期间合计/总合计
				periodSumDs = resultDs.groupBy(new String[] { FIELD_PERIOD, "manuorg", FIELD_MANUORGNUMBER })
						.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("期间合计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox"), 999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALEXPORDER},true));
				// The grand total is reduced from the period totals rather than from detail rows;
				// for example, three periods give three period groups feeding one grand-total
				// group.
				allSumDs = periodSumDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALEXPORDER},true));
				// Detail, period-total and grand-total rows are stacked before one final sort.
				resultDs = resultDs.union(periodSumDs).union(allSumDs);
			}
			// Period order comes first, then manufacturing org, then seq, so total rows fall after
			// the detail rows of their block according to the seq values they carry.
			resultDs =	resultDs
					.orderBy(new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD,SUMDEALSEQ,SUMDEALCSFIELD});
						
		} else {
			// Detail mode: ordering fields and the unallocated-amount mapping come before the
			// beneficiary reduction, which needs them on its input rows.
			resultDs = addOrderField(resultDs);
			resultDs = resultDs.map(new MfgCsReportDealUnAmtFunction());
			
			// 按成本中心的多费用分录转单费用
			resultDs = resultDs.groupBy(new String[]{"org", "account", "costdriver",FIELD_PERIOD, "periodOrder", "manuorg", 
					FIELD_MANUORGNUMBER,"costcenter", "costcenternumber","costcentername", "expenseitem", "expenseitemnumber"})
					.reduceGroup(new MfgCsReportDealBenefDataFunction());
			
			// Only rows whose expenseitemnumber equals the localized subtotal label feed the
			// cost-center total, so detail rows are not counted twice.
			DataSetX costcenterSumDs = resultDs.filter(ResManager.loadKDString("expenseitemnumber='小计'", "MfgCostcenterRptAlgoxService_2", "macc-cad-algox")).groupBy(new String[] {FIELD_PERIODORDER,FIELD_MANUORGNUMBER,"costcenternumber"})
					.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("成本中心合计", "MfgCostcenterRptAlgoxService_3", "macc-cad-algox"),99999));
			
			// Unions the cost-center totals and adds period and grand totals according to
			// periodmerge before sorting.
			resultDs = sumDataSetX(resultDs, costcenterSumDs, periodmerge,new String[]{SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALCSFIELD ,SUMDEALEXPORDER, SUMDEALSEQ});
		}
		// The output must be attached before commit; its id is the only handle for reading the
		// result back.
		DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
		String resultId = resultSet.getId();
		resultDs.output(resultSet);
		try {
			// Commit runs the graph and waits up to 60 minutes; both timeout exceptions are
			// rethrown unchanged to the caller.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			throw e;
		} catch (RunningTimeoutException e) {
			throw e;
		}
		
		// Reading by the id taken before commit returns the sorted final dataset.
		return session.readDataSet(resultId);
	}

	/**
	 * 计算辅助生产性组织数据
	 * 
	 * @param carrymtd    结转已生产成本
	 * @param periodmerge 按期间合计
	 * @param costcentersum 按成本中心合计
	 */
	private DataSet dealAuxProdDataSet(DataSet ds, String carrymtd, Boolean periodmerge,
			Boolean costcentersum) {

		// Separate session for auxiliary-production data; the flow mirrors the non-production
		// pass, but without the bill/detail join.
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE+"-dealAuxProd");
		DataSetX resultDs = null;
		// Merged mode sums collectamt, allocamt and qty across all periods directly from the raw
		// rows.
		if (periodmerge) {
			DataSetX inputDs = session.fromInput(new DataSetInput(ds));
				resultDs = inputDs.groupBy(new String[] { "org", "account", "manuorg",
						"manuorgnumber", "costdriver", "costcenter", "costcenternumber", "costcentername", 
						"expenseitem", "expenseitemnumber", "benefcostcenter", "benefcostcenternumber",
						"targetexpenseitem", "targetexpenseitemnumber" })
					.sum("collectamt").sum("allocamt").sum("qty");
				// Grouping removed period and periodOrder, so they are re-added as the
				// period-total label and 1; every row then shares one period, and period grouping
				// later yields one group per manufacturing org.
				resultDs = resultDs.addFields(new Field[] { new Field("period", DataType.StringType),new Field(FIELD_PERIODORDER, DataType.LongType)},
						 new Object[] { ResManager.loadKDString("期间合计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox"), 1L });
		} else {			
			// Without periodmerge the input rows pass through unchanged and keep their own period
			// fields.
			resultDs = session.fromInput(new DataSetInput(ds));
		}
				// Element fields must exist before the cost-center grouping below uses them.
				resultDs = addSubElementField(resultDs);
			if(costcentersum){
				DataSetX periodSumDs=null,allSumDs=null;
				// Collapses to one row per cost center and element in each period, summing only
				// collectamt and allocamt.
				resultDs = resultDs.groupBy(new String[] {"org", "account", FIELD_PERIOD, FIELD_PERIODORDER, "manuorg", FIELD_MANUORGNUMBER,
					"costcenter", "costcenternumber", "costcentername", "element", "elementnumber", "subelement", "subelementnumber" })
						.sum("collectamt").sum("allocamt");
				// Restores expense, target, cost driver and qty columns as 0 or a single space
				// after the grouping dropped them.
				resultDs = resultDs.addFields(new Field[] { new Field("expenseitem", DataType.LongType),
						new Field("expenseitemnumber", DataType.StringType),
						new Field("targetexpenseitem", DataType.LongType),
						new Field("targetexpenseitemnumber", DataType.StringType),new Field("costdriver", DataType.LongType),
						new Field("qty", DataType.BigDecimalType) }, new Object[] { 0L, " ", 0L, " ",0L, BigDecimal.ZERO });
				// Adds the seq and expenseitemOrder columns that the reduce functions and orderBy
				// rely on.
				resultDs = addOrderField(resultDs);
				//按照被分摊费用结转处理
				if("A".equals(carrymtd)) {
					// MfgCsReportDealDataFunction receives the target-item and expense-item sort
					// order for arranging rows inside each group.
					resultDs = resultDs.groupBy(new String[] { FIELD_PERIOD, FIELD_PERIODORDER, "manuorg", FIELD_MANUORGNUMBER,
							"targetexpenseitem", "targetexpenseitemnumber", "costcenter", "costcenternumber" })
						.reduceGroup(new MfgCsReportDealDataFunction(true, new String[] {SUMDEALTARGEXPFIELD,"expenseitemnumber asc"},true));
					if(periodmerge){
						// Only rows whose costcentername equals the localized subtotal label feed
						// the totals, so the subtotals are not summed again.
						allSumDs = resultDs.filter(ResManager.loadKDString("costcentername='小计'", "MfgCostcenterRptAlgoxService_4", "macc-cad-algox"))
								.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999,new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALTARGEXPFIELD,SUMDEALEXPORDER},true));
						resultDs = resultDs.union(allSumDs);
					}else{
						// Period totals group the subtotal rows by periodOrder and manufacturing
						// org; grand totals are then reduced from these.
						periodSumDs = resultDs.filter(ResManager.loadKDString("costcentername='小计'", "MfgCostcenterRptAlgoxService_4", "macc-cad-algox"))
								.groupBy(new String[] { FIELD_PERIODORDER, FIELD_MANUORGNUMBER })
								.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("期间合计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox"), 999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALTARGEXPFIELD,SUMDEALEXPORDER},true));
						allSumDs = periodSumDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALTARGEXPFIELD,SUMDEALEXPORDER},true));
						resultDs = resultDs.union(periodSumDs).union(allSumDs);
					}
					// The sort puts target expense item before expenseitemOrder and seq, keeping
					// each target item's rows together.
					resultDs =	resultDs.orderBy(new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD,SUMDEALTARGEXPFIELD,SUMDEALEXPORDER ,SUMDEALSEQ});					
				}else {
					// The non-"A" path maps unallocated amounts first and totals all mapped rows,
					// with no subtotal filter.
					resultDs = resultDs.map(new MfgCsReportDealUnAmtFunction());					
					if(periodmerge){
						allSumDs = resultDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999,new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALTARGEXPFIELD,SUMDEALEXPORDER},true));
						resultDs = resultDs.union(allSumDs);
					}else{
						// Groups by the period label rather than periodOrder, so rows with equal
						// labels share a period total.
						periodSumDs = resultDs.groupBy(new String[] { FIELD_PERIOD, "manuorg", FIELD_MANUORGNUMBER })
							.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("期间合计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox"), 999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALTARGEXPFIELD,SUMDEALEXPORDER},true));
						allSumDs = periodSumDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALTARGEXPFIELD,SUMDEALEXPORDER},true));
						resultDs = resultDs.union(periodSumDs).union(allSumDs);
					}
					// Orders by seq before expenseitemOrder, unlike the "A" path.
					resultDs = resultDs
							.orderBy(new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALSEQ, SUMDEALEXPORDER ,SUMDEALTARGEXPFIELD});
				}
			}else{
				if("A".equals(carrymtd)) {
					// Ordering fields are added before the single-expense merge by period,
					// manufacturing org, cost center and target expense item.
					resultDs = addOrderField(resultDs);
					
					//辅助生产合并单费用
					resultDs = resultDs.groupBy(new String[] { FIELD_PERIOD, FIELD_PERIODORDER, "manuorg", FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "targetexpenseitem", "targetexpenseitemnumber" })
							.reduceGroup(new MfgCsReportDealDataFunction(true, false));
					
					// Cost-center totals come only from rows carrying the localized subtotal label
					// in expenseitemnumber.
					DataSetX costcenterSumDs = resultDs.filter(ResManager.loadKDString("expenseitemnumber='小计'", "MfgCostcenterRptAlgoxService_2", "macc-cad-algox")).groupBy(new String[] {FIELD_PERIODORDER,FIELD_MANUORGNUMBER,"costcenternumber"})
							.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("成本中心合计", "MfgCostcenterRptAlgoxService_3", "macc-cad-algox"),99999));
					
					// Delegates cost-center, period and grand-total stacking and the final sort to
					// sumDataSetX.
					resultDs = sumDataSetX(resultDs, costcenterSumDs, periodmerge,new String[] {SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALCSFIELD ,SUMDEALEXPORDER, SUMDEALSEQ});

				} else {
					// Non-"A" detail path: ordering fields, then the unallocated-amount map,
					// applied to every row.
					resultDs = addOrderField(resultDs);
					resultDs = resultDs.map(new MfgCsReportDealUnAmtFunction());				
					// Here cost-center totals group all mapped rows by period, manufacturing org
					// and cost center, since no subtotal rows exist to filter.
					DataSetX costcenterSumDs = resultDs.groupBy(new String[] {FIELD_PERIOD, "manuorg", FIELD_MANUORGNUMBER,"costcenter"} )
							.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("成本中心合计", "MfgCostcenterRptAlgoxService_3", "macc-cad-algox"),99999));
					// The trailing target-expense sort key keeps rows of one cost center and
					// expense order in target-item order.
					resultDs = sumDataSetX(resultDs, costcenterSumDs, periodmerge,new String[] {SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALCSFIELD ,SUMDEALSEQ, SUMDEALEXPORDER,SUMDEALTARGEXPFIELD});
				}

			}

		// Output attached before commit so its id can be read back afterwards.
		DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
		String resultId = resultSet.getId();
		resultDs.output(resultSet);

		try {
			// Same 60-minute commit and unchanged rethrow of both timeout exceptions as the other
			// passes.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			throw e;
		} catch (RunningTimeoutException e) {
			throw e;
		}
		// Returns the committed result read back by output id.
		return session.readDataSet(resultId);
	}

	/**
	 * 计算基本生产性组织数据
	 * 
	 * @param carrymtd    结转已生产成本
	 * @param periodmerge 按期间合计
	 * @param costcentersum 按成本中心合计
	 * @param showbenefcostcenter 展示和成本中心没有关系的费用和分配结果
	 * @param showunbenefcostcenter 制造费用未分完
	 */
	private DataSet dealBasicProdDataSet(DataSet ds, String carrymtd, Boolean periodmerge,
			Boolean costcentersum, Boolean showbenefcostcenter, Boolean showunbenefcostcenter) {

		// The basic-production pass builds its base rows through getBasicGroupDs inside this same
		// session.
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE+"-dealBasicProd");
		
		// Merged bill and detail rows; whether periods are combined depends on periodmerge.
		DataSetX resultDs = getBasicGroupDs(ds, session, periodmerge);
		// Element fields must be present before the cost-center grouping on them.
		resultDs = addSubElementField(resultDs);
		
		// Cost-center-sum mode; the next two branches depend on the beneficiary display flags and
		// run only when costcentersum is false.
		if(costcentersum) {
			// Only collectamt and allocamt survive the grouping; qty and per-item columns are
			// restored as placeholders below.
			resultDs = resultDs.groupBy(new String[] { "org", "account", FIELD_PERIOD, FIELD_PERIODORDER, "manuorg", 
					FIELD_MANUORGNUMBER,"costcenter", "costcenternumber", "costcentername", "element", "elementnumber", "subelement", "subelementnumber" })
				.sum("collectamt").sum("allocamt");
			// Here ordering fields are added before the placeholder columns; both add fields with
			// default values only.
			resultDs = addOrderField(resultDs);
			// Restores expense, target, cost driver and qty columns as 0 or a single space,
			// matching the other cost-center-sum passes.
			resultDs = resultDs.addFields(new Field[] { new Field("expenseitem", DataType.LongType),
					new Field("expenseitemnumber", DataType.StringType),
					new Field("targetexpenseitem", DataType.LongType),
					new Field("targetexpenseitemnumber", DataType.StringType),new Field("costdriver", DataType.LongType),
					new Field("qty", DataType.BigDecimalType) }, new Object[] { 0L, " ", 0L, " ",0L, BigDecimal.ZERO });
			
			// Unallocated amounts are computed on the grouped rows before any totals are built
			// from them.
			resultDs = resultDs.map(new MfgCsReportDealUnAmtFunction());
			
			DataSetX periodSumDs = null;
			DataSetX allSumDs = null;
			if (periodmerge) {
				// No groupBy, so the whole set forms one grand-total group.
				allSumDs = resultDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999,new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALEXPORDER},true));
				resultDs = resultDs.union(allSumDs);
			} else {
				//期间/期间合计/总合计
				periodSumDs = resultDs.groupBy(new String[] { FIELD_PERIOD, "manuorg", FIELD_MANUORGNUMBER })
						.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("期间合计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox"), 999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALEXPORDER},true));
				// The grand total is built from the period totals, one per period and
				// manufacturing org.
				allSumDs = periodSumDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALEXPORDER},true));
				// Detail, period totals and the grand total are combined before the single sort.
				resultDs = resultDs.union(periodSumDs).union(allSumDs);
			}
			// Period, manufacturing org, seq, expense order, then target item fixes the final row
			// order.
			resultDs =	resultDs
					.orderBy(new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD,SUMDEALSEQ,SUMDEALEXPORDER, SUMDEALTARGEXPFIELD });
						
		} else if (showbenefcostcenter && !showunbenefcostcenter) {
			// 按受益成本中心展示分摊明细
			resultDs = addOrderField(resultDs);
			// Chosen only when beneficiaries are shown and unabsorbed display is off; each group
			// is one cost center and expense item per period.
			resultDs = resultDs.groupBy(new String[] { FIELD_PERIOD, "manuorg", FIELD_MANUORGNUMBER, "costcenter",
					"costcenternumber", "expenseitem", "expenseitemnumber" })
					.reduceGroup(new MfgCsReportDealBenefDataFunction());
			// Totals per cost center are taken only from the localized subtotal rows, grouped by
			// periodOrder, manufacturing org number and cost center number.
			DataSetX costcenterSumDs = resultDs.filter(ResManager.loadKDString("expenseitemnumber='小计'", "MfgCostcenterRptAlgoxService_2", "macc-cad-algox")).groupBy(new String[] {FIELD_PERIODORDER,FIELD_MANUORGNUMBER,"costcenternumber"})
					.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("成本中心合计", "MfgCostcenterRptAlgoxService_3", "macc-cad-algox"),99999));
			// Adds period and grand totals according to periodmerge and sorts by cost center
			// before expense order and seq.
			resultDs = sumDataSetX(resultDs, costcenterSumDs, periodmerge,new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALCSFIELD,
					SUMDEALEXPORDER, SUMDEALSEQ });
		} else {
			// Fallback layout for any other flag combination: ordering fields, then the
			// unallocated-amount map.
			resultDs = addOrderField(resultDs);
			resultDs = resultDs.map(new MfgCsReportDealUnAmtFunction());				
			// Cost-center totals are reduced from every mapped row, since this path has no
			// subtotal rows.
			DataSetX costcenterSumDs = resultDs.groupBy(new String[] {FIELD_PERIOD, "manuorg", FIELD_MANUORGNUMBER,"costcenter"} )
					.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("成本中心合计", "MfgCostcenterRptAlgoxService_3", "macc-cad-algox"),99999));
			// seq is placed before expenseitemOrder in this sort.
			resultDs = sumDataSetX(resultDs, costcenterSumDs, periodmerge,new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALCSFIELD,
					SUMDEALSEQ, SUMDEALEXPORDER, SUMDEALTARGEXPFIELD });
		}
		// Output must be registered before commit.
		DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
		String resultId = resultSet.getId();
		resultDs.output(resultSet);
		
		try {
			// Commit waits up to 60 minutes; timeout exceptions are rethrown as they are.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			throw e;
		} catch (RunningTimeoutException e) {
			throw e;
		}
		// Final dataset read back by the id taken before commit.
		return session.readDataSet(resultId);
	}

	/**
	 * 制造费用单据中内部成本中心统计
	 * 
	 * @param ds
	 * @param periodmerge 按期间合计
	 * @param costcentersum 按成本中心合计
	 */
	private DataSet dealCostCenterInnerDataSet(DataSet ds, Boolean periodmerge, Boolean costcentersum) {

		// Separate session for the inner cost-center rows.
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE+"-dealCostcenterInner");
		DataSetX dx = null;
		DataSetX resultDs = null;
			// The input is read once here, since no bill/detail join is needed.
			dx = session.fromInput(new DataSetInput(ds));
			// MfgCsReportUnAbsorbDiffFunction is applied row by row before any grouping, so
			// unabsorbeddiff is summed from the mapped rows.
			resultDs = dx.map(new MfgCsReportUnAbsorbDiffFunction());
			
			// Merged mode adds the period-total label and periodOrder 1 so every row falls into
			// one period.
			if(periodmerge) {
				// Both fields are set to the same constant on every row, which makes period
				// grouping below produce one group per manufacturing org.
				resultDs = resultDs.addFields(new Field[]{new Field(FIELD_PERIOD,DataType.StringType),new Field(FIELD_PERIODORDER, DataType.LongType)}, new Object[]{ResManager.loadKDString("期间合计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox"),1L});
			}
			// Cost-center-sum mode keeps allocstatus in the keys, so rows with different statuses
			// stay apart.
			if (costcentersum) {
				// Sums collectamt, allocamt and unabsorbeddiff per cost center, element,
				// subelement and allocation status.
				resultDs = resultDs.groupBy(new String[] { "org", "account", "baseunit",FIELD_PERIOD,FIELD_PERIODORDER,
						"manuorg", FIELD_MANUORGNUMBER,  "costcenter",  "costcenternumber", "costcentername", "element", "elementnumber", "subelement", "subelementnumber","allocstatus" })
					.sum("collectamt").sum("allocamt").sum("unabsorbeddiff");

				// Ordering fields are needed by the inner function and the final sort.
				resultDs = addOrderField(resultDs);
				// Placeholder expense, target, cost driver and qty columns keep the row shape used
				// by the report functions.
				resultDs = resultDs.addFields(new Field[] { new Field("expenseitem", DataType.LongType),
						new Field("expenseitemnumber", DataType.StringType),
						new Field("targetexpenseitem", DataType.LongType),
						new Field("targetexpenseitemnumber", DataType.StringType),new Field("costdriver", DataType.LongType),
						new Field("qty", DataType.BigDecimalType) }, new Object[] { 0L, " ", 0L, " ",0L, BigDecimal.ZERO });

				// 汇总金额
				resultDs = resultDs
				.groupBy(new String[] { FIELD_PERIOD, "manuorg", FIELD_MANUORGNUMBER,  "costcenter", "costcenternumber","element","subelement","allocstatus" })
				.reduceGroup(new MfgCsReportDealInnerCsDataFunction(true, new String[] { SUMDEALELEMENTFIELD ,SUMDEALSUBELEMENTFIELD,SUMDEALCSFIELD},true));
				
				// Totals are built only from rows whose costcentername is the localized subtotal
				// label.
				DataSetX periodSumDs = null;
				DataSetX allSumDs = null;
				if (periodmerge) {
					// A whole-set reduction gives one grand-total group in merged mode.
					allSumDs = resultDs.filter(ResManager.loadKDString("costcentername='小计'", "MfgCostcenterRptAlgoxService_4", "macc-cad-algox"))
							.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999,new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALELEMENTFIELD ,SUMDEALSUBELEMENTFIELD,SUMDEALCSFIELD},true));
					resultDs = resultDs.union(allSumDs);
				} else {
					//期间/期间合计/总合计
					periodSumDs = resultDs.filter(ResManager.loadKDString("costcentername='小计'", "MfgCostcenterRptAlgoxService_4", "macc-cad-algox"))
							.groupBy(new String[] {  FIELD_PERIODORDER, FIELD_MANUORGNUMBER })
							.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("期间合计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox"), 999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALELEMENTFIELD ,SUMDEALSUBELEMENTFIELD,SUMDEALCSFIELD},true));
					// The grand total is reduced from the period totals grouped by periodOrder and
					// manufacturing org.
					allSumDs = periodSumDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999, new String[] {SUMDEALPERIODFIELD,SUMDEALMFGFIELD,SUMDEALELEMENTFIELD ,SUMDEALSUBELEMENTFIELD,SUMDEALCSFIELD},true));
					// Detail, period and grand-total rows are united before sorting.
					resultDs = resultDs.union(periodSumDs).union(allSumDs);
				}
				// Element and subelement precede cost center in the sort, so rows are arranged by
				// element first.
				resultDs =	resultDs
						.orderBy(new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD,SUMDEALELEMENTFIELD ,SUMDEALSUBELEMENTFIELD,SUMDEALCSFIELD,SUMDEALSEQ});
							
			} else {
				// Detail mode groups without allocstatus, so rows of different statuses share a
				// group.
				resultDs = addOrderField(resultDs);
				// The inner function receives an empty string and true in this path instead of a
				// sort array.
				resultDs = resultDs.groupBy(new String[] { FIELD_PERIOD, "manuorg", FIELD_MANUORGNUMBER,  "costcenter", "costcenternumber","element","subelement"})
					.reduceGroup(new MfgCsReportDealInnerCsDataFunction(true,"",true));
				// Cost-center totals come from rows carrying the subtotal label in
				// expenseitemnumber.
				DataSetX costcenterSumDs = resultDs.filter(ResManager.loadKDString("expenseitemnumber='小计'", "MfgCostcenterRptAlgoxService_2", "macc-cad-algox")).groupBy(new String[] {FIELD_PERIODORDER,FIELD_MANUORGNUMBER,"costcenternumber"})
						.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("成本中心合计", "MfgCostcenterRptAlgoxService_3", "macc-cad-algox"),99999));
				// Passes periodmerge on, so merged mode skips period totals and adds only the
				// grand total.
				resultDs = sumDataSetX(resultDs, costcenterSumDs, periodmerge,new String[]{SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALCSFIELD ,SUMDEALELEMENTFIELD ,SUMDEALSUBELEMENTFIELD, SUMDEALEXPORDER, SUMDEALSEQ});
			}
		// Result output registered ahead of commit.
		DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
		String resultId = resultSet.getId();
		resultDs.output(resultSet);
		try {
			// Same 60-minute commit; both timeouts propagate unchanged.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			throw e;
		} catch (RunningTimeoutException e) {
			throw e;
		}
		// Reads the committed result.
		return session.readDataSet(resultId);

	}
	
	
	/**
	 * Main pipeline: rows with billtype A, B or C go through the bill/detail merge, and billtype D
	 * rows go through the unabsorbed-difference map.
	 */
	private DataSet dealAllSourceDataSet(DataSet dataSet, Boolean showBenefCostCenter, Boolean costCenterSum, String appNum, Boolean isMergeBill, boolean planData) {

		// Single session shared by billCollectAmtMerge and the steps below.
		JobSession session = AlgoX.createSession(ALGOX_KEY_PRE + "-dealAllSourceDataSet");

		// Rows whose billtype is none of A, B, C or D, including null, pass neither filter and are
		// left out of the report.
		DataSet noCostCenterDs = dataSet.filter("billtype = 'A' or billtype = 'B' or billtype = 'C'");
		DataSet costCenterDs = dataSet.filter("billtype = 'D'");

		// Bill and detail merge keeps periods separate and carries id, billtype, allocstatus and
		// element fields.
		DataSetX basicProdDx = billCollectAmtMerge(noCostCenterDs, session);
		// Billtype D rows are read as they are and mapped before they join the others.
		DataSetX costCenterDx = session.fromInput(new DataSetInput(costCenterDs)).map(new MfgCsReportUnAbsorbDiffFunction());
		DataSetX resultDs = null;

		// costCenterSum reports per cost center and element; otherwise both sources are reduced
		// separately and then combined.
		if (costCenterSum) {
			// union needs matching columns, so the D rows are projected onto the merged side's
			// field list before stacking.
			resultDs = basicProdDx.union(costCenterDx.select(basicProdDx.getRowMeta().getFieldNames()));
			// billtype and allocstatus are grouping keys, so the two sources and different
			// statuses remain separate rows.
			resultDs = resultDs
					.groupBy(new String[] { "org", "account", "baseunit", "billtype", FIELD_PERIOD, FIELD_PERIODORDER, "manuorg", FIELD_MANUORGNUMBER,
							"costcenter", "costcenternumber", "costcentername", "element", "elementnumber", "subelement", "subelementnumber","allocstatus" })
					.sum("collectamt").sum("allocamt").sum("unabsorbeddiff");

			// Ordering fields come first; addExpField then restores the expense columns the
			// grouping dropped.
			resultDs = addOrderField(resultDs);
			resultDs = addExpField(resultDs);

			// Groups per period, billtype, cost center, element, subelement and status for the
			// inner cost-center function.
			resultDs = resultDs.groupBy(new String[] { FIELD_PERIOD, "manuorg", "billtype", FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "element", "subelement","allocstatus" })
					.reduceGroup(new MfgCsReportDealInnerCsDataFunction(true, new String[] { SUMDEALELEMENTFIELD ,SUMDEALSUBELEMENTFIELD,SUMDEALCSFIELD},true));
			DataSetX periodSumDs = null;
			DataSetX allSumDs = null;
			// Period totals are reduced from the rows whose costcentername is the localized
			// subtotal label, per periodOrder and manufacturing org.
			periodSumDs = resultDs.filter(ResManager.loadKDString("costcentername='小计'", "MfgCostcenterRptAlgoxService_4", "macc-cad-algox")).groupBy(new String[] {FIELD_PERIODORDER, FIELD_MANUORGNUMBER})
					.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("期间合计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox"), 999999, new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALELEMENTFIELD, SUMDEALSUBELEMENTFIELD, SUMDEALCSFIELD}, true));
			// One whole-set reduction of the period totals produces the grand total.
			allSumDs = periodSumDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999,
					new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALELEMENTFIELD, SUMDEALSUBELEMENTFIELD,	SUMDEALCSFIELD}, true));
			// All levels are stacked, then sorted by period, manufacturing org, element,
			// subelement, cost center and seq.
			resultDs = resultDs.union(periodSumDs).union(allSumDs);

			resultDs = resultDs.orderBy(new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALELEMENTFIELD, SUMDEALSUBELEMENTFIELD,SUMDEALCSFIELD, SUMDEALSEQ});

		} else {

			// Both sides get the ordering fields separately, so the later projection finds the
			// same columns on each.
			basicProdDx = addOrderField(basicProdDx);
			costCenterDx = addOrderField(costCenterDx);
			// D rows are grouped including cost driver; appNum and isMergeBill are passed through
			// to the inner function.
			costCenterDx = costCenterDx.groupBy(new String[] { FIELD_PERIOD, "manuorg", "billtype", FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "costdriver","element", "subelement"})
					.reduceGroup(new MfgCsReportDealInnerCsDataFunction(true, appNum, isMergeBill));
			// Merged bill rows are grouped per cost center and expense item and expanded by the
			// beneficiary function.
			basicProdDx = basicProdDx.groupBy(new String[] { FIELD_PERIOD, "manuorg", "billtype", FIELD_MANUORGNUMBER, "costcenter", "costcenternumber","costdriver",  "expenseitem", "expenseitemnumber"})
					.reduceGroup(new MfgCsReportDealBenefDataFunction());

			// The D side is projected onto the bill side's columns before the union.
			resultDs = basicProdDx.union(costCenterDx.select(basicProdDx.getRowMeta().getFieldNames()));

			// Cost-center totals come only from rows whose expenseitemnumber equals the localized
			// subtotal label.
			DataSetX costCenterSumDs = resultDs.filter(ResManager.loadKDString("expenseitemnumber='小计'", "MfgCostcenterRptAlgoxService_2", "macc-cad-algox"))
					.groupBy(new String[] { FIELD_PERIODORDER, FIELD_MANUORGNUMBER, "costcenternumber" }).reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("成本中心合计", "MfgCostcenterRptAlgoxService_3", "macc-cad-algox"), 99999));
			// Always passes false, so period totals are built even though the two sources were
			// merged.
			resultDs = sumDataSetX(resultDs, costCenterSumDs, false, new String[] { SUMDEALPERIODFIELD, SUMDEALMFGFIELD, SUMDEALCSFIELD, SUMDEALELEMENTFIELD, SUMDEALSUBELEMENTFIELD, SUMDEALEXPORDER, SUMDEALSEQ });
		}

		// Output registered before commit, as in every pass.
		DataSetOutput resultSet = new DataSetOutput(resultDs.getRowMeta());
		String resultId = resultSet.getId();
		resultDs.output(resultSet);
		try {
			// Commit runs the whole graph, including billCollectAmtMerge, with a 60-minute limit.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException e) {
			throw e;
		} catch (RunningTimeoutException e) {
			throw e;
		}
		// Returns the sorted, combined report rows.
		return session.readDataSet(resultId);
	}
	

	/**
	 * Combines cost-center totals with period and grand totals built from them, then sorts by the
	 * caller's keys.
	 */
	private DataSetX sumDataSetX(DataSetX resultDs, DataSetX costcenterSumDs, boolean periodmerge,String[] orderbys) {
		DataSetX periodSumDs = null;
		DataSetX allSumDs = null;
		// The cost-center totals themselves become report rows, and they also feed the
		// higher-level totals below.
		resultDs = resultDs.union(costcenterSumDs);
		if (periodmerge) {
			// Merged mode needs no period level; one whole-set reduction of the cost-center totals
			// gives the grand total.
			allSumDs = costcenterSumDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999));
			resultDs = resultDs.union(allSumDs);
		} else {
			//期间/期间合计/总合计
			periodSumDs = costcenterSumDs.groupBy(new String[] {FIELD_PERIODORDER,FIELD_MANUORGNUMBER} )
					.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("期间合计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox"), 999999));
			// For example, four cost-center total rows across two periods of one manufacturing org
			// form two period groups, and those feed one grand-total group.
			allSumDs = periodSumDs.reduceGroup(new MfgCsReportDealPeriodSumFunction(ResManager.loadKDString("总合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox"), 9999999));
			resultDs = resultDs.union(periodSumDs).union(allSumDs);
		}
		// orderbys must name fields present on every stacked row, such as seq and expenseitemOrder
		// from addOrderField.
		resultDs =	resultDs
				.orderBy(orderbys);
		return resultDs;
	}

	/**
	 * 汇总处理时，需要增加的字段
	 * @param dsx
	 * @return
	 */
	private DataSetX addOrderField(DataSetX dsx) {
		// Adds unallocamt 0, expenseitemOrder a single space and seq 0; call it only once per
		// dataset, before any sort or reduction that uses these columns.
		return dsx.addFields(new Field[] { new Field("unallocamt", DataType.BigDecimalType), new Field("expenseitemOrder", DataType.StringType), new Field("seq", DataType.IntegerType) },
				new Object[] { BigDecimal.ZERO, " ", 0 });
	}
	
	/**
	 * 多分摊单据分录没有新增element、subelement、element number、subelement number字段，补充新增之后赋值默认值
	 * @param dsx
	 * @return
	 */
	private DataSetX addSubElementField(DataSetX dsx) {
		// Adds only the element columns that are missing; ids default to 0 and numbers to a single
		// space.
		Field element = new Field("element", DataType.LongType);
		Field subelement = new Field("subelement", DataType.LongType);
		Field elementnumber = new Field("elementnumber", DataType.StringType);
		Field subelementnumber = new Field("subelementnumber", DataType.StringType);
		
		List<Field> fields = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		
		// A negative index means the field is absent; for example, input with element and
		// elementnumber but no subelement gets subelement 0 and subelementnumber " ".
		if(dsx.getRowMeta().getFieldIndex("element",false) < 0) {
			fields.add(element);
			vals.add(0L);
		}
		
		if(dsx.getRowMeta().getFieldIndex("subelement",false) < 0) {
			fields.add(subelement);
			vals.add(0L);
		}
		
		if(dsx.getRowMeta().getFieldIndex("elementnumber",false) < 0) {
			fields.add(elementnumber);
			vals.add(" ");
		}
		
		if(dsx.getRowMeta().getFieldIndex("subelementnumber",false) < 0) {
			fields.add(subelementnumber);
			vals.add(" ");
		}
		
		// When nothing is missing the input dataset is returned unchanged.
		if(fields.size() > 0)
			return dsx.addFields(fields.toArray(new Field[fields.size()]), vals.toArray());
		else
			return dsx;
	}

	/**
	 * 基本生产性组织分组汇总（过渡函数）
	 * @param ds
	 * @param session
	 * @param periodmerge
	 * @return
	 */
	private DataSetX getBasicGroupDs(DataSet ds, JobSession session, boolean periodmerge) {		
		// Builds the base-production rows in the caller's session; nothing is committed here.
		DataSetX resultDs = null;
		if (periodmerge) {
				// The input is consumed twice, so the bill side reads a copy.
				DataSetX billInputDs = session.fromInput(new DataSetInput(ds.copy()));
				DataSetX detailInputDs = session.fromInput(new DataSetInput(ds));			
				// Merged bill side with no period keys: one row per org, account, cost driver,
				// manufacturing org, cost center and expense item.
				DataSetX billDs = billInputDs
						.groupBy(new String[] { "org", "account", "costdriver", "manuorg", FIELD_MANUORGNUMBER,
								"costcenter", "costcenternumber", "costcentername", "expenseitem", "expenseitemnumber"})
						.reduceGroup(new MfgCsReportDealPeriodBillMergeFunction(dataRowMeta, "collectamt"));
			
				// Detail side sums allocamt and qty per beneficiary and target expense item across
				// all periods.
				DataSetX detailDs = detailInputDs
						.groupBy(new String[] {"org", "account", "costdriver", "manuorg", FIELD_MANUORGNUMBER,
								"costcenter", "costcenternumber", "costcentername", "expenseitem", "expenseitemnumber", "benefcostcenter",
								"benefcostcenternumber", "targetexpenseitem", "targetexpenseitemnumber" })
						.sum("allocamt").sum("qty");
						// Left join keeps bill rows without allocations; costdriver and qty are
						// taken from the detail side.
						resultDs = billDs
						.leftJoin(detailDs)
						.on("org", "org")
						.on("account", "account")
						.on("costdriver","costdriver")
						.on("manuorg", "manuorg")					
						.on("costcenter", "costcenter")
						.on("expenseitem", "expenseitem")
					.select(new String[] { "org", "account",FIELD_PERIOD, "periodOrder", "manuorg",
							FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "costcentername", "expenseitem", "expenseitemnumber",
							"collectamt","baseunit"}, 
							new String[] { "benefcostcenter", "benefcostcenternumber", "targetexpenseitem",
							"targetexpenseitemnumber", "allocamt", "costdriver", "qty" });
			 // Returns without a sort; the caller adds element and ordering fields.
			 return resultDs;
		} else {
			 // Non-merged mode; the bill side again reads a copy of the input.
			 DataSetX billInputDs = session.fromInput(new DataSetInput(ds.copy()));
			 DataSetX detailInputDs = session.fromInput(new DataSetInput(ds));
			 // period is a key, so each period merges separately.
			 DataSetX billDs = billInputDs
					.groupBy(new String[]{"org","account",FIELD_PERIOD,
							"manuorg",FIELD_MANUORGNUMBER,"costcenter",
							"costcenternumber","costcentername",
							"costdriver", "expenseitem","expenseitemnumber" })
					.reduceGroup(new MfgCsReportDealPeriodBillMergeFunction(dataRowMeta, "collectamt",false));
					 
			// Detail sums keep period in the keys as well.
			detailInputDs = detailInputDs.groupBy(new String[]{"org", "account",FIELD_PERIOD,
					"manuorg", FIELD_MANUORGNUMBER,"costcenter", "costcenternumber","costcentername",
					"costdriver","expenseitem", "expenseitemnumber",
					"benefcostcenter", "benefcostcenternumber", 
					"targetexpenseitem", "targetexpenseitemnumber"})
					.sum("allocamt").sum("qty");
					
			// Joining on period keeps allocations in the period of their bill row.
			resultDs = billDs
					.leftJoin(detailInputDs)
					.on("org", "org")
					.on("account", "account")
					.on("costdriver", "costdriver")
					.on(FIELD_PERIOD, FIELD_PERIOD)
					.on("manuorg", "manuorg")					
					.on("costcenter", "costcenter")
					.on("expenseitem", "expenseitem")
				.select(new String[] { "org", "account", FIELD_PERIOD, FIELD_PERIODORDER, "manuorg",
						FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "costcentername", "expenseitem", "expenseitemnumber",
						"collectamt","baseunit" }, 
						new String[] { "benefcostcenter", "benefcostcenternumber", "targetexpenseitem",
						"targetexpenseitemnumber", "allocamt","costdriver", "qty"   });
			return resultDs;
		}
	}

	/**
	 * Same bill/detail merge as the non-merged getBasicGroupDs path, with unabsorbeddiff also
	 * summed on the detail side.
	 */
	private DataSetX billCollectAmtMerge(DataSet ds, JobSession session) {
		// Two readers over one input, so one side reads a copy.
		DataSetX billInputDs = session.fromInput(new DataSetInput(ds.copy()));
		DataSetX detailInputDs = session.fromInput(new DataSetInput(ds));
		// Merged bill rows carry id, allocstatus, billtype and element fields through dataRowMeta,
		// and the select below reads them.
		DataSetX billDs = billInputDs
				.groupBy(new String[] { "org", "account", FIELD_PERIOD,
						"manuorg", FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "costcentername",
						"costdriver", "expenseitem", "expenseitemnumber" })
				.reduceGroup(new MfgCsReportDealPeriodBillMergeFunction(dataRowMeta, "collectamt", false));

		// Sums allocamt, qty and unabsorbeddiff per beneficiary and target item within each
		// period.
		DataSetX detailDs = detailInputDs.groupBy(new String[] { "org", "account", FIELD_PERIOD, "manuorg",
				FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "costcentername", "costdriver",
				"expenseitem", "expenseitemnumber", "benefcostcenter", "benefcostcenternumber", "targetexpenseitem",
				"targetexpenseitemnumber" }).sum("allocamt").sum("qty").sum("unabsorbeddiff");

		// Joins on period and the expense-line keys; bill rows with no matching detail remain in
		// the result.
		return billDs
				.leftJoin(detailDs)
				.on("org", "org")
				.on("account", "account")
				.on("costdriver", "costdriver")
				.on(FIELD_PERIOD, FIELD_PERIOD)
				.on("manuorg", "manuorg")
				.on("costcenter", "costcenter")
				.on("expenseitem", "expenseitem")
				.select(new String[] { "id", "allocstatus", "billtype", "org", "account", FIELD_PERIOD, FIELD_PERIODORDER, "manuorg",
						FIELD_MANUORGNUMBER, "costcenter", "costcenternumber", "costcentername", "expenseitem", "expenseitemnumber","element","elementnumber","subelement","subelementnumber",
						"collectamt", "baseunit" },
						new String[] { "benefcostcenter", "benefcostcenternumber", "targetexpenseitem","targetexpenseitemnumber", "allocamt", "costdriver", "qty" ,"unabsorbeddiff"});

	}
	/**
	 * Adds expense item, target item and cost driver as 0, their numbers as a single space, and
	 * qty as zero after grouping has dropped them.
	 */
	private DataSetX addExpField(DataSetX costCenterDx) {
		return costCenterDx.addFields(new Field[] { new Field("expenseitem", DataType.LongType),
				new Field("expenseitemnumber", DataType.StringType), new Field("targetexpenseitem", DataType.LongType),
				new Field("targetexpenseitemnumber", DataType.StringType), new Field("costdriver", DataType.LongType),
				new Field("qty", DataType.BigDecimalType) }, new Object[] { 0L, " ", 0L, " ", 0L, BigDecimal.ZERO });
	}
}
