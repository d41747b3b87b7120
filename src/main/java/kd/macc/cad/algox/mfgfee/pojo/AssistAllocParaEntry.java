package kd.macc.cad.algox.mfgfee.pojo;

import java.math.BigDecimal;

/**
 * One parallel entry of an auxiliary-production allocation bill, attached to its comprehensive
 * entry. ratio is the parallel amount's share of the comprehensive entry's amount.
 */
public class AssistAllocParaEntry {

    /**
     * Id of the allocation bill.
     */
    private Long id;

    /**
     * Id of the parallel entry.
     */
    private Long entryId;

    private int seq;

    private Long parExpenseItem;

    private BigDecimal parAllocAmount;

    private BigDecimal parAllocSum;

    private BigDecimal ratio;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getParExpenseItem() {
        return parExpenseItem;
    }

    public void setParExpenseItem(Long parExpenseItem) {
        this.parExpenseItem = parExpenseItem;
    }

    public BigDecimal getParAllocAmount() {
        return parAllocAmount;
    }

    public void setParAllocAmount(BigDecimal parAllocAmount) {
        this.parAllocAmount = parAllocAmount;
    }

    public BigDecimal getParAllocSum() {
        return parAllocSum;
    }

    public void setParAllocSum(BigDecimal parAllocSum) {
        this.parAllocSum = parAllocSum;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }
}
