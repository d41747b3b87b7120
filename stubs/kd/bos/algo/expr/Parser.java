package kd.bos.algo.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;

/**
 * Part of the stand-in for the host platform's DataSet engine: lexer and recursive-descent parser
 * of the expression language.
 *
 * <pre>
 * item    := expr [ [AS] alias ]
 * expr    := and { (OR | '||') and }
 * and     := not { (AND | '&amp;&amp;') not }
 * not     := (NOT | '!') not | pred
 * pred    := sum [ cmp sum | [NOT] IN '(' expr {',' expr} ')' | IS [NOT] NULL | [NOT] LIKE sum ]
 * sum     := prod { ('+'|'-') prod }
 * prod    := unary { ('*'|'/'|'%') unary }
 * unary   := '-' unary | primary
 * primary := number | 'text' | TRUE | FALSE | NULL | CASE WHEN expr THEN expr {...} [ELSE expr] END
 *          | CAST '(' expr AS type ')' | CONCAT '(' expr {',' expr} ')' | SUM '(' expr ')'
 *          | name {'.' name} | '(' expr ')'
 * sql     := SELECT item {',' item} [GROUP BY expr {',' expr}]
 * </pre>
 * Words are keywords only where the grammar expects one, so {@code count}, {@code type},
 * {@code value}, {@code level}, {@code group} stay usable as column names.
 */
final class Parser {

    private static final int NUM = 0;
    private static final int STR = 1;
    private static final int WORD = 2;
    private static final int OP = 3;
    private static final int EOF = 4;

    private static final class Token {
        final int kind;
        final String text;
        final int start;
        final int end;

        Token(int kind, String text, int start, int end) {
            this.kind = kind;
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    private final String source;
    private final List<Token> tokens;
    private int pos;

    Parser(String source) {
        this.source = source;
        this.tokens = lex(source);
    }

    // ---------------------------------------------------------------- entry points

    Expr expression() {
        Expr e = or();
        expectEnd();
        return e;
    }

    List<SelectItem> selectList() {
        List<SelectItem> items = new ArrayList<>();
        do {
            items.add(item());
        } while (acceptOp(","));
        expectEnd();
        return items;
    }

    List<OrderItem> orderList() {
        List<OrderItem> items = new ArrayList<>();
        do {
            Expr e = or();
            boolean desc = false;
            if (isWord("desc")) {
                desc = true;
                pos++;
            } else if (isWord("asc")) {
                pos++;
            }
            items.add(new OrderItem(e, desc));
        } while (acceptOp(","));
        expectEnd();
        return items;
    }

    SqlSelect sqlSelect() {
        expectWord("select");
        List<SelectItem> items = new ArrayList<>();
        do {
            items.add(item());
        } while (acceptOp(","));
        List<Expr> groupBy = new ArrayList<>();
        if (isWord("group")) {
            pos++;
            expectWord("by");
            do {
                groupBy.add(or());
            } while (acceptOp(","));
        }
        expectEnd();
        return new SqlSelect(items, groupBy);
    }

    private SelectItem item() {
        int start = peek().start;
        Expr e = or();
        int end = tokens.get(pos - 1).end;
        String alias = null;
        if (isWord("as")) {
            pos++;
            alias = expect(WORD).text;
        } else if (peek().kind == WORD && !(isWord("group") && isWordAt(pos + 1, "by"))) {
            alias = next().text;
        }
        if (alias == null) {
            alias = e.columnName() != null ? e.columnName() : source.substring(start, end).trim();
        }
        return new SelectItem(e, alias);
    }

    // ---------------------------------------------------------------- expressions

    private Expr or() {
        Expr left = and();
        while (isWord("or") || isOp("||")) {
            pos++;
            left = new Expr.Logic(false, left, and());
        }
        return left;
    }

    private Expr and() {
        Expr left = not();
        while (isWord("and") || isOp("&&")) {
            pos++;
            left = new Expr.Logic(true, left, not());
        }
        return left;
    }

    private Expr not() {
        if (isWord("not") || isOp("!")) {
            pos++;
            return new Expr.Not(not());
        }
        return predicate();
    }

    private Expr predicate() {
        Expr left = sum();
        Token t = peek();
        if (t.kind == OP && isComparison(t.text)) {
            pos++;
            Expr right = sum();
            boolean equality = !t.text.startsWith("<") && !t.text.startsWith(">") || "<>".equals(t.text);
            if (equality && (isNullLiteral(left) || isNullLiteral(right))) {
                boolean not = "!=".equals(t.text) || "<>".equals(t.text);
                return new Expr.IsNull(isNullLiteral(left) ? right : left, not);
            }
            return new Expr.Compare(t.text, left, right);
        }
        if (isWord("is")) {
            pos++;
            boolean not = acceptWord("not");
            expectWord("null");
            return new Expr.IsNull(left, not);
        }
        boolean not = false;
        if (isWord("not") && (isWordAt(pos + 1, "in") || isWordAt(pos + 1, "like"))) {
            pos++;
            not = true;
        }
        if (acceptWord("in")) {
            expectOp("(");
            List<Expr> list = new ArrayList<>();
            do {
                list.add(or());
            } while (acceptOp(","));
            expectOp(")");
            return new Expr.In(left, list, not);
        }
        if (acceptWord("like")) {
            return new Expr.Like(left, sum(), not);
        }
        return left;
    }

    private Expr sum() {
        Expr left = product();
        while (isOp("+") || isOp("-")) {
            char op = next().text.charAt(0);
            left = new Expr.Arith(op, left, product());
        }
        return left;
    }

    private Expr product() {
        Expr left = unary();
        while (isOp("*") || isOp("/") || isOp("%")) {
            char op = next().text.charAt(0);
            left = new Expr.Arith(op, left, unary());
        }
        return left;
    }

    private Expr unary() {
        if (acceptOp("-")) {
            Expr operand = unary();
            if (operand instanceof Expr.Literal && ((Expr.Literal) operand).value instanceof Number) {
                return new Expr.Literal(Values.negate(((Expr.Literal) operand).value));
            }
            return new Expr.Negate(operand);
        }
        if (acceptOp("+")) {
            return unary();
        }
        return primary();
    }

    private Expr primary() {
        Token t = next();
        switch (t.kind) {
            case NUM:
                return Expr.number(t.text);
            case STR:
                return new Expr.Literal(t.text);
            case OP:
                if ("(".equals(t.text)) {
                    Expr e = or();
                    expectOp(")");
                    return e;
                }
                throw error("unexpected '" + t.text + "'", t);
            case WORD:
                return word(t);
            default:
                throw error("unexpected end", t);
        }
    }

    private Expr word(Token t) {
        String w = t.text.toLowerCase(Locale.ROOT);
        if ("true".equals(w) || "false".equals(w)) {
            return new Expr.Literal(Boolean.valueOf(w));
        }
        if ("null".equals(w)) {
            return new Expr.Literal(null);
        }
        if ("case".equals(w)) {
            return caseExpr();
        }
        if (!isOp("(")) {
            return new Expr.Name(t.text);
        }
        pos++;
        if ("cast".equals(w)) {
            Expr operand = or();
            expectWord("as");
            DataType target = typeName(expect(WORD));
            expectOp(")");
            return new Expr.Cast(operand, target);
        }
        List<Expr> args = new ArrayList<>();
        if (!isOp(")")) {
            do {
                args.add(or());
            } while (acceptOp(","));
        }
        expectOp(")");
        if ("concat".equals(w)) {
            return new Expr.Concat(args);
        }
        if ("sum".equals(w) && args.size() == 1) {
            return new Expr.Sum(args.get(0));
        }
        throw error("unknown function " + t.text, t);
    }

    private Expr caseExpr() {
        List<Expr> whens = new ArrayList<>();
        List<Expr> thens = new ArrayList<>();
        Expr otherwise = null;
        do {
            expectWord("when");
            whens.add(or());
            expectWord("then");
            thens.add(or());
        } while (isWord("when"));
        if (acceptWord("else")) {
            otherwise = or();
        }
        expectWord("end");
        return new Expr.Case(whens, thens, otherwise);
    }

    private DataType typeName(Token t) {
        switch (t.text.toLowerCase(Locale.ROOT)) {
            case "string":
            case "varchar":
                return DataType.StringType;
            case "long":
            case "bigint":
                return DataType.LongType;
            case "int":
            case "integer":
                return DataType.IntegerType;
            case "bigdecimal":
            case "decimal":
                return DataType.BigDecimalType;
            default:
                throw error("unknown type " + t.text, t);
        }
    }

    private static boolean isComparison(String op) {
        switch (op) {
            case "=":
            case "==":
            case "!=":
            case "<>":
            case "<":
            case "<=":
            case ">":
            case ">=":
                return true;
            default:
                return false;
        }
    }

    private static boolean isNullLiteral(Expr e) {
        return e instanceof Expr.Literal && ((Expr.Literal) e).value == null;
    }

    // ---------------------------------------------------------------- token helpers

    private Token peek() {
        return tokens.get(pos);
    }

    private Token next() {
        Token t = tokens.get(pos);
        if (t.kind != EOF) {
            pos++;
        }
        return t;
    }

    private boolean isWord(String word) {
        return isWordAt(pos, word);
    }

    private boolean isWordAt(int at, String word) {
        Token t = tokens.get(Math.min(at, tokens.size() - 1));
        return t.kind == WORD && t.text.equalsIgnoreCase(word);
    }

    private boolean isOp(String op) {
        Token t = peek();
        return t.kind == OP && t.text.equals(op);
    }

    private boolean acceptWord(String word) {
        if (isWord(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean acceptOp(String op) {
        if (isOp(op)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expectWord(String word) {
        if (!acceptWord(word)) {
            throw error("expected " + word, peek());
        }
    }

    private void expectOp(String op) {
        if (!acceptOp(op)) {
            throw error("expected '" + op + "'", peek());
        }
    }

    private Token expect(int kind) {
        Token t = next();
        if (t.kind != kind) {
            throw error("unexpected token", t);
        }
        return t;
    }

    private void expectEnd() {
        if (peek().kind != EOF) {
            throw error("unexpected '" + peek().text + "'", peek());
        }
    }

    private IllegalArgumentException error(String message, Token at) {
        return new IllegalArgumentException(message + " at position " + at.start + " in: " + source);
    }

    // ---------------------------------------------------------------- lexer

    private static final String[] OPERATORS = {"==", "!=", "<>", "<=", ">=", "&&", "||",
        "=", "<", ">", "+", "-", "*", "/", "%", "(", ")", ",", "!"};

    private static List<Token> lex(String s) {
        List<Token> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new IllegalArgumentException("unterminated string in: " + s);
                    }
                    char d = s.charAt(j);
                    if (d == '\'') {
                        if (j + 1 < n && s.charAt(j + 1) == '\'') {
                            sb.append('\'');
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    j++;
                }
                out.add(new Token(STR, sb.toString(), i, j + 1));
                i = j + 1;
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                int j = digits(s, i);
                if (j < n && s.charAt(j) == '.' && j + 1 < n && Character.isDigit(s.charAt(j + 1))) {
                    j = digits(s, j + 1);
                }
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                    int k = j + 1;
                    if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
                        k++;
                    }
                    if (k < n && Character.isDigit(s.charAt(k))) {
                        j = digits(s, k);
                    }
                }
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                    j++;
                }
                out.add(new Token(NUM, s.substring(i, j), i, j));
                i = j;
            } else if (Character.isJavaIdentifierStart(c)) {
                int j = i + 1;
                while (j < n) {
                    char d = s.charAt(j);
                    if (Character.isJavaIdentifierPart(d) && !Character.isWhitespace(d)) {
                        j++;
                    } else if (d == '.' && j + 1 < n && Character.isJavaIdentifierStart(s.charAt(j + 1))) {
                        j += 2;
                    } else {
                        break;
                    }
                }
                out.add(new Token(WORD, s.substring(i, j), i, j));
                i = j;
            } else {
                String op = null;
                for (String candidate : OPERATORS) {
                    if (s.startsWith(candidate, i)) {
                        op = candidate;
                        break;
                    }
                }
                if (op == null) {
                    throw new IllegalArgumentException("unexpected character '" + c + "' at position " + i + " in: " + s);
                }
                out.add(new Token(OP, op, i, i + op.length()));
                i += op.length();
            }
        }
        out.add(new Token(EOF, "", n, n));
        return out;
    }

    private static int digits(String s, int i) {
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        return i;
    }
}
