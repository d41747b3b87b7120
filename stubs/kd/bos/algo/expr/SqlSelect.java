package kd.bos.algo.expr;

import java.util.List;

/**
 * Part of the stand-in for the host platform's DataSet engine: the statement that
 * {@code DataSet.executeSql} takes, {@code select item, ... [group by expr, ...]} with no FROM.
 * An item may be {@code sum(expr)}.
 */
public final class SqlSelect {

    private final List<SelectItem> items;
    private final List<Expr> groupBy;

    SqlSelect(List<SelectItem> items, List<Expr> groupBy) {
        this.items = items;
        this.groupBy = groupBy;
    }

    public static SqlSelect parse(String text) {
        return new Parser(text).sqlSelect();
    }

    public List<SelectItem> getItems() {
        return items;
    }

    /** The group by keys; empty when there is no group by. */
    public List<Expr> getGroupBy() {
        return groupBy;
    }
}
