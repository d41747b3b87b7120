package kd.macc.cad.algox.Data;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Outcome of the pre-calculation check: the expanded BOM nodes cached as one DataSet per batch,
 * and the shared-part map (key: BOM tree root id of a shared part, value: the tree root ids it is
 * used in).
 */
public class CheckResult {

    private List<DataSet> checkDataSetCaches;

    private Map<Long, Set<Long>> partBomInTrees;

    public List<DataSet> getCheckDataSetCaches() {
        return checkDataSetCaches;
    }

    public void setCheckDataSetCaches(List<DataSet> checkDataSetCaches) {
        this.checkDataSetCaches = checkDataSetCaches;
    }

    public Map<Long, Set<Long>> getPartBomInTrees() {
        return partBomInTrees;
    }

    public void setPartBomInTrees(Map<Long, Set<Long>> partBomInTrees) {
        this.partBomInTrees = partBomInTrees;
    }
}
