package kd.bos.algo.expr;

import java.util.List;

/**
 * Part of the stand-in for the host platform's DataSet engine: one item of a select list,
 * {@code expr}, {@code expr AS alias}, {@code expr as alias} or {@code expr alias}. An item
 * without alias is named by its column name (dots included) or, for another expression, by its
 * text.
 */
public final class SelectItem {

    private final Expr expr;
    private final String name;

    SelectItem(Expr expr, String name) {
        this.expr = expr;
        this.name = name;
    }

    public static SelectItem of(Expr expr, String name) {
        return new SelectItem(expr, name);
    }

    /** Parses a comma-separated select list such as {@code "a, b as c, 0L x, case when ... end d"}. */
    public static List<SelectItem> parseList(String text) {
        return new Parser(text).selectList();
    }

    public Expr getExpr() {
        return expr;
    }

    /** The output column name. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return expr + " " + name;
    }
}
