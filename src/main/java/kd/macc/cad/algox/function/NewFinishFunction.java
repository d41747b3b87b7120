/*
 * Finishes a standard cost roll-up after the BOM-tree calculation. reduce counts the incoming rows
 * and, for non-track calculation, merges duplicate simulation results and applies co-product and
 * by-product costs. It then checks the validity results and writes either an error or a finish
 * entry to the business logger. dealFinalResult is a separate entry point: unless a failed check
 * item exists, it post-processes track-calc results and, in a new transaction, merges duplicates
 * again, trims calc records, writes calculated price lists and updates material cost info. Every
 * step reads the shared standCostCalcParam, and database work mixes ORM service helpers with raw
 * SQL on the "cal" route under cost-type sharding hints.
 */
package kd.macc.cad.algox.function;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.algox.Data.CalculationNode;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.NewStdCalculateHelper;
import kd.macc.cad.algox.calc.helper.StdCalcEliminateVirtualMatHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.CalcStandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.EntityUtil;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadUtils;

/**
 * Used as a reduce step whose declared output rows come from CalculationNode.getRowMeta; reduce
 * itself never calls collector, so its work is all side effects on the database and the business
 * logger.
 */
public class NewFinishFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(NewFinishFunction.class);

	/**
	 * Run parameters shared by every method; copyCalcResultForTrackNumSingle also adds keycols to
	 * its keycol collection. reduce and dealFinalResult dereference it without a null check, so
	 * the setter must be called before either runs.
	 */
	private CalcStandCostCalcParam standCostCalcParam = null;

	public CalcStandCostCalcParam getStandCostCalcParam() {
		return this.standCostCalcParam;
	}

	public void setStandCostCalcParam(CalcStandCostCalcParam standCostCalcParam) {
		this.standCostCalcParam = standCostCalcParam;
	}

	@Override
	public void reduce(Iterable<RowX> inputs, Collector collector) {
		try {
			// Counts the input rows only to report them in the finish message; each row is one BOM
			// tree, so 3 rows log "BOM树3个".
			int cout = 0;
			for (RowX row : inputs) {
				cout++;
			}
			// Passed first to deductCoByProductCost and then to dealCheckResultForAfterCalc, so
			// whatever the deduction records reaches the check step.
			Set<String> calMatWithCopProByLessZero = new HashSet<>(10);
			// 非追踪核算：处理重复卷算数据及联副产品成本
			if (!this.standCostCalcParam.isTrackCalc()) {
				// Runs before the co-product and by-product steps, so they work on results already
				// merged to one main row per keycol.
				dealCalcSimulaResult(this.standCostCalcParam.getCostTypeId(), this.standCostCalcParam.getTaskId(),
						this.standCostCalcParam.isSaveRecord(), this.standCostCalcParam.getRecordName());
				NewStdCalculateHelper.deductCoByProductCost(this.standCostCalcParam, calMatWithCopProByLessZero);
				NewStdCalculateHelper.dealByProductCost(this.standCostCalcParam);
			}
			// An empty result means every check item passed; otherwise it holds the failed item
			// names used in the error text.
			String noPassCheckItems = NewStdCalculateHelper.dealCheckResultForAfterCalc(this.standCostCalcParam,
					calMatWithCopProByLessZero);
			// 处理有部分分支校验失败的问题
			if (this.standCostCalcParam.isCalcCurLevel()) {
				// When only the current level is calculated, failing items abort the run only if
				// no product passed its check; a partial success goes on to the finish log.
				if (!CadEmptyUtils.isEmpty(noPassCheckItems) && CadEmptyUtils.isEmpty(this.standCostCalcParam.getCheckSuccessProducts()))  {
					standCostCalcParam.getBizLogger().writeError(
		   					 ResManager.loadKDString("卷算失败", "NewFinishFunction_0", "macc-cad-algox", new Object[0]),
		   					 new KDBizException(String.format(ResManager.loadKDString("合法性检查错误，检查项：%s。", "NewFinishFunction_1", "macc-cad-algox", new Object[0]),
		   							 noPassCheckItems)
		   					    )
		   				 );
					return;
				}
			} else if (!CadEmptyUtils.isEmpty(noPassCheckItems)) {
				standCostCalcParam.getBizLogger().writeError(
	   					 ResManager.loadKDString("卷算失败", "NewFinishFunction_0", "macc-cad-algox", new Object[0]),
	   					 new KDBizException(String.format(ResManager.loadKDString("合法性检查错误，检查项：%s。", "NewFinishFunction_1", "macc-cad-algox", new Object[0]),
	   							 noPassCheckItems)
	   					    )
	   					);
				return;
			}
			// Reached only when the checks allow it; the total time comes from the business logger
			// rather than being measured here.
			write2Log(String.format(
					ResManager.loadKDString("卷算结束，BOM树%1$s个总耗时%2$s(ms)。", "NewFinishFunction_2", "macc-cad-algox", new Object[0]),
					cout, standCostCalcParam.getBizLogger().getTotalTime()));

		} catch (Exception e) {
			// Exceptions are logged locally and written to the business logger instead of being
			// rethrown.
			logger.error("执行卷算后续更新操作失败。", e);
			standCostCalcParam.getBizLogger()
					.writeError(ResManager.loadKDString("执行卷算后续更新", "NewFinishFunction_3", "macc-cad-algox", new Object[0]), e);
		}
	}

    /**
     * Post-processing entry point. Track calculation first runs its own steps outside any
     * transaction here; the non-track merge, record cleanup, price list writing and material cost
     * update then share one new transaction.
     */
    public void dealFinalResult() {

		// Writes nothing at all when any check item for this cost type and check task failed.
		if (CalcCheckerHelper.isExistNoPassCheckItem(this.standCostCalcParam.getCostTypeId(), this.standCostCalcParam.getCheckTaskId())) {
			return;
		}
    	
		if (this.standCostCalcParam.isTrackCalc()) {
			long startTime = TimeServiceHelper.now().getTime();
			StdCalcEliminateVirtualMatHelper.dealElimiVirtualMatResultForTrackCalc(
					this.standCostCalcParam.getCostTypeId(), this.standCostCalcParam.getTaskId(),
					this.standCostCalcParam.getPriceprecision(), this.standCostCalcParam.getCalcDate());
			write2LogNew(ResManager.loadKDString("处理虚拟件结果信息", "NewFinishFunction_5", "macc-cad-algox", new Object[0]), startTime,
					TimeServiceHelper.now().getTime(), true);
			// 判断是否删除下级成本明细
			int deleteTrackCalcSubItemResult = CadBgParamUtils.getCadParamForInt("deleteTrackCalcSubItemResult", 0);
			if (deleteTrackCalcSubItemResult == 1) {
				// The sharding hint on cost type and calc date routes both the query and the
				// delete to the matching shard.
				try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cad_trackcalcresut",
						new HintCondition("fcosttypeid", "=", standCostCalcParam.getCostTypeId()),
						new HintCondition("fcalcdate", "=", standCostCalcParam.getCalcDate()))) {
					QFilter filter = new QFilter("costtype", "=", this.standCostCalcParam.getCostTypeId());
					filter.and(new QFilter("calcdate", "=", this.standCostCalcParam.getCalcDate()));
					filter.and(new QFilter("task", "=", this.standCostCalcParam.getTaskId()));
					// Level 0 original entries are totals and higher levels are per-track-number
					// entries, so only sub-entry detail rows are selected for deletion.
					filter.and(new QFilter("origentryentity.origentrylevel", ">", 0));
					DynamicObjectCollection results = QueryServiceHelper.query("cad_trackstdcalcresult",
							"origentryentity.id origentryid", new QFilter[] { filter });
					Set<Long> origEntryIds = DynamicObjectHelper.getIdSet(results, "origentryid");
					DBRoute dbRoute = new DBRoute("cal");
					String deleteSubSql = "delete from t_cad_trackcalcsubentryal where fentryid in "
							+ CadUtils.setToSql(origEntryIds) + " and forigdatatype='3'";
					DB.execute(dbRoute, deleteSubSql);
				} catch (Throwable e) {
					throw e;
				}
			}

			// 处理采用了跟踪号而且产生多笔数据的情况，需要多次复制
			startTime = TimeServiceHelper.now().getTime();
			// Runs after virtual material elimination so the copies made per track number carry
			// the already-processed results.
			this.copyCalcResultForTrackNum(this.standCostCalcParam.getCostTypeId(), this.standCostCalcParam.getTaskId(),
					this.standCostCalcParam.getMatConfigCodeTrackNumMap());
			write2LogNew(ResManager.loadKDString("跟踪号卷算结果后处理", "NewFinishFunction_6", "macc-cad-algox", new Object[0]), startTime,
					TimeServiceHelper.now().getTime(), true);
		}

    	
    	// Any exception marks the new transaction for rollback and is rethrown; the outer catch
    	// logs it and rethrows again, so callers see the failure.
    	try (TXHandle tx = TX.requiresNew()) {
    		try {
    		// 非追踪核算的处理
    		if (!this.standCostCalcParam.isTrackCalc()) {
        		dealCalcSimulaResult(this.standCostCalcParam.getCostTypeId(), this.standCostCalcParam.getTaskId(), 
        				this.standCostCalcParam.isSaveRecord(), this.standCostCalcParam.getRecordName());
        		
        		// 删除不需要的卷算日志
        		dealCalcRecordResult(this.standCostCalcParam.getCostTypeId(), this.standCostCalcParam.isSaveRecord(), this.standCostCalcParam.getRecordName());

        		// Calculating only the current level leaves the calculated price lists untouched.
        		if (!this.standCostCalcParam.isCalcCurLevel()) { // 仅卷算当前层的时候，不需要修改物料标准成本价
        		    // Scope type 1 derives the price ids from simulation results; every other
        		    // scope uses the explicit id list carried in the parameters.
        		    if (this.standCostCalcParam.getScopetype() == 1) {
        		        this.writeToCalcPurPrices(this.standCostCalcParam.getCostTypeId(),
                                this.standCostCalcParam.getTaskId(),
                                this.standCostCalcParam.getCalcDate());
        		    } else {
        		        //按照其他范围类型，可能存在原子操作中断了，未进行全部更新的风险
        		        this.writeToCalcPurPrices(this.standCostCalcParam.getCostTypeId(),
                                this.standCostCalcParam.getTaskId(),
                                this.standCostCalcParam.getCalcDate(),
                                this.standCostCalcParam.getPruPriceObjIds());
        		    }
        		}
    		}
    		// 更新到物料成本信息
    		if (!this.standCostCalcParam.isSaveRecord()) {
        		long startTime = TimeServiceHelper.now().getTime();
        		NewStdCalculateHelper.afterCalc(this.standCostCalcParam);
        		write2LogNew(ResManager.loadKDString("更新到物料成本信息", "NewFinishFunction_7", "macc-cad-algox", new Object[0]), startTime,
        				TimeServiceHelper.now().getTime(), true);

    		}
    		} catch (Exception ex) {
    			tx.markRollback();
    			throw ex;
    		}
		} catch (Exception e) {
			logger.error("卷算执行后处理失败", e);
			throw e;
		}
    }


    /**
     * Processes price ids in batches sized by the writeToCalcPurPricesBatch parameter (default
     * 200000). For each batch it clears calculated prices with the same keycols and then writes
     * the freshly loaded price lists; an empty id list writes nothing.
     */
    private void writeToCalcPurPrices(Long costTypeId, Long taskId, Date calcDate, List<Long> purPriceObjIds) {
        if (CadEmptyUtils.isEmpty(purPriceObjIds)) {
            return;
        }
        try {

			int count = 1;
			int writeToCalcPurPricesBatch = CadBgParamUtils.getCadParamForInt("writeToCalcPurPricesBatch", 200000);
			for (List<Long> purPriceObjIdList : Lists.partition(purPriceObjIds, writeToCalcPurPricesBatch)) {
				// count only numbers the batches for this log line.
				logger.info("第{}批，写卷算结果物料标准价目表。", count);
	            String selectPurFields = "id,costtype,billno,datasrc,currency,material,auxpty,lot,configuredcode,tracknumber,project,pricerule,amount,keycol,keycolid" +
	            ",entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";
	            DynamicObject[] purPrices = BusinessDataServiceHelper.load("cad_purprices", selectPurFields, new QFilter[] {
	                    new QFilter("id", "in", purPriceObjIdList)
	            });
	            // A batch whose ids no longer load is skipped without clearing anything.
	            if (CadEmptyUtils.isEmpty(purPrices)) {
	                continue;
	            }
	            List<String> purPricesMatKc = new ArrayList<>(10);
	            for (DynamicObject purPrice : purPrices) {
	                purPricesMatKc.add(purPrice.getString("keycol"));
	            }
	            // 清除卷算物料标准价目表
	            StdCalculateHelper.clearCalcPurPricesResult(costTypeId, purPricesMatKc);
	            // 写卷算物料标准价目表
	            StdCalculateHelper.writeToCalcPurPrices(calcDate, taskId, purPrices);
	            
	            count++;
			}
			
        } catch (Exception exp) {
            logger.error("写卷算结果物料标准价目表出错:", exp);
            throw exp;
        }
    }
	
	/**
	 * 写卷算结果物料标准价目表
	 * @param taskId 
	 * @param costTypeId 
	 * @param calcDate
	 */
	private void writeToCalcPurPrices(Long costTypeId, Long taskId, Date calcDate) {

		QFilter filter = new QFilter("costtype", "=", costTypeId);
		filter.and(new QFilter("task", "=", taskId));

		DynamicObjectCollection results = QueryServiceHelper.query("cad_calcsimulationresult",
				"entryentity.subkeycol subkeycol,entryentity.pricerule pricerule,entryentity.priceid priceid",
				new QFilter[] { filter });
		if (CadEmptyUtils.isEmpty(results)) {
			return;
		}
		Set<Long> priceIds = new HashSet<>(200);
		Set<String> purMatKeycols = new HashSet<>(200);
		for (DynamicObject result : results) {
			long priceid = result.getLong("priceid");
			long pricerule = result.getLong("pricerule");
			// Rows without a price id contribute neither a price id nor a keycol.
			if (CadEmptyUtils.isEmpty(priceid)) {
				continue;
			}
			// 企业标准成本单，本身就是卷算保存后自动创建的，而且相关的价目表也只是建标准数据，这里需要剔除，不需要重复生成。
			if (PriceRuleConstants.PUR_STDCOST_ID.equals(pricerule)) {

			} else {
				priceIds.add(priceid);
			}
			purMatKeycols.add(result.getString("subkeycol"));
		}

		// 覆盖方式写单据信息，避免重复、多余
		filter = new QFilter("costtype", "=", costTypeId);
		filter.and(new QFilter("keycol", "in", purMatKeycols));
		// Limits the delete to rows not tied to a calc record, leaving rows saved under a record
		// name in place.
		filter.and(new QFilter("calcrecord", "=", 0L)); // 涉及到一种模式，不持久化的方式，调用专门标准卷算接口的时候，就不会持久化
		DeleteServiceHelper.delete("cad_calcpurprices", new QFilter[] { filter });

		// 获取价目表价目，保存到卷算价目表中
		String selectPurFields = "id,costtype,billno,currency,datasrc,material,matversion,auxpty,lot,configuredcode,tracknumber,project,pricerule,amount,keycol,keycolid"
				+ ",entryentity.element,entryentity.subelement,entryentity.price,entryentity.rate";
		String selectMatCostInfoFields = "id,costtype,currency,material,matversion,auxpty,lot,configuredcode,tracknumber,project,stdprice,keycol,keycolid"
				+ ",entryentity.element,entryentity.subelement,entryentity.standardcost";

		List<DynamicObject> purPricesList = new ArrayList<>(10);
		// Loads in chunks of 10000 ids to keep each IN filter bounded.
		Lists.partition(new ArrayList<>(priceIds), 10000).forEach(list -> {
			DynamicObject[] purPrices = BusinessDataServiceHelper.load("cad_purprices", selectPurFields,
					new QFilter[] { new QFilter("id", "in", list) });
			for (DynamicObject purPrice : purPrices) {
				DynamicObject calcPurPrices = BusinessDataServiceHelper.newDynamicObject("cad_calcpurprices");

				// 复制单据信息
				EntityUtil.copyPropertiesWithOutId(calcPurPrices, purPrice);

				// 填充字段信息
				calcPurPrices.set("calcdate", calcDate);
				calcPurPrices.set("task", taskId);
				calcPurPrices.set("billstatus", "C");
				calcPurPrices.set("priceid", purPrice.getLong("id")); // 价目表ID
				calcPurPrices.set("creator", RequestContext.get().getCurrUserId());
				calcPurPrices.set("createtime", TimeServiceHelper.now());
				calcPurPrices.set("modifier", RequestContext.get().getCurrUserId());
				calcPurPrices.set("modifytime", TimeServiceHelper.now());
				calcPurPrices.set("auditor", RequestContext.get().getCurrUserId());
				calcPurPrices.set("auditdate", TimeServiceHelper.now());

				// 生成keycol
				Keycol calcKey = CalcKeyHelper.getCalcKey(calcPurPrices, true);
				calcPurPrices.set("keycol", calcKey.getKeycol());
				calcPurPrices.set("keycolid", calcKey.getId());
				calcPurPrices.set("keycolid_id", calcKey.getId());

				purPricesList.add(calcPurPrices);
			}
		});

		if (!CadEmptyUtils.isEmpty(purPricesList)) {
			// All copies across every chunk are saved in one call after loading finishes.
			SaveServiceHelper.save(purPricesList.toArray(new DynamicObject[0]));
		}

	}
	
	/**
	 * 处理重复卷算的数据，得到卷算表的精简数据
	 * @param costType
	 * @param taskId
	 * @param isSaveRecord
	 * @param recordName
	 */
	private void dealCalcSimulaResult(Long costType, Long taskId, Boolean isSaveRecord, String recordName) {
		// 获取是否存在重复卷算数据
		QFilter filter = new QFilter("costtype", "=", costType);
		filter.and(new QFilter("task", "=", taskId));
		filter.and(new QFilter("ismaindata", "=", 1)); // 主数据

		DataSet dataSet = QueryServiceHelper.queryDataSet("dealCalcSimulaResult", "cad_calcsimulationresult",
				"id,keycol", filter.toArray(), null);
		// After grouping, the column "id" holds the row count per keycol, so the filter keeps only
		// duplicates: keycol A with 3 rows stays, keycol B with 1 row is dropped.
		dataSet = dataSet.groupBy(new String[] { "keycol" }).count("id").finish();
		dataSet = dataSet.filter("id>1");
		Set<String> keyCols = new HashSet<>(200);
		// The data set is closed in finally even if reading a row fails.
		try {
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			if (CadEmptyUtils.isEmpty(row.getString("keycol"))) {
				continue;
			}
			keyCols.add(row.getString("keycol"));
		}
		} finally {
			dataSet.close();
		}
		if (CadEmptyUtils.isEmpty(keyCols)) {
			return;
		}
		// 单据上的成本计算树分录上追加下级成本对象编码、下级成本对象名称、下级卷算日期字段，在insertCalcSimTreeEntry方法里面写库

		// 分批处理
		int dealCalcSimulaResultBatch = CadBgParamUtils.getCadParamForInt("dealCalcSimulaResultBatch", 1000);
		// Batch size comes from the dealCalcSimulaResultBatch parameter (default 1000); each batch
		// reuses the cost type, task and main-data filter plus the keycol list.
		for (List<String> keyColList : Lists.partition(new ArrayList<>(keyCols), dealCalcSimulaResultBatch)) {
			// 存在一个单据编号，在单据里面重复，主数据、从数据，可能存在重复、没有重复的情况
			QFilter kcFilter = new QFilter("keycol", "in", keyColList);
			DynamicObject[] dyos = BusinessDataServiceHelper.load("cad_calcsimulationresult",
					"id,keycol,calcrecord,treeentry.subcosttype,treeentry.subroot,treeentry.subtreepath,treeentry.subcalcdate",
					new QFilter[] { filter, kcFilter });
			Map<String, List<DynamicObject>> resMap = new HashMap<>(16);
			for (DynamicObject dyo : dyos) {
				resMap.computeIfAbsent(dyo.getString("keycol"), (p -> {
					return new ArrayList<DynamicObject>();
				})).add(dyo);
			}

			Set<Long> needDeleteIds = new HashSet<>(100);
			Set<Long> needDeleteRecordIds = new HashSet<>(100);
			List<Object[]> params = new ArrayList<>(200);
			for (Map.Entry<String, List<DynamicObject>> res : resMap.entrySet()) {
				List<DynamicObject> values = res.getValue();
				if (values.size() == 1) {
					continue;
				}
				// The first result in load order becomes the kept one; removing it leaves only the
				// duplicates in the loop below.
				DynamicObject mainDyo = values.get(0);
				if (mainDyo == null) {
					continue;
				}
				Long pid = mainDyo.getLong("id");
				values.remove(mainDyo);
				for (DynamicObject value : values) {
					long id = value.getLong("id");
					DynamicObjectCollection treeEntry = value.getDynamicObjectCollection("treeentry");
					for (DynamicObject tree : treeEntry) {
						// 写成本对象分录
						Object[] obj = new Object[6];
						obj[0] = pid;
						obj[1] = ID.genLongId();
						obj[2] = tree.getLong("subcosttype.id");
						obj[3] = tree.getString("subroot");
						obj[4] = tree.getString("subtreepath");
						obj[5] = tree.getDate("subcalcdate");

						params.add(obj);
						// Flushes once the list exceeds 5000, so each flushed batch holds 5001
						// rows.
						if (params.size() > 5000) {
							insertCalcSimTreeEntry(costType, params);
							params.clear();
						}
					}

					// 删除的accids
					needDeleteIds.add(id);

					// 获取卷算日志的ID
					needDeleteRecordIds.add(value.getLong("calcrecord.id"));

					if (needDeleteIds.size() > 5000) {
						deleteCalcMulars(costType, taskId, needDeleteIds);
						needDeleteIds.clear();
					}
					// deleteStdCalcRecod checks isSaveRecord itself, so this flush does nothing
					// when records are not saved, although the set is still cleared.
					if (needDeleteRecordIds.size() > 5000) {
						// 重复删除，分批处理
						deleteStdCalcRecod(costType, isSaveRecord, needDeleteRecordIds);
						needDeleteRecordIds.clear();
					}
				}
			}
			// Writes whatever is left after each keycol batch, so no entries are carried into the
			// next batch.
			if (!CadEmptyUtils.isEmpty(params)) {
				insertCalcSimTreeEntry(costType, params);
			}

			if (!CadEmptyUtils.isEmpty(needDeleteIds)) {
				deleteCalcMulars(costType, taskId, needDeleteIds);
			}
			if (isSaveRecord) { // 如果没有保存记录，就不需要删除卷算日志
				if (!CadEmptyUtils.isEmpty(needDeleteRecordIds)) {
					// 删除卷算日志
					deleteStdCalcRecod(costType, isSaveRecord, needDeleteRecordIds);
				}
			}
		}
	}

	/**
	 * 写成本计算树分录
	 * @param costType
	 * @param params
	 */
	private void insertCalcSimTreeEntry(Long costType, List<Object[]> params) {
		// Inserts tree entries with a raw batch statement in its own new transaction, with the
		// sharding hint on the sub cost type column.
		try (ShardingHintContext ct = ShardingHintContext.createAndSet("t_cad_calcsimtreeentry",
				new HintCondition("fsubcosttypeid", "=", costType))) {
			try (TXHandle tx = TX.requiresNew()) {
				// 本身没有自增长ID，所以需要自己生成
				String sql = "INSERT INTO t_cad_calcsimtreeentry "
						+ "(FID, FENTRYID, FSUBCOSTTYPEID, FSUBROOT, FSUBTREEPATH, FSUBCALCDATE) "
						+ "VALUES (?,?,?,?,?,?)";
				DB.executeBatch(DBRoute.of("cal"), sql, params);
			} catch (Throwable e) {
				throw e;
			}
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * 删除卷算日志，涉及一种保存记录的卷算方式， 如果不需要保存卷算日志，就保持原来的卷算结果不变
	 * @param costType
	 * @param isSaveRecord
	 * @param needDeleteRecordIds
	 */
	private void deleteStdCalcRecod(Long costType, Boolean isSaveRecord, Set<Long> needDeleteRecordIds) {
		// Deletes calc records by id only when records are saved and the set is not empty.
		if (isSaveRecord) { // 如果没有保存记录，就不需要删除卷算日志
			if (!CadEmptyUtils.isEmpty(needDeleteRecordIds)) {
				try (ShardingHintContext ct = ShardingHintContext.createAndSet("t_cad_stdcalcrecord",
						new HintCondition("fcosttypeid", "=", costType))) {
					// 删除卷算日志
					String sql = "DELETE FROM t_cad_stdcalcrecord WHERE FID IN " + setToSql(needDeleteRecordIds);
					DB.execute(DBRoute.of("cal"), sql);
				} catch (Throwable e) {
					throw e;
				}
			}
		}
	}

	/**
	 * 删除明细数据，非主数据和重复的主数据
	 * @param costType
	 * @param taskId
	 * @param needDeleteIds
	 */
	private void deleteCalcMulars(Long costType, Long taskId, Set<Long> needDeleteIds) {
		// The first statement deletes the given duplicate ids. The second removes every non-main
		// row for the cost type and task and does not depend on the id set, so it repeats on every
		// call.
		try (ShardingHintContext ct = ShardingHintContext.createAndSet("t_cad_calcsimulars",
				new HintCondition("fcosttypeid", "=", costType))) {

			String sql = "DELETE FROM t_cad_calcsimulars WHERE FID IN " + setToSql(needDeleteIds);
			DB.execute(DBRoute.of("cal"), sql);

			// 删除明细数据
			sql = "DELETE FROM t_cad_calcsimulars WHERE fismaindata=0 and fcosttypeid=" + costType + " and ftaskid="
					+ taskId;
			DB.execute(DBRoute.of("cal"), sql);
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * 转换ids成string用于数据库IN字句(适用于long)
	 *
	 * @param ids
	 * @return IN字句，ids为空时返回(-1)
	 */
	public static String setToSql(Set<Long> ids) {
		if (CadEmptyUtils.isEmpty(ids)) {
			return "(-1)";
		}
		StringBuilder sql = new StringBuilder();
		sql.append('(');
		for (Long id : ids) {
			sql.append(id).append(',');
		}
		sql.deleteCharAt(sql.length() - 1);
		sql.append(')');
		return sql.toString();
	}
	
	/**
	 * 删除不需要的卷算日志
	 * @param costType
	 * @param isSaveRecord
	 * @param name
	 */
	private void dealCalcRecordResult(Long costType, Boolean isSaveRecord, String name) {
		if (!isSaveRecord) {
			return;
		}

		QFilter filter = new QFilter("costtype", "=", costType);
        filter.and(new QFilter("calcrecord.name", "=", name));
        DynamicObjectCollection dyos = QueryServiceHelper.query("cad_calcsimulationresult", "calcrecord", filter.toArray());
        List<Long> recordIds = new ArrayList<>(10);
        for (DynamicObject dyo : dyos) {
        	recordIds.add(dyo.getLong("calcrecord"));
        }
        if (CadEmptyUtils.isEmpty(recordIds)) {
        	return;
        }
	
	    filter = new QFilter("costtype", "=", costType);
        QFilter idFilter = new QFilter("id", "not in", recordIds);
        QFilter nameFilter = new QFilter("name", "=", name);
		DeleteServiceHelper.delete("cad_stdcalcrecord", new QFilter[] { filter, nameFilter, idFilter });
	}
	
	/**
	 * 处理采用了跟踪号而且产生多笔数据的情况
	 * @param costTypeId
	 * @param taskId
	 * @param matConfigCodeTrackNumMap
	 */
	private void copyCalcResultForTrackNum(Long costTypeId, Long taskId, Map<String, Set<Long>> matConfigCodeTrackNumMap) {
		if (CadEmptyUtils.isEmpty(matConfigCodeTrackNumMap)) {
			return;
		}

		for (String keycoltmp : matConfigCodeTrackNumMap.keySet()) {
			QFilter filter = new QFilter("costtype", "=", costTypeId);
			filter.and(new QFilter("task", "=", taskId));
			filter.and(new QFilter("keycol", "=", keycoltmp));
			copyCalcResultForTrackNumSingle(matConfigCodeTrackNumMap, filter);
		}
	}

	/**
	 * Loads the matching track results and keeps the first per keycol. For each map entry with a
	 * loaded result, the first track number reuses that object and each further one gets a copy
	 * without its id. For example, a key with three track numbers yields the original plus two new
	 * rows.
	 */
	private void copyCalcResultForTrackNumSingle(Map<String, Set<Long>> matConfigCodeTrackNumMap, QFilter filter) {
		DynamicObjectCollection results = QueryServiceHelper.query("cad_trackstdcalcresult", "id", new QFilter[] { filter });

		List<Long> ids = new ArrayList<>(10);
		results.forEach(p -> ids.add(p.getLong("id")));

		// 加入单张单据的处理，可能一个单据有多个物料编码+配置编码，相关物料编码+配置编码对应多个跟踪号，所以需要多次复制
        DynamicObject[] trackStdCalcResults = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("cad_trackstdcalcresult"));

        // 一个物料编码+配置编码，对应一个数据
        Map<String, DynamicObject> materialMap = new HashMap<>(16);
        for (DynamicObject trackStdCalcResult : trackStdCalcResults) {
        	String keycol = trackStdCalcResult.getString("keycol");
        	if (materialMap.containsKey(keycol)) {

        	} else {
        		materialMap.put(keycol, trackStdCalcResult);
        	}
        }
        
        List<DynamicObject> resultList = new ArrayList<>(200);
        
        // Keyed by track number, so a track number listed under two keys keeps only the object put
        // last.
        Map<Long, DynamicObject> trackNumMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> matConfigCodeTrackNum : matConfigCodeTrackNumMap.entrySet()) {
            String key = matConfigCodeTrackNum.getKey();
            Set<Long> trackNums = matConfigCodeTrackNum.getValue();
            DynamicObject dynamicObject = materialMap.get(key);
            if (dynamicObject == null) {
                continue;
            }
            int count = 1;
            for (Long trackNum : trackNums) {
            	// 一个数据不需要复制
            	if (count == 1) {
            		trackNumMap.put(trackNum, dynamicObject);
            	} else {
                	DynamicObject newDataEntity = BusinessDataServiceHelper.newDynamicObject("cad_trackstdcalcresult");
					EntityUtil.copyPropertiesWithOutId(newDataEntity, dynamicObject);
					trackNumMap.put(trackNum, newDataEntity);
            	}
            	count++;
            }
        }
        
        // 跟踪号替换
        for (Map.Entry<Long, DynamicObject> entry : trackNumMap.entrySet()) {
        	Long trackNum = entry.getKey();
        	DynamicObject value = entry.getValue();
        	value.set("tracknumber", trackNum);
        	
            Map<String, Object> keycolMap = new HashMap<>(16);
            Long matId = 0L;
            // 物料
            if (value.get("material") instanceof DynamicObject) {
                matId = value.getLong("material.masterid");
            } else {
                matId = value.getLong("material");
            }
            // 辅助属性
            Long auxproperty = 0L;
            if (value.get("auxproperty") instanceof DynamicObject) {
                auxproperty = value.getLong("auxproperty.id");
            } else {
                auxproperty = value.getLong("auxproperty");
            }
            // configured
            Long configuredcode = 0L;
            if (value.get("configuredcode") instanceof DynamicObject) {
                configuredcode = value.getLong("configuredcode.id");
            } else {
                configuredcode = value.getLong("configuredcode");
            }
            // tracknumber
            Long tracknumber = 0L;
            if (value.get("tracknumber") instanceof DynamicObject) {
            	tracknumber = value.getLong("tracknumber.id");
            } else {
            	tracknumber = value.getLong("tracknumber");
            }

            keycolMap.put("material", matId);
            keycolMap.put("auxproperty", auxproperty);
            keycolMap.put("configuredcode", configuredcode);
            keycolMap.put("tracknumber", tracknumber);
            // The new keycol is built from material, auxiliary property, configured code and track
            // number only.
            Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList(), true);
            // 填充信息
            value.set("keycol", calcKey.getKeycol());
            value.set("keycolid", calcKey.getId());
            value.set("keycolid_id", calcKey.getId());
            // Adds the new keycol to the shared parameter collection so later steps reading it see
            // the copied results.
            standCostCalcParam.getKeycols().add(calcKey.getKeycol());
            
            DynamicObjectCollection entryentity = value.getDynamicObjectCollection("origentryentity");
    		for (DynamicObject object : entryentity) {
    			// Only level 0 total entries take the new track number and keycol;
    			// per-track-number sub-entries keep their own.
    			int entrylevel = object.getInt("origentrylevel"); // 原始数据，0是总，子是跟踪号
    			if (entrylevel == 0) {
    				object.set("origentrytracknumber", value.get("tracknumber"));
    	            object.set("origentrykeycol", value.get("keycol"));
    	            object.set("origentrykeycolid", value.get("keycolid"));
    	            object.set("origentrykeycolid_id", value.get("keycolid"));
    			}
    		}
    		DynamicObjectCollection entryEntity = value.getDynamicObjectCollection("entryentity");
    		for (DynamicObject object : entryEntity) {
    			int entrylevel = object.getInt("entrylevel");
    			if (entrylevel == 0) {
    				object.set("entrytracknumber", value.get("tracknumber"));
    	            object.set("entrykeycol", value.get("keycol"));
    	            object.set("entrykeycolid", value.get("keycolid"));
    	            object.set("entrykeycolid_id", value.get("keycolid"));
    			}
    		}
    		
    		resultList.add(value);
        }
        
		if (!CadEmptyUtils.isEmpty(resultList)) {
			// One save updates the reused results and inserts the copies.
			SaveServiceHelper.save(resultList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Writes the finish entry only when the parameters and the business logger are present.
	 */
	private void write2Log(String desc) {
		if(this.standCostCalcParam != null && this.standCostCalcParam.getBizLogger() != null) {
			standCostCalcParam.getBizLogger().finish(ResManager.loadKDString("卷算", "NewFinishFunction_4", "macc-cad-algox", new Object[0]), desc);
		}
	}
	
	/**
	 * Acts only when exactly one flag is passed: false writes to the local log, true writes to the
	 * business logger with start and end times. No flag or several flags log nothing.
	 */
	private void write2LogNew(String desc, long startTime, long endTime, Boolean... isWriteToDb) {
		if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
			logger.info(String.format("卷算（BOM树）:%s", desc));
		}
		if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE)) {
    		if(this.standCostCalcParam != null && this.standCostCalcParam.getBizLogger() != null) {
    			standCostCalcParam.getBizLogger().writeInfoNew(ResManager.loadKDString("卷算（BOM树）", "NewFinishFunction_8", "macc-cad-algox", new Object[0]), desc, startTime, endTime);
			}
		}
	}

	/**
	 * Output row layout of this reduce step, taken from CalculationNode.
	 */
	@Override
	public RowMeta getResultRowMeta() {
		return CalculationNode.getRowMeta();
	}
}
