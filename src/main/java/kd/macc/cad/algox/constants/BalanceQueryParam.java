package kd.macc.cad.algox.constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query of the general ledger's account balances, sent to the ledger's BalanceService as the JSON
 * of its bean properties: orgId, currencyId, periodId, bookTypeId, substractPL, specialAccount,
 * accountAssgrp (account id to its lists of accounting dimensions, a null value meaning every
 * value of that dimension), selector and groupBy (the balance fields to return and to group by).
 */
public class BalanceQueryParam {

    private Long orgId;

    private Long currencyId;

    private Long periodId;

    private Long bookTypeId;

    private boolean substractPL;

    /**
     * No setter: always false.
     */
    private boolean specialAccount;

    private Map<Long, List<Map<String, Long>>> accountAssgrp = new HashMap<>(16);

    private List<String> selector = new ArrayList<>(16);

    private List<String> groupBy = new ArrayList<>(16);

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(Long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public boolean isSubstractPL() {
        return substractPL;
    }

    public void setSubstractPL(boolean substractPL) {
        this.substractPL = substractPL;
    }

    public boolean isSpecialAccount() {
        return specialAccount;
    }

    /**
     * Sets the dimension lists of one account, replacing any earlier ones. The list is kept as
     * given, not copied.
     */
    public void setAccountAssgrp(Long accountId, List<Map<String, Long>> assgrps) {
        accountAssgrp.put(accountId, assgrps);
    }

    public Map<Long, List<Map<String, Long>>> getAccountAssgrp() {
        return accountAssgrp;
    }

    /**
     * The list itself: callers add the field names to it.
     */
    public List<String> getSelector() {
        return selector;
    }

    /**
     * The list itself: callers add the field names to it.
     */
    public List<String> getGroupBy() {
        return groupBy;
    }
}
