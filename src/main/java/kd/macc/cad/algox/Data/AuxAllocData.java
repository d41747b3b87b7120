package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One merged entry of a basic allocation bill built from auxiliary-production rows: the summed
 * amount of an expense item, with its cost driver and base unit. comExpenseitem is set on
 * parallel entries only (the comprehensive expense item they belong to).
 */
public class AuxAllocData implements Serializable {
    private static final long serialVersionUID = 1L;

    private BigDecimal amount;
    private Long baseUnit;
    private Long costdriver;
    private Long expenseitem;
    private Long comExpenseitem;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Long getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(Long baseUnit) {
        this.baseUnit = baseUnit;
    }

    public Long getCostdriver() {
        return costdriver;
    }

    public void setCostdriver(Long costdriver) {
        this.costdriver = costdriver;
    }

    public Long getExpenseitem() {
        return expenseitem;
    }

    public void setExpenseitem(Long expenseitem) {
        this.expenseitem = expenseitem;
    }

    public Long getComExpenseitem() {
        return comExpenseitem;
    }

    public void setComExpenseitem(Long comExpenseitem) {
        this.comExpenseitem = comExpenseitem;
    }
}
