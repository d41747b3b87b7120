/*
 * Drives the BOM expansion step of a standard cost roll-up. It narrows and validates the material
 * scope held in a StandCostCalcParam, then loads price, BOM and route data into a full data set.
 * It then walks each calculated material's BOM roots depth first and copies the nodes it reaches
 * into a result data set. The parameter object, the full data set and the result set are shared
 * instance state. The prepare methods must run before expand, which sets the full data set to null
 * when it is done. Cycles are found as a repeated BOM id in an @-joined tree path and are reported
 * instead of expanded.
 */
package kd.macc.cad.algox.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.BOMExpandDataSet;
import kd.macc.cad.algox.Data.BOMExpandNode;
import kd.macc.cad.algox.Data.Material;
import kd.macc.cad.algox.calc.helper.AnalysisBOMStructHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.CalcCheckerHelper;
import kd.macc.cad.algox.calc.helper.DownCalculateHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.lock.RedisBatchLock;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * BOM展开分析
 */
public class BOMExpand implements Serializable {
	private static final long serialVersionUID = -3574110484172899332L;

	private final static Log logger = LogFactory.getLog(BOMExpand.class);
	/**
	 * 全量BOM展开数据集合
	 */
	private BOMExpandDataSet fullBomExpandDataSet = new BOMExpandDataSet();
	/**
	 * BOM展开结果集合
	 */
	private BOMExpandDataSet bomExpandResult = new BOMExpandDataSet();
	/**
	 * 不需要往下卷算的物料
	 */
	private Set<String> isNotDownCalcMaterialIdsWithBom = Sets.newHashSet();
	/**
	 * 算核算参数
	 */
	private StandCostCalcParam standCostCalcParam = null;
	/**
	 * BOM展开中复制的节点数量
	 */
	private transient int copyNodeCount = 0;

	/**
	 * 设置核算参数
	 *
	 * @param standCostCalcParam
	 */
	public void setStandCostCalcParam(StandCostCalcParam standCostCalcParam) {
		// Must be set before prepareData, prepareDataForStruct or expand, because those methods
		// read this field rather than take a parameter.
		this.standCostCalcParam = standCostCalcParam;
	}

	/**
	 * 准备BOM 数据集和路线数据集
	 */
	public void prepareData() {
		// Both data sets receive the parameter before its product orgs, scope and multi-factory
		// flag are filled in below.
		this.fullBomExpandDataSet.setCalcParam(standCostCalcParam);
		this.bomExpandResult.setCalcParam(standCostCalcParam);
		// 是否启用多工厂，取成本体系对应的核算组织是否启用多工厂
		Set<Long> productOrgs = new HashSet<>(10);
		// Under the aca application, product orgs are the orgs that the cost type's creating org
		// is permitted under the "04" code, and a missing cost type falls back to org id 0. Other
		// applications derive them from the imitate cost type and the calculation date.
		if ("aca".equals(standCostCalcParam.getAppNum())) {
			DynamicObject costType = CostTypeHelper.getCostType(standCostCalcParam.getCostTypeId(), "createorg");
			productOrgs.addAll(ImportServiceHelper.getUserHasPermOrgs(costType == null ? 0L : costType.getLong("createorg.id"), "04"));
		} else {
			productOrgs.addAll(StdCalculateHelper.getProductOrgsByImitateCostType(standCostCalcParam.getCostTypeId(), standCostCalcParam.getCalcDate()));
		}
		// Product orgs must be set before preDealCalcData, which reads them when it updates
		// material info and filters BOMs by org.
		standCostCalcParam.setProductOrgs(productOrgs);
		// Throws when the material scope exceeds the configured limit, or when checkLock finds
		// materials already being rolled up.
		preDealCalcData(standCostCalcParam);
		// The multi-factory flag changes only when a calculation org is found. Otherwise it keeps
		// whatever value the parameter already had.
		Long calOrg = OrgHelper.getCalcOrgByCostType(standCostCalcParam.getCostTypeId(), standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getAppNum());
		if (!CadEmptyUtils.isEmpty(calOrg)) {
			standCostCalcParam.setEnableMulFactory(OrgHelper.isOrgEnableMultiFactory(calOrg));
		}
		logger.info("卷算-核算组织：{}，是否开启多工厂：{}", calOrg, standCostCalcParam.isEnableMulFactory());
	}

	/**
	 * 准备价表数据
	 */
	public void preparePriceData(StandCostCalcParam standCostCalcParam) {
		// Purchase price object ids are resolved from the cost type pair, customer-supplied
		// materials, the price rule scheme and the date, and this call also receives the purchase
		// material cost info map. Outsourcing ids use the same inputs without that map.
		List<Long> purPriceObjIds = StdCalculateHelper.getPurPriceObjIds(standCostCalcParam.getCostTypeId(), standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getCustomSuppliedMaterials(),
				standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate(), standCostCalcParam.getPurMatCostInfoMap());
		List<Long> outPriceObjIds = StdCalculateHelper.getOutPriceObjIds(standCostCalcParam.getCostTypeId(), standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getCustomSuppliedMaterials(),
				standCostCalcParam.getPriceRuleScheme(), standCostCalcParam.getCalcDate());
		standCostCalcParam.setPruPriceObjIds(purPriceObjIds);
		standCostCalcParam.setOutPriceObjIds(outPriceObjIds);
		write2Log(ResManager.loadKDString("准备价目表数据","BOMExpand_17", "macc-cad-algox", new Object[0]), Boolean.TRUE);
	}

	/**
	 * 准备BOM数据
	 */
	public void prepareBomData(StandCostCalcParam standCostCalcParam) {
		// Recreated when null because clear() nulls both sets and expand() nulls the full data
		// set, so the same instance can run another preparation round.
		if (fullBomExpandDataSet == null) {
			fullBomExpandDataSet = new BOMExpandDataSet();
		}
		if (bomExpandResult == null) {
			bomExpandResult = new BOMExpandDataSet();
		}
		this.fullBomExpandDataSet.setCalcParam(standCostCalcParam);
		this.bomExpandResult.setCalcParam(standCostCalcParam);
		fullBomExpandDataSet.prepareBOMData(standCostCalcParam);
		// With BOM rule calculation off, this loads the materials configured not to roll down, and
		// bomDownExpand treats their nodes as leaves. With it on, the set keeps its previous
		// contents, which are empty on a new instance.
		if (!standCostCalcParam.isStartBomRuleCalc()) {
			isNotDownCalcMaterialIdsWithBom = DownCalculateHelper.getIsNotDownCalcMatKeycols(standCostCalcParam.getCostTypeId(), standCostCalcParam.getBizLogger());
		}
		write2Log(ResManager.loadKDString("准备BOM数据","BOMExpand_0", "macc-cad-algox", new Object[0]), Boolean.TRUE);
	}

	/**
	 * 准备工艺路线数据
	 */
	public void prepareRouteData(StandCostCalcParam standCostCalcParam) {
		if (fullBomExpandDataSet == null) {
			fullBomExpandDataSet = new BOMExpandDataSet();
		}
		this.fullBomExpandDataSet.setCalcParam(standCostCalcParam);
		fullBomExpandDataSet.prepareRouteData(standCostCalcParam);
		// The material list and BOM id set are emptied once BOM and route data are loaded, so any
		// step that needs them must run before this one.
		standCostCalcParam.getMaterials().clear();
		standCostCalcParam.getBomIdSet().clear();
		write2Log(ResManager.loadKDString("准备工艺路线数据","BOMExpand_18", "macc-cad-algox", new Object[0]), Boolean.TRUE);
	}

	/**
	 * 为结构分析准备数据
	 */
	public void prepareDataForStruct() {
		this.fullBomExpandDataSet.setCalcParam(standCostCalcParam);
		this.bomExpandResult.setCalcParam(standCostCalcParam);
		// The first cost type returned for the model becomes the accounting cost type. If none is
		// returned, the existing id is kept and is then used for the calculation org lookup.
		List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(standCostCalcParam.getCostTypeId());
		if (!CadEmptyUtils.isEmpty(hsCostTypes)) {
			standCostCalcParam.setHsCostTypeId(hsCostTypes.get(0));
		}
		Long calOrg = OrgHelper.getCalcOrgByCostType(standCostCalcParam.getCostTypeId(), standCostCalcParam.getHsCostTypeId(), standCostCalcParam.getAppNum());
		if (!CadEmptyUtils.isEmpty(calOrg)) {
			standCostCalcParam.setEnableMulFactory(OrgHelper.isOrgEnableMultiFactory(calOrg));
		}
		logger.info("卷算-核算组织：{}，是否开启多工厂：{}", calOrg, standCostCalcParam.isEnableMulFactory());
		// Structure analysis loads BOM, price and route data straight into the full data set and
		// skips the scope checks and locking of preDealCalcData.
		fullBomExpandDataSet.prepareBomDataForStruct(standCostCalcParam);
		fullBomExpandDataSet.preparePriceData(standCostCalcParam);
		fullBomExpandDataSet.prepareRouteDataForStruct(standCostCalcParam);
		write2Log(ResManager.loadKDString("准备BOM数据","BOMExpand_0", "macc-cad-algox", new Object[0]), Boolean.TRUE);
	}

	/**
	 * 展开
	 */
	public void expand() {
		// The list is consumed: the iterator removes each material once its roots are expanded.
		List<Material> calcMaterials = fullBomExpandDataSet.getCalculateMaterials();
		logger.info("BOM展开，calcMaterials个数：{}", calcMaterials.size());
		// 设置bomid-子节点MAP,bomid-父BOMid&相关信息 的对照关系
		fullBomExpandDataSet.setCalcMap();
		// 循环calc物料
		int count = 0;
		// Reset on every run, so the logged figure counts only the copies made in this expansion.
		copyNodeCount = 0;
		for (Iterator<Material> iterator = calcMaterials.iterator(); iterator.hasNext();) {
			Material material = iterator.next();
			// 根据calc物料ID获取对应的bom根信息,可能存在多个根
			List<BOMExpandNode> roots = fullBomExpandDataSet.findRoots(material);
			for (BOMExpandNode root : roots) {
				// A root that an earlier tree has already placed in the result is not expanded a
				// second time.
				if (bomExpandResult.contained(root)) {
					continue;
				}
				// 准备树形结构引用关系
				buildTreeNode(null, root, 0);
				// A null parent makes the root its own tree: root id and path both become its BOM
				// id at level 0. The recursion then starts from level 0.
				bomDownExpand(root, 0, count);
			}
			// Removing each processed material shrinks the list while the loop runs. clearMap then
			// drops the list reference altogether.
			iterator.remove();
		}
		logger.info("共耗数量：{}", copyNodeCount);
		// clearMap drops the lookup maps and the full data set, so expand runs once per
		// preparation. partInPart then works on the result set alone.
		clearMap();
		bomExpandResult.partInPart();
		// In debug mode the whole result set is written out after the step entry.
		if (standCostCalcParam.isDebug()) {
			write2Log(ResManager.loadKDString("BOM展开结果","BOMExpand_1", "macc-cad-algox", new Object[0]), Boolean.TRUE);
			bomExpandResult.writeDebugLog();
		}
		write2Log(ResManager.loadKDString("BOM展开","BOMExpand_2", "macc-cad-algox", new Object[0]), Boolean.TRUE);
		// 生成卷算bom展开物料数量记录单 bos
		saveCalcMatExpandRecord();
	}

	/**
	 * 清除数据
	 */
	public void clear() {
		// After this, getBomExpandResult returns null until prepareBomData recreates the sets.
		// prepareRouteData recreates only the full data set.
		this.fullBomExpandDataSet = null;
		this.bomExpandResult = null;
	}

	/**
	 * 展开子节点
	 *
	 * @param currentNode 当前节点
	 * @param level        层数
	 */
	private void bomDownExpand(BOMExpandNode currentNode, int level, int count) {
		// 加入到结果树形
		bomExpandResult.addNode(currentNode, true);

		// 查询子节点
		List<BOMExpandNode> subItems = fullBomExpandDataSet.findSubNodes(currentNode);
		// Materials flagged not to roll down stop here even when their BOM has subnodes, so their
		// cost is not built up from the parts below them.
		boolean isNotDownCalcSemiProduct = isNotDownCalcMaterialIdsWithBom.contains(currentNode.getMaterial().getKeycol());
		// Both cases end the branch and make the node a leaf.
		if (subItems.isEmpty() || isNotDownCalcSemiProduct) {
			// 无子节点，递归结束
			if (currentNode.getExpandBomId() != 0) {
				// The message is written for any node that carries an expand BOM id, which
				// includes not-roll-down nodes that do have subnodes.
				write2Log(String.format(ResManager.loadKDString("成本BOM“%s”对应的所有子项，卷算日期内无有效日期。","BOMExpand_3", "macc-cad-algox", new Object[0]), currentNode.getExpandBomId()));
			}
			// A leaf's material is flagged for purchase pricing. The leaf flag later keeps it out
			// of the expanded-material count in saveCalcMatExpandRecord.
			currentNode.setLeaf(true);
			currentNode.getMaterial().setPurPrice(true);
			return;
		}

		// A subnode already in the result is shared with another tree, so a copy is used and
		// re-parented to this node, and each tree keeps its own node objects. For example, a
		// common part under two finished goods is stored once per parent path, and copyNodeCount
		// grows by one for each copy.
		for (int i = 0; i < subItems.size(); i++) {
			BOMExpandNode subNode = subItems.get(i);
			if (bomExpandResult.contained(subNode)) {
				BOMExpandNode subNodeCopy = subNode.copy();
				subNodeCopy.setParentBomExpandNodeId(currentNode.getNodeId());
				subItems.set(i, subNodeCopy);
				copyNodeCount++;
			}
		}
		// 有子节点，循环继续展开
		level++;
		// The subnodes are expanded in list order, each one complete before the next begins.
		for (BOMExpandNode subNode : subItems) {
			// A false return means the subnode's path repeats a BOM id. The cycle has been
			// reported, and the remaining subnodes of this node are not expanded.
			if (!buildTreeNode(currentNode, subNode, level)) {
				return;
			} else {
				// The parent link is set only after the path check passes, and the recursion then
				// goes one level deeper. Recursion depth equals BOM depth.
				subNode.setParentBomExpandNodeId(currentNode.getNodeId());
				bomDownExpand(subNode, level, count);
			}
		}
	}

	/**
	 * 未展开的配置件树节点换成展开的配置件树节点
	 * 
	 * @param partNode    未展开的配置件
	 * @param currentNode 父级的配置件
	 */
	private void changePartTree(BOMExpandNode partNode, BOMExpandNode currentNode) {
		// part 节点引用已被多个树走过，但未展开，故对partNode 的跟树信息的复制，并且同步修改partMatId相同的Node节点
		String oldBomTreePath = partNode.getBomTreePath();
		// If the part node's own path already repeats a BOM id, the cycle is reported and no path
		// is rewritten.
		if (isNest(oldBomTreePath)) {
			reportBomNest(oldBomTreePath);
			return;
		}
		// 展开 该part 组装件，更新树引用
		// 返回的选配件子BOMNode已经放入了到结果树中
		BOMExpandNode partRoot = fullBomExpandDataSet.findNodeByBOM(partNode.getExpandBomId());
		// The parent's tree id is read before the part root is built, so both the part node's tree
		// and the parent's tree can be recorded as reaching the part.
		long oldTreeId = currentNode.getBomTreeRootId();
		partNode.getBomTreePath();
		// The part root is made a non-leaf part node with type 10 and added to the result.
		// buildTreeNode then gives it its own root id, path and level 0.
		partRoot.setPart(true);
		partRoot.setLeaf(false);
		partRoot.setNodeType(10);
		// 因partRoot 所在伪树未在结果树中，需将partRoot 伪树放入到结果树中，
		// 并同步修改 树id 和 树路径
		bomExpandResult.addNode(partRoot, false);
		buildTreeNode(null, partRoot, 0);
		// 记录配置件伪树id 与 选配件 伪树id 映射关系
		Set<Long> treeRootIdSet;
		// partBomInTrees maps a part tree root id to every tree root that reaches it. The set is
		// created on first use and extended after that.
		if (bomExpandResult.getPartBomInTrees().containsKey(partRoot.getBomTreeRootId())) {
			treeRootIdSet = bomExpandResult.getPartBomInTrees().get(partRoot.getBomTreeRootId());
		} else {
			treeRootIdSet = new HashSet<>();
			bomExpandResult.getPartBomInTrees().put(partRoot.getBomTreeRootId(), treeRootIdSet);
		}
		treeRootIdSet.add(partNode.getBomTreeRootId());
		treeRootIdSet.add(oldTreeId);
		// 需要更新的pathprex 都需要以bomid + @ 为后缀
		// 新的partRoot bomid 需要加入到pathprex中
		long bomTreeRootId = partRoot.getBomId();
		// The trailing @ keeps replacement on whole ids. For example, with old path 100@200 and
		// part root 300, the node path 100@200@400 becomes 300@400, while 100@2005@400 does not
		// contain 100@200@ and is left as it is.
		String oldBomTreePathPrex = oldBomTreePath + "@";
		String newBomTreePathPrex = partRoot.getBomId() + "@";
		List<BOMExpandNode> nodes = bomExpandResult.findNodeByTreePath(oldBomTreePathPrex);
		for (BOMExpandNode node : nodes) {
			String treePath = node.getBomTreePath();
			// String.replace rewrites every occurrence of the old prefix in the path, not only the
			// first.
			treePath = treePath.replace(oldBomTreePathPrex, newBomTreePathPrex);
			String[] children = treePath.split("@");
			node.setPart(true);
			node.setNodeType(11);
			// 替换旧的树根id 为新的配置件根id
			node.setBomTreeRootId(bomTreeRootId);
			// 替换为新的树路径
			node.setBomTreePath(treePath);
			// The level is the number of @ separators, so 300@400 is level 1 under the part root
			// 300.
			node.setLevel(children.length - 1);
		}
	}

	/**
	 * 生成树节点，即物料的展开树信息，主要是该物料于所属同一层树中的父节点ID，树根ID及树路径
	 * 
	 * @param parentNode 父物料展开数据
	 * @param node       当前物料展开数据
	 * @param level      BOM层级
	 */
	private boolean buildTreeNode(BOMExpandNode parentNode, BOMExpandNode node, int level) {
		// A null parent means a root: root id and path come from the node's own BOM id, and the
		// method returns true.
		if (parentNode == null) {
			// 生成根
			node.setBomTreeRootId(node.getBomId());
			node.setBomTreePath(String.valueOf(node.getBomId()));
			node.setLevel(level);

		} else {
			// The path that appendToParent produces is checked for a repeated BOM id straight
			// away.
			node.appendToParent(parentNode, level);
			// 检查是否有BOM组装
			if (isNest(node.getBomTreePath())) {
				reportBomNest(node.getBomTreePath());
				// On a cycle the path is cleared and the root id is set to 0, which leaves the
				// node outside every tree. The false return tells bomDownExpand to stop.
				node.setBomTreePath(null);
				node.setBomTreeRootId(0L);
				return false;
			}
		}
		return true;
	}

	/**
	 * 展示BOM嵌套错误
	 *
	 * @param bomIds 选配BOMID组合
	 */
	private void reportBomNest(String bomIds) {
		// The whole @-joined path goes to the cycle path check for this calculation.
		CalcCheckerHelper.createCyclePathCheck(standCostCalcParam, bomIds);
	}

	/**
	 * 判断是否有BOM组装，即是否有成本BOM对应的成本BOM再次存在
	 *
	 * @param bomTreePath 形如"1001@1003@1004@1005@1006"的BOM ID组合，每个1001-1006都是成本BOM ID
	 *
	 */
	public static boolean isNest(String bomTreePath) {
		// Returns true as soon as an id repeats. For example, 1001@1003@1001 is true at the third
		// id and 1001@1003 is false. A null path would throw here, so callers pass only paths that
		// buildTreeNode has set.
		String[] bomIds = bomTreePath.split("@");
		// 如果只有一个BOM ID，一定是未组装
		if (bomIds.length > 1) {
			Set<String> bomSet = new HashSet<>(16);
			for (String bomId : bomIds) {
				if (bomSet.contains(bomId)) {
					return true;
				}
				bomSet.add(bomId);
			}
		}

		return false;
	}

	public boolean materailIsExpanded(Material material) {
		// Only the material id is passed to the lookup, not the keycol.
		return bomExpandResult.bomContainsMaterial(material.getMaterialId());
	}

	/**
	 * 获取展开结果集
	 *
	 * @return BOMExpandDataSet
	 */
	public BOMExpandDataSet getBomExpandResult() {
		// Null after clear() until prepareBomData recreates it.
		return bomExpandResult;
	}

	// 定义写日志的方法
	private void write2Log(String desc, Boolean... isWriteToDb) {
		// Exactly one flag is read. FALSE writes to the application log, and TRUE writes to the
		// business logger under the BOM expansion title when one is set. With no flag or more than
		// one flag, nothing is written.
		if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
			logger.info(String.format("BOM展开:%s", desc));
		}

		if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE) && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
			standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("BOM展开","BOMExpand_2", "macc-cad-algox", new Object[0]), desc);
		}
	}

	private void write2LogCustom(String catalog, String desc, Boolean... isWriteToDb) {
		// Follows the same flag rule as write2Log. The catalog is the format string for the
		// application log and the category title for the business log.
		if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.FALSE)) {
			logger.info(String.format(catalog, desc));
		}

		if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE) && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
			standCostCalcParam.getBizLogger().writeInfo(catalog, desc);
		}
	}

	/**
	 * 清理
	 */
	private void clearMap() {
		// 清除fullBomExpandDataSet.calculateMaterials fullBomExpandDataSet.matKeycolAndNodeMap
		// fullBomExpandDataSet.bomIdAndNodeMap
		// fullBomExpandDataSet.parentBomIdAndNodeMap
		fullBomExpandDataSet.setCalculateMaterials(null);
		fullBomExpandDataSet.setBomIdAndNodeMap(null);
		fullBomExpandDataSet.setMatKeycolAndNodeMap(null);
		fullBomExpandDataSet.setParentBomIdAndNodeMap(null);
		// Dropping the reference lets the full data set be collected. From here on, only
		// bomExpandResult holds expansion data.
		fullBomExpandDataSet = null;

	}

	/**
	 * 生成卷算bom展开物料数量记录单 bos
	 */
	private void saveCalcMatExpandRecord() {
		// Any exception is logged with the cost type id and swallowed, so a failed save does not
		// abort the expansion.
		try {
			// The existence check is keyed by the task id, so running the same task again adds no
			// second record.
			boolean exists = QueryServiceHelper.exists("cad_calcmatexpandrecord", standCostCalcParam.getTaskId());
			if (!exists) {
				DynamicObject successRecord = BusinessDataServiceHelper.newDynamicObject("cad_calcmatexpandrecord");
				successRecord.set("calctask", standCostCalcParam.getTaskId());
				// 对应卷算bom展开的物料数量 = bomExpandResult节点中物料不为叶子节点的物料数量
				Set<Long> materialIds = bomExpandResult.getNodeList().stream().filter(i -> !i.isLeaf()).map(i -> i.getMaterial().getMaterialId()).collect(Collectors.toSet());
				successRecord.set("successmatexpandcount", materialIds.size());
				// 仅计算当前层，需要去重
				if (standCostCalcParam.isCalcCurLevel()) {
					Set<Long> removeDuplicate = new HashSet<>(10);
					for (Material material : standCostCalcParam.getMaterials()) {
						if (!material.isPurPrice()) {
							removeDuplicate.add(material.getMaterialId());
						}
					}
					successRecord.set("successmatexpandcount", removeDuplicate.size());
				}
				SaveServiceHelper.save(new DynamicObject[] {successRecord});
			}
		} catch (Exception e) {
			logger.error(String.format("成本类型%s保存卷算bom展开物料数量失败。", standCostCalcParam.getCostTypeId()), e);
		}
	}

	/**
	 * Builds the working scope in the parameter: the material list, keycols, wizard scope strings,
	 * locks, the purchase split, co-products, the accounting cost type and, for default-config or
	 * tracking runs, configured BOM structures. setCalcMaterialInfos runs before the purchase
	 * split, so bought-in materials still get keycols and scope strings.
	 */
	private void preDealCalcData(StandCostCalcParam calcParam) {
		// The limit defaults to 100000 when the parameter is unset. Both the raw entry strings and
		// any preselected materials are checked against it.
		int calcLimitSize = CadBgParamUtils.getCadParamForInt("calcLimitSize", 100_000);

		// 检查卷算物料范围是否超过参数设置最大限制
		if (!isExceedLimitMat(calcParam.getMatEntryInfos().size(), calcLimitSize) && !isExceedLimitMat(calcParam.getMaterials().size(), calcLimitSize)) {

			// Materials are built from the entry strings only when none were passed in.
			if (CadEmptyUtils.isEmpty(calcParam.getMaterials())) {
				// 判断是否根据卷算日期自动更新物列信息
				List<String> updateMatInfos = getUpdateMatInfos(calcParam.getCostTypeId(), calcParam.getProductOrgs(), calcParam.getMatEntryInfos(), calcParam.isStartBomRuleCalc());
				calcParam.setMatEntryInfos(updateMatInfos);
				// 列表框返回的物料/物料分组
				Map<Integer, List<Material>> scopeTypeAndMaterials = getScopeTypeAndMaterials(calcParam.getCostTypeId(), calcParam.getScopetype(), calcParam.getMatEntryInfos(), calcParam.getMatGroupStd(),
						calcParam.isConfigMat(), calcParam.getCalcDate(), calcParam.isStartBomRuleCalc());
				// The map always holds exactly one entry, keyed by the scope type passed in, so
				// this loop sets the list once.
				for (Map.Entry<Integer, List<Material>> entry : scopeTypeAndMaterials.entrySet()) {
					calcParam.setScopetype(entry.getKey());
					calcParam.setMaterials(entry.getValue());
				}
			}
			if(calcParam.getAppNum() == null) {
				// 应用编码为空时默认为"sca"
				calcParam.setAppNum("sca");
			}
			// Filled by setCalcMaterialInfos with material id to config code ids when only
			// configured materials are selected. It is used later to find each material's BOM by
			// org.
			Map<Long, List<Long>> matConfigCodeIdMap = new HashMap<>(16);
			List<String> wizardMatScopInfos = new ArrayList<>(10);
			setCalcMaterialInfos(calcParam.getMaterials(), calcParam.getKeycols(), calcParam.getMatConfigCodeTrackNumMap(), wizardMatScopInfos, matConfigCodeIdMap, calcParam.isConfigMat());
			calcParam.setWizardMatScopInfos(wizardMatScopInfos);
			// 标准成本核算成功的记录（分录）
			calcParam.setCheckSuccessProducts(getCalcMatKeycols(calcParam.getMaterials()));

			// checkLock returns early for scope type 0, or when neither current-level nor tracking
			// calculation is set.
			if (calcParam.getCheckType() == 1) {
				// 已提交状态的标准成本核算检查任务，需要做互斥和更新日志状态，然后计算。
				checkLock(calcParam.getCostTypeId(), calcParam.getKeycols(), calcParam.getScopetype(), calcParam.isCalcCurLevel(), calcParam.isTrackCalc(), calcParam.getAppNum());
			}
			// The scope strings are passed as a set, so identical strings count once in the record
			// update.
			StdCalculateHelper.updateRecordMatInfoBeforeCalc(calcParam.getTaskId(), calcParam.getCheckTaskId(), calcParam.getScopetype(), new HashSet<>(wizardMatScopInfos));

			// 获取默认配置号
			int getDefaultConmfig = CadBgParamUtils.getCadParamForInt("getDefaultConfig", 0);
			// Default-config calculation needs the parameter at 1, a non-tracking run and a
			// configured-only selection. For example, parameter 1 with a tracking run yields
			// false.
			calcParam.setDefaultConfigCalc(getDefaultConmfig == 1 && !calcParam.isTrackCalc() && calcParam.isConfigMat());

			// 计算购入品，将购入品独立出来
			if (!calcParam.isTrackCalc()) {
				// Bought-in materials leave the calculation list and go by keycol into
				// calcPurMaterials. Tracking runs keep them in the list.
				for (Iterator<Material> materialList = calcParam.getMaterials().iterator(); materialList.hasNext(); ) {
					Material material = materialList.next();

					if (material.isPurPrice()) {
						calcParam.getCalcPurMaterials().add(material.getKeycol());
						materialList.remove();
					}
				}
			}

			// 获取联副产物物料信息
			List<String> copEntryMaterialKeycols = getCoMaterialKeycols(calcParam);
			calcParam.setCoByMaterialKeycols(copEntryMaterialKeycols);
			calcParam.getKeycols().addAll(copEntryMaterialKeycols);

			// Reads the field standCostCalcParam instead of calcParam. prepareData passes the same
			// object for both.
			List<Long> hsCostTypes = CostTypeHelper.getHsCostByMn(standCostCalcParam.getCostTypeId());
			if (!CadEmptyUtils.isEmpty(hsCostTypes)) {
				calcParam.setHsCostTypeId(hsCostTypes.get(0));
			}

			// 获取默认配置号，或跟踪号时，需要展开配置bom
			if (!calcParam.isTrackCalc() && !calcParam.isDefaultConfigCalc()) {
				return;
			}

			// Maps each producing org to the configured materials whose BOM the ordered query
			// returns first. A material found in several orgs goes only to the org of its first
			// row.
			Map<Long, List<Long>> manuOrgMatMap = getManuOrgMatsByBom(standCostCalcParam.getBomRuleSetting(), standCostCalcParam.getProductOrgs(), matConfigCodeIdMap);
			Map<Long, List<Long>> manuOrgConfigCodeMap = getManuOrgConfigCodeMap(matConfigCodeIdMap, manuOrgMatMap);

			// 核算默认配置号，获取配置件默认配置号并存储配置bom结构,获取展开物料无默认配置记录
			dealConfigBomStruct(calcParam, manuOrgMatMap, manuOrgConfigCodeMap);
		} else {
			// The error message carries the configured maximum.
			throw new KDBizException(String.format(ResManager.loadKDString("当前指定卷算的物料超过%s个，请重新选择。","BOMExpand_4", "macc-cad-algox", new Object[0]), calcLimitSize));
		}

	}

	/**
	 * 检查卷算物料范围是否超过参数设置最大限制
	 *
	 * @param count           数量
	 * @param calcLimitSize 可以卷算的最大限制
	 * @return 结果
	 */
	private Boolean isExceedLimitMat(int count, int calcLimitSize) {
		// A count equal to the limit passes. For example, 100000 materials with limit 100000 is
		// allowed.
		if (count > calcLimitSize) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 获取更新后的物料信息
	 *
	 * @param costTypeId    成本类型ID
	 * @param productOrgs   生产组织列表
	 * @param matEntryInfos 物料信息格式：物料id@辅助属性id@计价配置号id@跟踪号id@项目号@批号@物料管理类型@物料分组id
	 * @return 返回更新后的信息
	 */
	private List<String> getUpdateMatInfos(Long costTypeId, Set<Long> productOrgs, List<String> matEntryInfos, Boolean isStartBomRuleCalc) {
		// 是否按卷算日期自动更新物列信息
		String updateMatInfo = CadBgParamUtils.getCadBgParamForString("calcUpdateMatInfo", "0");
		// Only the parameter value "1" enables the update. Any other value returns the entries
		// untouched.
		if (!"1".equals(updateMatInfo)) {
			return matEntryInfos;
		}
		if (CadEmptyUtils.isEmpty(matEntryInfos)) {
			return matEntryInfos;
		}
		// 获取有效的物料id
		Set<Long> matIds = new HashSet<>(10);
		for (String matEntryInfo : matEntryInfos) {
			// Entries follow the javadoc format, and the rebuild below reads index 7, so every
			// entry that has a material id needs eight parts.
			String[] split = matEntryInfo.split("@");
			if (CadEmptyUtils.isEmpty(split[0])) {
				continue;
			}
			matIds.add(Long.parseLong(split[0]));
		}
		if (CadEmptyUtils.isEmpty(matIds)) {
			return matEntryInfos;
		}

		List<String> matEntryInfoList = new ArrayList<>(10);
		Map<String, String> matInfoMap = new HashMap<>(16);
		// With BOM rule calculation, the management type comes from producing-org manufacturing
		// info per material. Otherwise it comes from enabled BOM settings with status C for this
		// cost type, keyed by six dimensions.
		if (isStartBomRuleCalc) {
			// No product orgs returns an empty list, so no entry is kept.
			if (CadEmptyUtils.isEmpty(productOrgs)) {
				return matEntryInfoList;
			}
			// 启用按BOM规则设置卷算，暂不支持物料参数
			DataSet matProduceInfo = BomRuleSettingStdCalcHelper.getMatProduceInfo(productOrgs, matIds);
			while (matProduceInfo.hasNext()) {
				Row row = matProduceInfo.next();
				String material = row.getString("masterid");
				// The first row per master material wins, and later rows for the same material are
				// skipped.
				if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(material) || matInfoMap.containsKey(material)) {
					continue;
				}
				String materialAttr = row.getString("materialattr");
				// 物料属性映射：10030->A，10040->B，10050->C，10020->D
				if ("10030".equals(materialAttr)) {
					matInfoMap.put(material, "A");
				} else if ("10040".equals(materialAttr)) {
					matInfoMap.put(material, "B");
				} else if ("10050".equals(materialAttr)) {
					matInfoMap.put(material, "C");
				} else if ("10020".equals(materialAttr)) {
					matInfoMap.put(material, "D");
				}
			}
			matProduceInfo.close();
			// Each rebuilt entry is removed from the caller's list and added to the new one.
			// Entries without a material id stay in the old list and are left out of the result.
			for (Iterator<String> iterator = matEntryInfos.iterator(); iterator.hasNext(); ) {
				String matEntryInfo = iterator.next();
				String[] split = matEntryInfo.split("@");
				if (CadEmptyUtils.isEmpty(split[0])) {
					continue;
				}
				// Materials without a mapping default to B, which getMaterials later treats as
				// bought-in.
				String matAttr = matInfoMap.getOrDefault(split[0], "B");
				matEntryInfo = split[0] + "@" + split[1] + "@" + split[2] + "@" + split[3] + "@" + split[4] + "@" + split[5] + "@" + matAttr + "@" + split[7];
				iterator.remove();
				matEntryInfoList.add(matEntryInfo);
			}
		} else {
			QFilter filter = new QFilter("costtype", "=", costTypeId);
			filter.and(new QFilter("material", "in", matIds));
			filter.and(new QFilter("enable", "=", Boolean.TRUE));
			filter.and(new QFilter("status", "=", "C"));
			DataSet matCalcProp =
				QueryServiceHelper.queryDataSet("updateMatInfo", "cad_bomsetting", "material,auxprop,configuredcode,tracknumber,project,lot,matcalcprop", new QFilter[] {filter}, null);
			while (matCalcProp.hasNext()) {
				Row row = matCalcProp.next();
				String material = row.getString("material");
				if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(material)) {
					continue;
				}
				// 构造key
				String auxprop = row.getString("auxprop");
				String configuredcode = row.getString("configuredcode");
				String tracknumber = row.getString("tracknumber");
				String project = row.getString("project");
				String lot = row.getString("lot");
				String materialAttr = row.getString("matcalcprop");
				// The first setting row per six-part key supplies the management type, and later
				// rows with the same key are skipped.
				String key = material + "@" + auxprop + "@" + configuredcode + "@" + tracknumber + "@" + project + "@" + lot;
				if (matInfoMap.containsKey(key)) {
					continue;
				}
				matInfoMap.put(key, materialAttr);
			}
			matCalcProp.close();
			for (Iterator<String> iterator = matEntryInfos.iterator(); iterator.hasNext(); ) {
				String matEntryInfo = iterator.next();
				String[] split = matEntryInfo.split("@");
				if (CadEmptyUtils.isEmpty(split[0])) {
					continue;
				}
				// 构造key
				String key = split[0] + "@" + split[1] + "@" + split[2] + "@" + split[3] + "@" + split[4] + "@" + split[5];
				// An entry matches only when all six of its parts equal a setting row's key.
				// Otherwise it defaults to B.
				String matAttr = matInfoMap.getOrDefault(key, "B");
				matEntryInfo = split[0] + "@" + split[1] + "@" + split[2] + "@" + split[3] + "@" + split[4] + "@" + split[5] + "@" + matAttr + "@" + split[7];
				iterator.remove();
				matEntryInfoList.add(matEntryInfo);
			}
		}

		return matEntryInfoList;
	}

	/**
	 * 获取manuOrgConfigCodeMap,不区分配置号和跟踪号
	 *
	 * @param matConfigCodeIdMap
	 * @param manuOrgMatMap
	 * @return
	 */
	private Map<Long, List<Long>> getManuOrgConfigCodeMap(Map<Long, List<Long>> matConfigCodeIdMap, Map<Long, List<Long>> manuOrgMatMap) {
		Map<Long, List<Long>> manuOrgConfigCodeMap = new HashMap<>(16);
		// If either map is empty, the result is an empty map.
		if (CadEmptyUtils.isEmpty(matConfigCodeIdMap) || CadEmptyUtils.isEmpty(manuOrgMatMap)) {
			return manuOrgConfigCodeMap;
		}

		for (Map.Entry<Long, List<Long>> entry : manuOrgMatMap.entrySet()) {
			Long manuOrg = entry.getKey();
			List<Long> matIds = entry.getValue();
			for (Long matId : matIds) {
				if (!matConfigCodeIdMap.containsKey(matId)) {
					continue;
				}
				// Config code ids are collected per org across that org's materials. For example,
				// org 1 with materials 10 and 11, where only 10 has codes 5 and 6, maps to [5, 6].
				// An org none of whose materials has codes gets no entry.
				manuOrgConfigCodeMap.computeIfAbsent(manuOrg, p -> new ArrayList<>()).addAll(matConfigCodeIdMap.get(matId));
			}
		}
		return manuOrgConfigCodeMap;
	}

	/**
	 * 根据BOM规则设置，获取各生产组织下BOM中的物料
	 *
	 * @param bomRuleSettingId  BOM规则设置
	 * @param productOrgs     生产组织
	 * @param matConfigCodeIdMap
	 * @return
	 */
	private Map<Long, List<Long>> getManuOrgMatsByBom(Long bomRuleSettingId, Set<Long> productOrgs, Map<Long, List<Long>> matConfigCodeIdMap) {
		Map<Long, List<Long>> manuOrgMatMap = new HashMap<>(16);

		// Without a rule setting the map is empty, so dealConfigBomStruct builds nothing for
		// default configs.
		if (CadEmptyUtils.isEmpty(bomRuleSettingId)) {
			return manuOrgMatMap;
		}
		DynamicObject bomRuleSettingObj = StdCalculateHelper.getBomRuleSettingObj(bomRuleSettingId);
		String entity = bomRuleSettingObj.getString("srcbom");
		String filterStr = bomRuleSettingObj.getString("filter_tag");

		// 数据过滤
		FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
		List<QFilter> filterList = new ArrayList<>(10);
		if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
			FilterBuilder filterBuilder = new FilterBuilder(mainType, filterCondition);
			filterBuilder.buildFilter();

			filterList.add(filterBuilder.getQFilter());
		}

		String orgField = "manuorg";
		String matField = "material";
		// For pdm_mftbom the org is read from createorg and the material from material.masterid.
		// Other sources use manuorg and material.
		if ("pdm_mftbom".equals(entity)) {
			orgField = "createorg";
			matField = "material.masterid";
		}
		QFilter orgFilter = new QFilter(orgField, "in", productOrgs);
		filterList.add(orgFilter);
		filterList.add(new QFilter(matField, "in", matConfigCodeIdMap.keySet()));
		filterList.add(new QFilter("enable", "=", "1"));
		filterList.add(new QFilter("status", "=", "C"));

		// 取关联优先级最高作为取BOM的优先级
		DynamicObjectCollection entryEntitys = bomRuleSettingObj.getDynamicObjectCollection("entryentity");
		StringBuilder orderStr = new StringBuilder(); // 主表优先字段：ctrlstrategy desc
		orderStr.append("ctrlstrategy desc");
		// Each rule entry with a source field adds a sort key after ctrlstrategy desc, for example
		// ctrlstrategy desc,createorg asc. The first row per material is therefore the
		// highest-priority BOM.
		for (int i = 0; i < entryEntitys.size(); i++) {
			DynamicObject dynamicObject = entryEntitys.get(i);
			String srcfield = dynamicObject.getString("srcfield");
			String sequence = dynamicObject.getString("sequence");
			if (!CadEmptyUtils.isEmpty(srcfield)) {
				if (CadEmptyUtils.isEmpty(orderStr.toString())) {
					orderStr.append(srcfield).append(" ").append(sequence);
				} else {
					orderStr.append(",").append(srcfield).append(" ").append(sequence);
				}
			}
		}
		DataSet bomDataSet = QueryServiceHelper.queryDataSet("getManuOrgByBom", entity, orgField + ",auxproperty,configuredcode," + matField, filterList.toArray(new QFilter[0]), orderStr.toString());
		Set<Long> existMats = new HashSet<>(100);
		while (bomDataSet.hasNext()) {
			Row row = bomDataSet.next();
			Long org = row.getLong(orgField);
			if (CadEmptyUtils.isEmpty(org)) {
				continue;
			}

			long material = row.getLong(matField);
			// Only the first row per material counts, so each material is placed under one org
			// only.
			if (existMats.contains(material)) {
				continue;
			}
			existMats.add(material);
			manuOrgMatMap.computeIfAbsent(org, p -> new ArrayList<>()).add(row.getLong(matField));
		}
		bomDataSet.close();

		return manuOrgMatMap;
	}

	private void checkLock(Long costTypeId, List<String> keycols, int scopType, Boolean calcCurLevel, Boolean trackCalc, String appNum) {
		// Scope type 0 needs no lock, and neither does a run that is neither current-level nor
		// tracking.
		if (scopType == 0) {
			return;
		}
		if (!calcCurLevel && !trackCalc) {
			return;
		}

		RedisBatchLock redisBatchLock = new RedisBatchLock("stdcalc", costTypeId, new HashSet<>(keycols), appNum);
		redisBatchLock.lock();

		// Keys that could not be locked are looked up and turned into material descriptions for
		// the error.
		Set<String> lockFailedKeys = redisBatchLock.getLockFailedKeys();
		DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(lockFailedKeys);

		String lockMsg = "";
		while (bomMatDataSetByKeyCol.hasNext()) {
			Row row = bomMatDataSetByKeyCol.next();
			String matnumber = row.getString("matnumber");
			String matname = row.getString("matname");
			String auxproperty = row.getString("auxproperty");
			String configuredcodenum = row.getString("configuredcodenum");
			String msg = "";
			// The message variant depends on which of aux property and config number are present.
			if (!CadEmptyUtils.isEmpty(auxproperty) && !CadEmptyUtils.isEmpty(configuredcodenum)) {
				msg = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性id：%3$s；配置号：%4$s】","BOMExpand_5", "macc-cad-algox", new Object[0]), matnumber, matname, auxproperty, configuredcodenum);
			} else if (!CadEmptyUtils.isEmpty(auxproperty)) {
				msg = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；辅助属性id：%3$s】","BOMExpand_6", "macc-cad-algox", new Object[0]) , matnumber, matname, auxproperty);
			} else if (!CadEmptyUtils.isEmpty(configuredcodenum)) {
				msg = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s；配置号：%3$s】","BOMExpand_7", "macc-cad-algox", new Object[0]), matnumber, matname, configuredcodenum);
			} else {
				msg = String.format(ResManager.loadKDString("物料【编号：%1$s；名称：%2$s】","BOMExpand_8", "macc-cad-algox", new Object[0]), matnumber, matname);
			}

			// Descriptions are joined with 、.
			if (CadEmptyUtils.isEmpty(lockMsg)) {
				lockMsg = msg;
			} else {
				lockMsg = lockMsg + "、" + msg;
			}
		}
		bomMatDataSetByKeyCol.close();

		if (!CadEmptyUtils.isEmpty(lockMsg)) {
			String errorMsg = ResManager.loadKDString("%1$s正在进行卷算，请稍后再执行。","BOMExpand_9", "macc-cad-algox", new Object[0]);
			// unlock is called before the error is thrown, and only when at least one failed key
			// resolved to a material row.
			redisBatchLock.unlock();
			logger.info(String.format(errorMsg, lockMsg));
			throw new KDBizException(String.format(errorMsg, lockMsg));
		}

	}

	/**
	 * 获取默认配置号
	 *
	 * @param calcParam      核算参数
	 * @param manuOrgMatMap  <生产组织, 生产物料>
	 * @param manuOrgConfigCodeMap <生产组织, 配置信息>
	 */
	private void dealConfigBomStruct(StandCostCalcParam calcParam, Map<Long, List<Long>> manuOrgMatMap, Map<Long, List<Long>> manuOrgConfigCodeMap) {
		// Default-config runs take precedence. Tracking runs are handled only when default-config
		// calculation is off.
		if (calcParam.isDefaultConfigCalc()) {
			for (Map.Entry<Long, List<Long>> entry : manuOrgMatMap.entrySet()) {
				Long manuOrg = entry.getKey();
				List<Long> materialIds = entry.getValue();
				List<String> defaultConfigKeycols = new ArrayList<>(10);
				for (Long materialId : materialIds) {
					Map<String, Object> values = new HashMap<>(5);
					values.put("material", materialId);
					// One keycol per material, built from the bare material id without aux
					// property or config code.
					String calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();
					defaultConfigKeycols.add(calcKey);
				}
				calcParam.getDefaultConfigKeycols().addAll(defaultConfigKeycols);
				// Throws when the accumulated list is still empty after this org.
				if (CadEmptyUtils.isEmpty(calcParam.getDefaultConfigKeycols())) {
					throw new KDBizException(ResManager.loadKDString("没有需要计算的配置件。 ","BOMExpand_11", "macc-cad-algox", new Object[0]));
				}
				// 购入品仍然按BOM物料的方式计算, 结构分析单需要生成这部分数据
				defaultConfigKeycols.forEach(calcParam.getCalcPurMaterials()::remove);
				// A copy of the id list is passed because getConfigBomInfoJsStrExt removes the ids
				// that received a default config.
				getConfigBomInfoJsStrExt(calcParam, manuOrg, new HashSet<>(materialIds), calcParam.getCalcDate());
			}
		} else if (calcParam.isTrackCalc()) {
			Set<Long> failMatIds = Sets.newHashSetWithExpectedSize(16);
			for (Map.Entry<Long, List<Long>> entry : manuOrgConfigCodeMap.entrySet()) {
				Long manuOrg = entry.getKey();
				List<Long> configCodeIds = entry.getValue();

				// Configured BOM JSON is fetched per org for all of its config codes at once.
				// Materials without a selection list collect in failMatIds and are logged together
				// after the loop.
				List<String> configBomInfoJsStr = kd.macc.cad.common.helper.StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, configCodeIds, calcParam.getCalcDate(), false, failMatIds);
				calcParam.getManuOrgConfigBomInfoJsStrList().put(manuOrg, configBomInfoJsStr);
			}

			if (failMatIds.size() > 0) {
				logErrorMaterialInfoForConfig(failMatIds, ResManager.loadKDString("物料“%s”没有获取到选配清单。","BOMExpand_12", "macc-cad-algox", new Object[0]));
			}
		}
	}

	private List<String> getCalcMatKeycols(List<Material> materials) {
		// Empty or null input gives a new empty list.
		if (CadEmptyUtils.isEmpty(materials)) {
			return new ArrayList<>();
		}
		List<String> calcMatKeycols = new ArrayList<>(10);
		for (Material material : materials) {
			long tracknumber = material.getTracknumber();
			// Without a tracking number, the material's own keycol is used. With one, a keycol is
			// built from material, config code and lot, plus the aux property only when it is used
			// and affects price.
			if (CadEmptyUtils.isEmpty(tracknumber)) {
				calcMatKeycols.add(material.getKeycol());
				continue;
			}
			Map<String, Object> keycolMap = new HashMap<>(16);
			keycolMap.put("material", material.getMaterialId());
			keycolMap.put("configuredcode", material.getConfiguredcode());
			keycolMap.put("lot", material.getLot());
			if (material.isIsuseauxpty() && material.isAffectPrice()) {
				keycolMap.put("auxproperty", material.getMaterialAuxPropId());
			}
			String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
			calcMatKeycols.add(keycol);
		}
		return calcMatKeycols;
	}

	private void setCalcMaterialInfos(List<Material> materials, List<String> keycols, Map<String,Set<Long>> matConfigCodeTrackNumMap, List<String> wizardMatScopInfos, Map<Long, List<Long>> matConfigCodeIdMap, Boolean configMat) {
		if (CadEmptyUtils.isEmpty(materials)) {
			return;
		}
		for (Material material : materials) {
			Long matId = material.getMaterialId();
			Long auxpty = material.getMaterialAuxPropId();
			Long configuredCodeId = material.getConfiguredcode();
			Long trackNumberId = material.getTracknumber();
			Long projectId = material.getProject();
			String lot = material.getLot();
			String matcalcprop = material.getMaterialAttr();
			// A single space marks the absence of a track keycol in the scope string.
			String configKeycolForTrack = " ";
			// Tracking materials contribute a keycol built from material and config code only, so
			// several tracking numbers of one configuration share one keycol and one lock key.
			if (!CadEmptyUtils.isEmpty(trackNumberId)) {
				Map<String, Object> values = new HashMap<>(16);
				values.put("material", material.getMaterialId());
				values.put("configuredcode", material.getConfiguredcode());
				Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true);
				configKeycolForTrack = calcKey.getKeycol();
				keycols.add(configKeycolForTrack);
			} else {
				keycols.add(material.getKeycol());
			}
			// 单独获取配置跟踪跟踪号
			if (!CadEmptyUtils.isEmpty(trackNumberId)) {
				// Tracking numbers are grouped under that shared keycol. For example, two entries
				// with config code 7 and track numbers 1 and 2 give one key holding {1, 2}.
				matConfigCodeTrackNumMap.computeIfAbsent(configKeycolForTrack, p -> new HashSet<>()).add(trackNumberId);
			} else if(!CadEmptyUtils.isEmpty(configuredCodeId)) {
				matConfigCodeTrackNumMap.computeIfAbsent(material.getKeycol(), p -> new HashSet<>()).add(trackNumberId);
			}
			if (configMat) {
				// The value is a list, so repeated config codes for one material are kept.
				matConfigCodeIdMap.computeIfAbsent(matId, p -> new ArrayList<>()).add(configuredCodeId);
			}
			// Nine @-joined parts. Lot comes before project here, unlike the entry format,
			// followed by the keycol and the track keycol.
			String matInfoStr = matId + "@" + auxpty + "@" + configuredCodeId + "@" + trackNumberId + "@" + lot + "@" + projectId + "@" + matcalcprop +"@" + material.getKeycol() + "@" + configKeycolForTrack;
			wizardMatScopInfos.add(matInfoStr);
		}
	}

	private Set<Long> getMaterialIds(List<String> keycols) {
		// Maps keycols back to distinct material ids through the keycol table.
		Set<Long> materialIds = new HashSet<>(10);
		QFilter filter = new QFilter("keycol", "in", keycols);
		DynamicObjectCollection keycolObjs = QueryServiceHelper.query("cad_keycol", "material", new QFilter[] {filter});
		for (DynamicObject keycolObj : keycolObjs) {
			long material = keycolObj.getLong("material");
			materialIds.add(material);
		}
		return materialIds;
	}

	private List<String> getCoMaterialKeycols(StandCostCalcParam calcParam) {
		// Finds co-product BOMs set on this cost type for the run's keycols, then returns the
		// keycol of every co-product entry on those BOMs. Duplicates across BOMs are kept.
		QFilter filter = new QFilter("costtype", "=", calcParam.getCostTypeId());
		filter.and(new QFilter("keycol", "in", calcParam.getKeycols()));
		QFilter bomFilter = new QFilter("bom.iscoproduct", "=", "1");
		bomFilter.and("status", "=", "C");
		bomFilter.and("enable", "=", "1");
		DynamicObjectCollection bomSettingInfoList = QueryServiceHelper.query("cad_bomsetting", "bom", new QFilter[] {filter, bomFilter});
		List<Object> bomIds = DynamicObjectHelper.getFieldList(bomSettingInfoList, "bom");
		bomFilter = new QFilter("id", "in", bomIds);
		List<String> coMaterialKeycols = new ArrayList<>(10);
		DynamicObjectCollection bomInfoList = QueryServiceHelper.query("cad_costbom", "copentry.copentrykeycol copentrykeycol", new QFilter[] {bomFilter});
		for (DynamicObject dynamicObject : bomInfoList) {
			coMaterialKeycols.add(dynamicObject.getString("copentrykeycol"));
		}
		return coMaterialKeycols;
	}

	/**
	 * 一次性调分析bom结构的接口，获取默认选配好的bom展开
	 *
	 * @param calcParam 核算参数
	 * @param manuOrg 生产组织
	 * @param materialIds 配置件
	 * @param calcDate 核算日期
	 */
	private void getConfigBomInfoJsStrExt(StandCostCalcParam calcParam, Long manuOrg, Set<Long> materialIds, Date calcDate) {
		// An empty set returns before any service call.
		if (CadEmptyUtils.isEmpty(materialIds)) {
			return;
		}
		// Builds one request item per material, all with the same org.
		JSONArray array = new JSONArray();
        for (Long materialId : materialIds) {
            JSONObject json = new JSONObject();
            json.put("material", materialId);
            json.put("org", manuOrg);
            array.add(json);
        }

		Set<Long> hasConfigMaterialId = Sets.newHashSetWithExpectedSize(16);
		List<Long> configCodeIds = new ArrayList<>();
		try {
			logger.info("调用接口，获取默认配置号开始。参数：生产组织：{}，物料：{}。", manuOrg, materialIds);

			// The service returns JSON whose data array lists a material and a config id per item.
			// A missing data array ends the method with no BOMs and no missing-config log.
			String jsonObjectString = (String)DispatchServiceHelper.invokeService("zhny.mmc.pdm.servicehelper", "pdm", "ConfigCodeSearchService", "getDefaultConfigCode", new Object[] {array.toString()});
			logger.info("调用接口，获取默认配置号结束。接口返回结果：{}", jsonObjectString);
			JSONObject jsonObject = JSONObject.parseObject(jsonObjectString);

			JSONArray configList = (JSONArray)jsonObject.get("data");
			if (configList == null) {
				return;
			}
			for (int i = 0; i < configList.size(); i++) {
				JSONObject config = (JSONObject)configList.get(i);
				// A row without an id still marks its material as having a config, so that
				// material is not logged as missing.
				Long configId = (Long)config.get("id");
				hasConfigMaterialId.add(config.getLong("material"));
				if (CadEmptyUtils.isEmpty(configId)) {
					continue;
				}
				configCodeIds.add(configId);
			}

			logger.info("调用接口，获取默认配置号完成。配置号：{}", configCodeIds);
		} catch (NumberFormatException e) {
			logger.error("调用接口，获取默认配置号失败。", e);
			throw new KDBizException(ResManager.loadKDString("调用获取默认配置号接口失败。","BOMExpand_13", "macc-cad-algox", new Object[0]));
		}

		// The ids left here had no row in the response at all.
		materialIds.removeAll(hasConfigMaterialId);
		logger.info("BOMExpand hasConfigMaterialId:{}", hasConfigMaterialId);
		logger.info("BOMExpand materialIds:{}", materialIds);
		if (!materialIds.isEmpty()) {
			logErrorMaterialInfoForConfig(materialIds, ResManager.loadKDString("物料“%s”没有获取到默认配置号。","BOMExpand_14", "macc-cad-algox", new Object[0]));
		}

		if (CadEmptyUtils.isEmpty(configCodeIds)) {
			return;
		}

		// 校验默认配置号数量是否超过上限
		int size = CadBgParamUtils.getCadParamForInt("configBomMaxSize", 20_000);
		if (configCodeIds.size() > size) {
			throw new KDBizException(ResManager.loadKDString("当前卷算物料获取默认的配置号超过%s个，请重新选择。","BOMExpand_15", "macc-cad-algox", new Object[] {size}));
		}
		logger.info("获取配置bom总数量,{}", configCodeIds.size());

		Set<Long> failMatId = Sets.newHashSetWithExpectedSize(16);

		// 使用dataset分组来获取BOM结果
		int[] count = {1};
		// Null is put first so the org is present in the map even when no BOM JSON is parsed.
		calcParam.getManuOrgConfigBomInfoDataSet().put(manuOrg, null); // 初始化，保证所有的生产组织都是有值的
		int partitionSize = CadBgParamUtils.getCadParamForInt("configBomPartitionSize", 200);
		// Batches hold 200 codes by default, so 450 codes give 200, 200 and 50. The count is kept
		// in an array so the lambda can update it.
		List<List<Long>> partition = Lists.partition(configCodeIds, partitionSize);
		partition.forEach(configCodeIdSubList -> {
			logger.info("解析第{}批bom结构开始。", count[0]);

			List<String> configBomInfoJsStrExts = kd.macc.cad.common.helper.StdCalculateHelper.getConfigBomInfoJsStrNew(manuOrg, configCodeIdSubList, calcDate, false, failMatId);
			for (String configBomInfoJsStrExt : configBomInfoJsStrExts) {
				if (CadEmptyUtils.isEmpty(configBomInfoJsStrExt))
					continue;

				List<Object[]> objects = AnalysisBOMStructHelper.analysisBOMResultExt(calcParam, configBomInfoJsStrExt);
				DataSet configBomDataSet = AnalysisBOMStructHelper.creatConfigBomDataSet(objects);
				// The first data set for the org is de-duplicated. Later ones are unioned onto it.
				if (calcParam.getManuOrgConfigBomInfoDataSet().get(manuOrg) == null) {
					calcParam.getManuOrgConfigBomInfoDataSet().put(manuOrg, configBomDataSet.distinct());
				} else {
					DataSet dataSet = calcParam.getManuOrgConfigBomInfoDataSet().get(manuOrg).union(configBomDataSet);
					calcParam.getManuOrgConfigBomInfoDataSet().put(manuOrg, dataSet);
				}
			}

			logger.info("解析第{}批bom结构结束。", count[0]);
			count[0]++;
		});

		if (failMatId.size() > 0) {
			logErrorMaterialInfoForConfig(failMatId, ResManager.loadKDString("物料“%s”没有获取到选配清单。","BOMExpand_12", "macc-cad-algox", new Object[0]));
		}
	}

	// 根据物料获取编码打印日志
	private void logErrorMaterialInfoForConfig(Set<Long> materialIds, String msg) {
		// Material names are joined as number/name with 、 and placed at the %s in msg.
		QFilter qf = new QFilter("id", "in", materialIds);
		DataSet ds = QueryServiceHelper.queryDataSet("macc-cad.BOMExpand", "bd_material", "number,name", qf.toArray(), null);
		StringBuilder matMsg = new StringBuilder();
		while (ds.hasNext()) {
			Row row = ds.next();
			String number = row.getString("number");
			String name = row.getString("name");
			if (matMsg.length() == 0) {
				matMsg.append(number).append('/').append(name);
			} else {
				matMsg.append('、').append(number).append('/').append(name);
			}
		}
		ds.close();

		logger.info("调用接口，获取默认配置号完成。物料：{}，没有获取到选配清单。", matMsg);
		// Goes to the business logger under the default-config title, because the flag is TRUE.
		write2LogCustom(ResManager.loadKDString("默认配置号卷算","BOMExpand_16", "macc-cad-algox", new Object[0]), String.format(msg, matMsg), Boolean.TRUE);
	}

	/**
	 * 处理选中的物料或者物料分组
	 *
	 * @param scopeType
	 *            核算范围
	 * @param matEntryInfos
	 *            物料信息
	 * @param matGroupStdId
	 *            物料分组标准ID
	 */
	private Map<Integer, List<Material>> getScopeTypeAndMaterials(Long costTypeId, int scopeType, List<String> matEntryInfos, Long matGroupStdId, Boolean configMat, Date calcDate,
			Boolean startRuleCalc) {
		// Only scope type 1 fills the list, from direct entries plus group members. Any other type
		// maps to an empty list.
		Map<Integer, List<Material>> scopeTypeAndMaterials = new HashMap<>(16);
		List<Material> materials = new ArrayList<>(200);
		// 按物料卷算
		if (scopeType == 1) {
			// 获取物料信息
			materials.addAll(getMaterials(matEntryInfos));

			// 物料分组
			materials.addAll(getMaterialByGroupIds(costTypeId, matEntryInfos, matGroupStdId, configMat, calcDate, startRuleCalc));
		}
		scopeTypeAndMaterials.put(scopeType, materials);
		return scopeTypeAndMaterials;
	}

	/**
	 * 获取物料信息
	 *
	 * @param matEntryInfos 物流信息list 格式：物料id@辅助属性id@计价配置号id@跟踪号id@项目号@批号@物料管理类型@物料分组id
	 * @return list materials
	 */
	private List<Material> getMaterials(List<String> matEntryInfos) {
		List<Material> materials = new ArrayList<>(matEntryInfos.size());
		if (CadEmptyUtils.isEmpty(matEntryInfos)) {
			return materials;
		}
		for (String matEntryInfo : matEntryInfos) {
			// Empty parts leave the defaults. An aux property sets both the use and the
			// affects-price flags.
			String[] split = matEntryInfo.split("@");
			if (CadEmptyUtils.isEmpty(split[0])) {
				continue;
			}
			Material material = new Material();
			material.setMaterialId(Long.parseLong(split[0]));
			if (!CadEmptyUtils.isEmpty(split[1])) {
				material.setIsuseauxpty(true);
				material.setAffectPrice(true);
				material.setMaterialAuxPropId(Long.parseLong(split[1]));
			}
			if (!CadEmptyUtils.isEmpty(split[2])) {
				material.setConfiguredcode(Long.parseLong(split[2]));
			}
			if (!CadEmptyUtils.isEmpty(split[3])) {
				material.setTracknumber(Long.parseLong(split[3]));
			}
			if (!CadEmptyUtils.isEmpty(split[4])) {
				material.setProject(Long.parseLong(split[4]));
			}

			if (!CadEmptyUtils.isEmpty(split[5])) {
				material.setLot(split[5]);
			}
			String matcalcprop = split[6];
			// B marks a bought-in material. setKeycol is called after every field above is set.
			if ("B".equals(matcalcprop)) {
				material.setPurPrice(Boolean.TRUE);
			}
			material.setMaterialAttr(matcalcprop);
			material.setKeycol();
			materials.add(material);
		}
		return materials;
	}

	/**
	 * 根据物料分组信息，查询物料信息
	 *
	 * @param costTypeId Mn成本模型
	 * @param matEntryInfos 物流信息list 格式：物料id@辅助属性id@计价配置号id@跟踪号id@项目号@批号@物料管理类型@物料分组id
	 * @param matGroupStdId 物料分组标准id
	 * @param configMat 是否仅配置件
	 * @param startRuleCalc 启用卷算BOM规则设置
	 * @return [筛选出的物料信息 ]
	 */
	private List<Material> getMaterialByGroupIds(Long costTypeId, List<String> matEntryInfos, Long matGroupStdId, Boolean configMat, Date calcDate, Boolean startRuleCalc) {
		List<Material> materials = new ArrayList<>();
		if (CadEmptyUtils.isEmpty(matEntryInfos)) {
			return materials;
		}
		// The group standard is loaded from the cache and passed to the group member lookup.
		DynamicObject matGroupStd = BusinessDataServiceHelper.loadSingleFromCache(matGroupStdId, "bd_materialgroupstandard");
		DynamicObjectCollection matGroupItems = new DynamicObjectCollection();
		// 物料分组信息
		List<Long> matGroupIds = new ArrayList<>(10);
		for (String matEntryInfo : matEntryInfos) {
			String[] split = matEntryInfo.split("@");
			// Only entries with a group id in the eighth part contribute.
			if (CadEmptyUtils.isEmpty(split[7])) {
				continue;
			}
			matGroupIds.add(Long.parseLong(split[7]));
		}
		DynamicObject[] dyos = BusinessDataServiceHelper.load(matGroupIds.toArray(), EntityMetadataCache.getDataEntityType("bd_materialgroup"));
		matGroupItems.addAll(Arrays.asList(dyos));
		if (CadEmptyUtils.isEmpty(matGroupItems)) {
			return materials;
		}
		// 根据物料分组找到符合条件的所有物料信息
		Set<Long> classifiedMaterialIds = MaterialGroupHelper.getClassifiedMaterialId(matGroupItems, false, matGroupStd);
		// 仅配置件才将主物料转化为配置件，非配置跟踪号核算时，也是获取主物料，不需要转化为详细物料，直接用展开的物料即可
		classifiedMaterialIds = getDetailMatIds(classifiedMaterialIds, configMat);
		// 查询bom维护表数据，过滤条件为成本类型、状态、物料
		QFilter filter = new QFilter("costtype", "=", costTypeId);
		filter.and("status", "=", "C");
		QFilter matFilter = new QFilter("material", "in", classifiedMaterialIds);

		// 获取物料管理类型，物料分组中的物料按卷算时，保留所需要的字段，用于后续分组筛选
		Set<Long> productOrgs = StdCalculateHelper.getProductOrgsByImitateCostType(costTypeId, calcDate);
		Map<Long, String> matInfoMap = getMatInfoMap(productOrgs, classifiedMaterialIds);
		// In rule mode, each bare material id gets its management type from manufacturing info, or
		// B when none is found. Otherwise there is one material per BOM setting row with status C,
		// carrying its full dimensions.
		if (startRuleCalc) {
			// 采用卷算规则卷算，则物料分组只取其中的物料，而BOM规则设置中的物料分组，则按规则重新分组
			for (Long classifiedMaterialId : classifiedMaterialIds) {
				Material material = new Material();
				material.setMaterialId(classifiedMaterialId);
				material.setMaterialAttr(matInfoMap.get(classifiedMaterialId) == null ? "B" : matInfoMap.get(classifiedMaterialId));
				if ("B".equals(material.getMaterialAttr())) {
					material.setPurPrice(Boolean.TRUE);
				}
				material.setKeycol();
				materials.add(material);
			}
		} else {
			// 获取成品物料
			DynamicObjectCollection bomSettingInfoList = QueryServiceHelper.query("cad_bomsetting", "material.id material,bomversion.id matversion,"
					+ "auxprop.id auxpty,configuredcode,tracknumber,project,lot,"
					+ "matcalcprop,material.isuseauxpty isuseauxpty,material.auxptyentry.isaffectprice isaffectprice,"
					+ "material.isenablematerialversion isenablematerialversion", new QFilter[] {filter, matFilter});
			for (DynamicObject dynamicObject : bomSettingInfoList) {
				Material material = toMaterial(dynamicObject);
				// 获取物料管理类型
				String matcalcprop = dynamicObject.getString("matcalcprop");
				material.setMaterialAttr(matcalcprop);
				if ("B".equals(matcalcprop)) {
					material.setPurPrice(Boolean.TRUE);
				}
				materials.add(material);
			}
		}

		return materials;
	}

	/**
	 * 按配置属性筛选物料，并转化为主物料ID
	 *
	 * @param classifiedMaterialIds 物料id集合
	 * @param configMat             只选中配置件
	 */
	private Set<Long> getDetailMatIds(Set<Long> classifiedMaterialIds, Boolean configMat) {
		QFilter idFilter = new QFilter("id", "in", classifiedMaterialIds);
		// Config property 2 is selected for configured-only runs, and 1 or 3 otherwise. Results
		// are mapped to master ids.
		if (configMat) {
			idFilter.and(new QFilter("configproperties", "=", "2"));
		} else {
			idFilter.and(new QFilter("configproperties", "in", new String[] {"1", "3"}));
		}
		DynamicObjectCollection results = QueryServiceHelper.query("bd_material", "masterid", new QFilter[] {idFilter});
		Set<Long> matIds = new HashSet<>(200);
		for (DynamicObject result : results) {
			matIds.add(result.getLong("masterid"));
		}
		return matIds;
	}

	/**
	 * 获取指定物料的管理类型
	 *
	 * @param productOrgs 生产组织Ids
	 * @param ids         物料范围
	 * @return 物料明细信息
	 */
	private Map<Long, String> getMatInfoMap(Set<Long> productOrgs, Set<Long> ids) {
		QFilter orgFilter = new QFilter("createorg", "in", productOrgs);
		// Rows of the product orgs, or rows with control strategy 5, qualify. Any other attribute
		// value maps to B, and when several rows share a master id, the last one read wins.
		orgFilter.or(new QFilter("ctrlstrategy", "=", "5"));
		QFilter matInfoFilter = new QFilter("masterid", "in", ids);
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter enableFilter = new QFilter("enable", "=", "1");
		DynamicObjectCollection results =
				QueryServiceHelper.query("bd_materialmftinfo", "masterid,materialattr", new QFilter[] {orgFilter, matInfoFilter, statusFilter, enableFilter});
		Map<Long, String> matInfoMap = new HashMap<>(16);
		for (DynamicObject result : results) {
			String materialAttr = result.getString("materialattr");
			if ("10030".equals(materialAttr)) {
				matInfoMap.put(result.getLong("masterid"), "A");

			} else if ("10040".equals(materialAttr)) {
				matInfoMap.put(result.getLong("masterid"), "B");

			} else if ("10050".equals(materialAttr)) {
				matInfoMap.put(result.getLong("masterid"), "C");

			} else if ("10020".equals(materialAttr)) {
				matInfoMap.put(result.getLong("masterid"), "D");

			} else {
				matInfoMap.put(result.getLong("masterid"), "B");
			}
		}
		return matInfoMap;
	}

	private Material toMaterial(DynamicObject dyo) {
		Material material = new Material();
		material.setMaterialId(dyo.getLong("material"));
		material.setConfiguredcode(dyo.getLong("configuredcode"));
		material.setIsuseauxpty(dyo.getBoolean("isuseauxpty"));
		material.setAffectPrice(dyo.getBoolean("isaffectprice"));
		// The aux property is kept only when the material uses it and it affects price. Otherwise
		// it stays unset.
		if (material.isIsuseauxpty() && material.isAffectPrice()) {
			material.setMaterialAuxPropId(dyo.getLong("auxpty"));
		}
		material.setTracknumber(dyo.getLong("tracknumber"));
		material.setLot(dyo.getString("lot"));
		material.setProject(dyo.getLong("project"));
		material.setKeycol();
		return material;
	}
}
