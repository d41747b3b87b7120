package kd.bos.algo.expr;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;

/**
 * Part of the stand-in for the host platform's DataSet engine: a parsed expression of the
 * DataSet expression language (filters, select items, addField, executeSql; also the ORM select
 * lists). Semantics:
 * <ul>
 * <li>arithmetic passes null through; {@code /} gives a BigDecimal (DECIMAL128) and null for x/0;</li>
 * <li>{@code x = null}, {@code x == null}, {@code x != null}, {@code x <> null} test for null; any
 * other comparison with a null operand is unknown (null), which a filter or a {@code when} takes
 * as false; and/or/not use three-valued logic and stop early;</li>
 * <li>numbers compare by value across Integer, Long and BigDecimal; strings exactly;</li>
 * <li>an integer literal is Integer when it fits, else Long; {@code 12L} is Long; a decimal
 * literal (exponents allowed) is BigDecimal.</li>
 * </ul>
 * {@link #type} works the result type out from the column types alone, before any row exists.
 */
public abstract class Expr {

    /** Parses one expression, e.g. {@code "case when qty > 0 then qty * 60 else 0 end"}. */
    public static Expr parse(String text) {
        return new Parser(text).expression();
    }

    /** The value of the expression over the scope's row. */
    public abstract Object eval(Scope scope);

    /** The type of the value, from the types of the scope's columns. */
    public abstract DataType type(Scope scope);

    /** True when the value is TRUE; null (unknown) and false are not. */
    public boolean test(Scope scope) {
        return Boolean.TRUE.equals(Values.toBoolean(eval(scope)));
    }

    /** The column name when the expression is a bare (possibly dotted) name, else null. */
    public String columnName() {
        return null;
    }

    /** Whether the expression is {@code sum(...)}, the aggregate of executeSql. */
    public boolean isSum() {
        return false;
    }

    /** The argument of {@code sum(...)}. */
    public Expr sumArgument() {
        throw new IllegalStateException("not sum(...): " + this);
    }

    static Object truth(boolean b) {
        return b ? Boolean.TRUE : Boolean.FALSE;
    }

    // ---------------------------------------------------------------- nodes

    static final class Literal extends Expr {
        final Object value;
        final DataType type;

        Literal(Object value) {
            this.value = value;
            this.type = Values.typeOf(value);
        }

        @Override
        public Object eval(Scope scope) {
            return value;
        }

        @Override
        public DataType type(Scope scope) {
            return type;
        }

        @Override
        public String toString() {
            return value instanceof String ? "'" + value + "'" : String.valueOf(value);
        }
    }

    static final class Name extends Expr {
        final String name;

        Name(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Scope scope) {
            return scope.get(name);
        }

        @Override
        public DataType type(Scope scope) {
            return scope.typeOf(name);
        }

        @Override
        public String columnName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class Negate extends Expr {
        final Expr operand;

        Negate(Expr operand) {
            this.operand = operand;
        }

        @Override
        public Object eval(Scope scope) {
            return Values.negate(operand.eval(scope));
        }

        @Override
        public DataType type(Scope scope) {
            return operand.type(scope);
        }

        @Override
        public String toString() {
            return "-" + operand;
        }
    }

    static final class Arith extends Expr {
        final char op;
        final Expr left;
        final Expr right;

        Arith(char op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Scope scope) {
            return Values.arith(op, left.eval(scope), right.eval(scope));
        }

        @Override
        public DataType type(Scope scope) {
            return Values.arithType(op, left.type(scope), right.type(scope));
        }

        @Override
        public String toString() {
            return "(" + left + " " + op + " " + right + ")";
        }
    }

    /** Comparisons; =, ==, !=, <> with a null literal operand are built as {@link IsNull}. */
    static final class Compare extends Expr {
        final String op;
        final Expr left;
        final Expr right;

        Compare(String op, Expr left, Expr right) {
            this.op = op;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Scope scope) {
            Object a = left.eval(scope);
            if (a == null) {
                return null;
            }
            Object b = right.eval(scope);
            if (b == null) {
                return null;
            }
            int c = Values.compare(a, b);
            switch (op) {
                case "=":
                case "==":
                    return truth(c == 0);
                case "!=":
                case "<>":
                    return truth(c != 0);
                case "<":
                    return truth(c < 0);
                case "<=":
                    return truth(c <= 0);
                case ">":
                    return truth(c > 0);
                default:
                    return truth(c >= 0);
            }
        }

        @Override
        public DataType type(Scope scope) {
            left.type(scope);
            right.type(scope);
            return DataType.BooleanType;
        }

        @Override
        public String toString() {
            return "(" + left + " " + op + " " + right + ")";
        }
    }

    static final class IsNull extends Expr {
        final Expr operand;
        final boolean not;

        IsNull(Expr operand, boolean not) {
            this.operand = operand;
            this.not = not;
        }

        @Override
        public Object eval(Scope scope) {
            return truth((operand.eval(scope) == null) != not);
        }

        @Override
        public DataType type(Scope scope) {
            operand.type(scope);
            return DataType.BooleanType;
        }

        @Override
        public String toString() {
            return "(" + operand + (not ? " is not null)" : " is null)");
        }
    }

    static final class In extends Expr {
        final Expr operand;
        final List<Expr> list;
        final boolean not;

        In(Expr operand, List<Expr> list, boolean not) {
            this.operand = operand;
            this.list = list;
            this.not = not;
        }

        @Override
        public Object eval(Scope scope) {
            Object a = operand.eval(scope);
            if (a == null) {
                return null;
            }
            boolean unknown = false;
            for (Expr e : list) {
                Object b = e.eval(scope);
                if (b == null) {
                    unknown = true;
                } else if (Values.compare(a, b) == 0) {
                    return truth(!not);
                }
            }
            return unknown ? null : truth(not);
        }

        @Override
        public DataType type(Scope scope) {
            operand.type(scope);
            return DataType.BooleanType;
        }

        @Override
        public String toString() {
            return "(" + operand + (not ? " not in " : " in ") + list + ")";
        }
    }

    /** {@code like}: % any run, _ one character, case-sensitive. */
    static final class Like extends Expr {
        final Expr operand;
        final Expr pattern;
        final boolean not;

        Like(Expr operand, Expr pattern, boolean not) {
            this.operand = operand;
            this.pattern = pattern;
            this.not = not;
        }

        @Override
        public Object eval(Scope scope) {
            Object a = operand.eval(scope);
            Object p = pattern.eval(scope);
            if (a == null || p == null) {
                return null;
            }
            return truth(toRegex(Values.toStr(p)).matcher(Values.toStr(a)).matches() != not);
        }

        static Pattern toRegex(String like) {
            StringBuilder regex = new StringBuilder();
            StringBuilder literal = new StringBuilder();
            for (char c : like.toCharArray()) {
                if (c == '%' || c == '_') {
                    if (literal.length() > 0) {
                        regex.append(Pattern.quote(literal.toString()));
                        literal.setLength(0);
                    }
                    regex.append(c == '%' ? ".*" : ".");
                } else {
                    literal.append(c);
                }
            }
            if (literal.length() > 0) {
                regex.append(Pattern.quote(literal.toString()));
            }
            return Pattern.compile(regex.toString(), Pattern.DOTALL);
        }

        @Override
        public DataType type(Scope scope) {
            operand.type(scope);
            pattern.type(scope);
            return DataType.BooleanType;
        }

        @Override
        public String toString() {
            return "(" + operand + (not ? " not like " : " like ") + pattern + ")";
        }
    }

    /** and / or in three-valued logic, stopping as soon as the result is known. */
    static final class Logic extends Expr {
        final boolean and;
        final Expr left;
        final Expr right;

        Logic(boolean and, Expr left, Expr right) {
            this.and = and;
            this.left = left;
            this.right = right;
        }

        @Override
        public Object eval(Scope scope) {
            Boolean a = Values.toBoolean(left.eval(scope));
            if (a != null && a != and) {
                return a;
            }
            Boolean b = Values.toBoolean(right.eval(scope));
            if (b != null && b != and) {
                return b;
            }
            return a == null || b == null ? null : truth(and);
        }

        @Override
        public DataType type(Scope scope) {
            left.type(scope);
            right.type(scope);
            return DataType.BooleanType;
        }

        @Override
        public String toString() {
            return "(" + left + (and ? " and " : " or ") + right + ")";
        }
    }

    static final class Not extends Expr {
        final Expr operand;

        Not(Expr operand) {
            this.operand = operand;
        }

        @Override
        public Object eval(Scope scope) {
            Boolean a = Values.toBoolean(operand.eval(scope));
            return a == null ? null : truth(!a);
        }

        @Override
        public DataType type(Scope scope) {
            operand.type(scope);
            return DataType.BooleanType;
        }

        @Override
        public String toString() {
            return "(not " + operand + ")";
        }
    }

    /** {@code case when c then v ... [else e] end}: the first true when wins; no else gives null. */
    static final class Case extends Expr {
        final List<Expr> whens;
        final List<Expr> thens;
        final Expr otherwise;

        Case(List<Expr> whens, List<Expr> thens, Expr otherwise) {
            this.whens = whens;
            this.thens = thens;
            this.otherwise = otherwise;
        }

        @Override
        public Object eval(Scope scope) {
            for (int i = 0; i < whens.size(); i++) {
                if (whens.get(i).test(scope)) {
                    return thens.get(i).eval(scope);
                }
            }
            return otherwise == null ? null : otherwise.eval(scope);
        }

        @Override
        public DataType type(Scope scope) {
            DataType type = DataType.NullType;
            for (int i = 0; i < whens.size(); i++) {
                whens.get(i).type(scope);
                type = Values.wider(type, thens.get(i).type(scope));
            }
            return otherwise == null ? type : Values.wider(type, otherwise.type(scope));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("case");
            for (int i = 0; i < whens.size(); i++) {
                sb.append(" when ").append(whens.get(i)).append(" then ").append(thens.get(i));
            }
            if (otherwise != null) {
                sb.append(" else ").append(otherwise);
            }
            return sb.append(" end").toString();
        }
    }

    /** {@code cast(x as String|Long|Integer|BigDecimal)}; null stays null. */
    static final class Cast extends Expr {
        final Expr operand;
        final DataType target;

        Cast(Expr operand, DataType target) {
            this.operand = operand;
            this.target = target;
        }

        @Override
        public Object eval(Scope scope) {
            Object v = operand.eval(scope);
            if (DataType.StringType.equals(target)) {
                return Values.toStr(v);
            }
            if (DataType.LongType.equals(target)) {
                return Values.toLong(v);
            }
            if (DataType.IntegerType.equals(target)) {
                return Values.toInteger(v);
            }
            return Values.toBigDecimal(v);
        }

        @Override
        public DataType type(Scope scope) {
            operand.type(scope);
            return target;
        }

        @Override
        public String toString() {
            return "cast(" + operand + " as " + target + ")";
        }
    }

    /** {@code concat(a, b, ...)}: the texts joined, a null counting as ''. */
    static final class Concat extends Expr {
        final List<Expr> args;

        Concat(List<Expr> args) {
            this.args = args;
        }

        @Override
        public Object eval(Scope scope) {
            StringBuilder sb = new StringBuilder();
            for (Expr e : args) {
                Object v = e.eval(scope);
                if (v != null) {
                    sb.append(Values.toStr(v));
                }
            }
            return sb.toString();
        }

        @Override
        public DataType type(Scope scope) {
            for (Expr e : args) {
                e.type(scope);
            }
            return DataType.StringType;
        }

        @Override
        public String toString() {
            return "concat" + args;
        }
    }

    /** {@code sum(x)}: only executeSql evaluates it, over a group. */
    static final class Sum extends Expr {
        final Expr operand;

        Sum(Expr operand) {
            this.operand = operand;
        }

        @Override
        public Object eval(Scope scope) {
            throw new IllegalStateException("sum(...) is an aggregate: " + this);
        }

        @Override
        public DataType type(Scope scope) {
            return Values.sumType(operand.type(scope));
        }

        @Override
        public boolean isSum() {
            return true;
        }

        @Override
        public Expr sumArgument() {
            return operand;
        }

        @Override
        public String toString() {
            return "sum(" + operand + ")";
        }
    }

    static Expr number(String text) {
        boolean isLong = text.endsWith("L") || text.endsWith("l");
        String digits = isLong ? text.substring(0, text.length() - 1) : text;
        if (isLong) {
            return new Literal(Long.parseLong(digits));
        }
        if (digits.indexOf('.') >= 0 || digits.indexOf('e') >= 0 || digits.indexOf('E') >= 0) {
            return new Literal(new BigDecimal(digits));
        }
        BigInteger value = new BigInteger(digits);
        if (value.bitLength() < 32) {
            return new Literal(value.intValue());
        }
        if (value.bitLength() < 64) {
            return new Literal(value.longValue());
        }
        return new Literal(new BigDecimal(value));
    }
}
