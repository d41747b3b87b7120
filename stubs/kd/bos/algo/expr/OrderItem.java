package kd.bos.algo.expr;

import java.util.List;

/**
 * Part of the stand-in for the host platform's DataSet engine: one sort key, {@code expr [asc|desc]}.
 */
public final class OrderItem {

    private final Expr expr;
    private final boolean descending;

    OrderItem(Expr expr, boolean descending) {
        this.expr = expr;
        this.descending = descending;
    }

    /** Parses a comma-separated list such as {@code "material,auxpty desc"}. */
    public static List<OrderItem> parseList(String text) {
        return new Parser(text).orderList();
    }

    public Expr getExpr() {
        return expr;
    }

    public boolean isDescending() {
        return descending;
    }
}
