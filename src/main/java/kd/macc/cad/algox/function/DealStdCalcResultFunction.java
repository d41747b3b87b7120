/*
 * Flattens a bill-of-material expansion within one reduce group by removing virtual-part rows
 * (material attribute D with data type 4 at a nonzero level) and lifting their children into the
 * place of the row that owns them. reduce buffers every row and indexes the virtual rows by parent
 * path plus keycol. It then hands each owning row to eliminateVirtualMat, which walks nested
 * virtual levels and collects scaled copies of the leaf rows. A final pass drops virtual entry ids
 * from each surviving row's tree path and lowers its level by one per dropped id.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.algox.utils.CadEmptyUtils;

public class DealStdCalcResultFunction extends GroupReduceFunction {

    /**
     * Layout shared by input and output rows; every field index is looked up in it by name, so it
     * must contain id, keycol, materialattr, subkeycol1, datatype1, qty1, entrybomid1,
     * entrylevel1, entrytreepath1, stdprice1 and entrystdqty1.
     */
    private RowMeta rowMeta;

    public DealStdCalcResultFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {
        // 目标行
        List<RowX> targetRows = new ArrayList<>(10);

        // 用来处理的目标行
        List<RowX> dealTargetRows = new ArrayList<>(10);

        // 字段索引
        int idIndex = this.rowMeta.getFieldIndex("id");
        int keycolIndex = this.rowMeta.getFieldIndex("keycol");
        int materialattrIndex = this.rowMeta.getFieldIndex("materialattr");// 物料属性
        int subKeycolIndex = this.rowMeta.getFieldIndex("subkeycol1");
        int datatypeIndex = this.rowMeta.getFieldIndex("datatype1");

        int qtyIndex = this.rowMeta.getFieldIndex("qty1");
        int entrybomidIndex = this.rowMeta.getFieldIndex("entrybomid1");

        int entrylevelIndex = this.rowMeta.getFieldIndex("entrylevel1");
        int entrytreepathIndex = this.rowMeta.getFieldIndex("entrytreepath1");

        // 处理临时结果
        Map<String, List<RowX>> virtualResultMap = new HashMap<>(16);
        // 临时结果的子，加路径，作为判断标准，有的话就要剔除
        Set<Long> virtualMatBomIds = new HashSet<>(10);
        for (RowX rowX : iter) {
            // 等级为0的是本身
            int level = rowX.getInteger(entrylevelIndex);
            // Level 0 is the top row itself and is never recorded as virtual.
            if (level != 0) {
                String treepath = rowX.getString(entrytreepathIndex);
                // 每个树路径中只有最后是存在父结构分录内码，结构分录内码，子结构分录内码
                if (treepath.contains("@")) {
                    // Dropping the last segment gives the parent's path, e.g. 100@200@300 becomes
                    // 100@200; a path with no @ is kept whole.
                    treepath = treepath.substring(0, treepath.lastIndexOf("@"));
                }

                String keycol = rowX.getString(keycolIndex);
                String materialAttr = rowX.getString(materialattrIndex);
                // 虚拟件、虚拟结构类型 -> D（虚拟件）、4（虚拟结构）
                if ("D".equals(materialAttr) && "4".equals(rowX.getString(datatypeIndex))) {
                    // 虚拟类型物料的子的结构分录内码要剔除
                    // 先记录，后面循环的时候剔除在虚拟物料下的子
                    virtualMatBomIds.add(rowX.getLong(entrybomidIndex));
                    // Virtual rows are grouped under parent path plus their keycol, e.g. path
                    // 100@200 and keycol K give key 100@200K; the owning row later finds this list
                    // through its own full path plus subkeycol1.
                    virtualResultMap.computeIfAbsent(treepath + keycol, p -> new ArrayList<>()).add(rowX);
                }
            }
            dealTargetRows.add(rowX);
        }

        // 没有虚拟类型物料
        if (CadEmptyUtils.isEmpty(virtualResultMap)) {
            // 特殊地，这里的遍历是因为迭代循环只能遍历一次
            for (RowX rowX : dealTargetRows) {
                collector.collect(rowX);
            }
            return;
        }

        // 剔除虚拟物料
        for (RowX rowX : dealTargetRows) {
            Long id = rowX.getLong(idIndex);
            String treepath = rowX.getString(entrytreepathIndex);
            String subKeycol = rowX.getString(subKeycolIndex);
            BigDecimal qty = rowX.getBigDecimal(qtyIndex);

            // A row owns virtual children when its own full path plus subkeycol1 equals a key
            // built in the first pass from a child's parent path plus keycol.
            String key = treepath + subKeycol;
            // 虚拟行只通过替换其父行的展开结果输出
            if (rowX.getInteger(entrylevelIndex) != 0 && "D".equals(rowX.getString(materialattrIndex))
                    && "4".equals(rowX.getString(datatypeIndex))) {
                continue;
            }
            // The owning row itself is not collected; only the expanded leaves below its virtual
            // children take its place.
            if (virtualResultMap.containsKey(key)) {
                // 剔除封禁路径下的所有物料
                eliminateVirtualMat(key, id, targetRows, virtualResultMap);
            } else {
                // 其他数据保持原样
                targetRows.add(rowX);
            }
        }

        // 因为剔除了虚拟物料，所有虚拟物料内的物料层级全部减一，再次处理
        for (RowX targetRow : targetRows) {
            String path = targetRow.getString(entrytreepathIndex);
            // The check is a plain substring search on the path text, and only rows for which it
            // succeeds are rewritten.
            if (isContainsVirtualBomid(path, virtualMatBomIds)) {
                resetPathLevel(targetRow, path, virtualMatBomIds);

            }
            collector.collect(targetRow);
        }
    }

    /**
     * 减少路径层级
     */
    private void resetPathLevel(RowX rowX, String path, Set<Long> virtualMatBomIds) {

        // An empty path is left as is; otherwise every segment must parse as a long, or
        // Long.parseLong throws.
        if (CadEmptyUtils.isEmpty(path)) {
            return;
        }
        int entrytreepathIndex = this.rowMeta.getFieldIndex("entrytreepath1");
        int entrylevelIndex = this.rowMeta.getFieldIndex("entrylevel1");

        int level = rowX.getInteger(entrylevelIndex);

        // Each segment that is a virtual entry id is removed and costs one level, e.g. path
        // 10@20@30 with virtual id 20 and level 3 becomes 10@30 at level 2.
        String[] split = path.split("@");
        String newPath = "";
        for (String s : split) {
            if (!virtualMatBomIds.contains(Long.parseLong(s))) {
                if (CadEmptyUtils.isEmpty(newPath)) {
                    newPath = s;
                } else {
                    newPath = newPath + "@" + s;
                }
            } else {
                level -= 1;
            }

        }
        // The row is changed in place, so the caller collects the updated values.
        rowX.set(entrytreepathIndex, newPath);
        rowX.set(entrylevelIndex, level);

    }

    /**
     * 判断是否包括虚拟路径
     */
    private Boolean isContainsVirtualBomid(String path, Set<Long> virtualMatBomIds) {
        if (CadEmptyUtils.isEmpty(virtualMatBomIds)) {
            return false;
        }

        for (Long virtualMatBomId : virtualMatBomIds) {
            if (path.contains(String.valueOf(virtualMatBomId))) {
                return true;
            }
        }
        return false;
    }
    /**
     * 剔除封禁路径下的所有物料
     */
    private void eliminateVirtualMat(String treepathKeycolStr, Long id, List<RowX> targetRows,
                                     Map<String, List<RowX>> virtualResultMap) {
        List<RowX> rowXs = virtualResultMap.get(treepathKeycolStr);
        if (CadEmptyUtils.isEmpty(rowXs)) {
            return;
        }
        int idIndex = this.rowMeta.getFieldIndex("id");
        int subKeycolIndex = this.rowMeta.getFieldIndex("subkeycol1");
        int qtyIndex = this.rowMeta.getFieldIndex("qty1");
        int stdpriceIndex = this.rowMeta.getFieldIndex("stdprice1");
        int entrystdqtyIndex = this.rowMeta.getFieldIndex("entrystdqty1");
        int entrytreepathIndex = this.rowMeta.getFieldIndex("entrytreepath1");

        for (RowX rowX : rowXs) {
            String treepath = rowX.getString(entrytreepathIndex);
            String subKeycol = rowX.getString(subKeycolIndex);
            BigDecimal stdQty = rowX.getBigDecimal(entrystdqtyIndex);
            BigDecimal oldQty = rowX.getBigDecimal(qtyIndex);
            BigDecimal oldPrice = rowX.getBigDecimal(stdpriceIndex);

            String key = treepath + subKeycol;
            // A virtual row that itself owns virtual rows is expanded recursively, so chains of
            // virtual parts collapse until rows with no virtual children remain; the same
            // top-level id is passed down each level.
            if (virtualResultMap.containsKey(key) && !CadEmptyUtils.isEmpty(virtualResultMap.get(key))) {
                // 有的话继续下一级
                // 剔除封禁路径下的所有物料
                eliminateVirtualMat(key, id, targetRows, virtualResultMap);
            } else {
                // 没有子就保存结果，修改单据体标准数量,作为可执行路径,保存
                RowX newRowx = rowX.copy();
                // The copy carries the owning row's id in place of its own, while the virtual row
                // held in the map stays unchanged.
                newRowx.set(idIndex, id);
                // 数量 = 批量*数量
                newRowx.set(qtyIndex, stdQty.multiply(oldQty));
                // 单价 = 批量*单价
                newRowx.set(stdpriceIndex, stdQty.multiply(oldPrice));
                targetRows.add(newRowx);
            }
        }
    }

    /**
     * Output rows use the same layout as the input.
     */
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

}
