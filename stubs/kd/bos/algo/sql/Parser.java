// Stand-in for the host platform's expression parser: fields, literals, function calls,
// comparisons, in (...), is [not] null, and/or/not and arithmetic.
package kd.bos.algo.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;

public class Parser {
    private String s;
    private int p;

    public Expr parseExpr(String text) {
        s = text;
        p = 0;
        Expr e = or();
        skip();
        if (p < s.length()) {
            throw new IllegalArgumentException("Unexpected '" + s.substring(p) + "' in " + text);
        }
        return e;
    }

    private Expr or() {
        Expr l = and();
        while (word("or")) l = new Expr("or", null, l, and());
        return l;
    }

    private Expr and() {
        Expr l = not();
        while (word("and")) l = new Expr("and", null, l, not());
        return l;
    }

    private Expr not() {
        return word("not") ? new Expr("not", null, not()) : cmp();
    }

    private Expr cmp() {
        Expr l = sum();
        if (word("is")) {
            boolean neg = word("not");
            if (!word("null")) throw new IllegalArgumentException("null expected in " + s);
            Expr e = new Expr("isnull", null, l);
            return neg ? new Expr("not", null, e) : e;
        }
        if (word("in")) {
            List<Expr> items = new ArrayList<>();
            items.add(l);
            expect('(');
            do items.add(sum()); while (sym(","));
            expect(')');
            return new Expr("in", null, items.toArray(new Expr[0]));
        }
        for (String op : new String[] { "<>", "!=", "<=", ">=", "=", "<", ">" }) {
            if (sym(op)) return new Expr(op.equals("!=") ? "<>" : op, null, l, sum());
        }
        return l;
    }

    private Expr sum() {
        Expr l = term();
        while (true) {
            if (sym("+")) l = new Expr("+", null, l, term());
            else if (sym("-")) l = new Expr("-", null, l, term());
            else return l;
        }
    }

    private Expr term() {
        Expr l = atom();
        while (true) {
            if (sym("*")) l = new Expr("*", null, l, atom());
            else if (sym("/")) l = new Expr("/", null, l, atom());
            else return l;
        }
    }

    private Expr atom() {
        skip();
        if (sym("(")) {
            Expr e = or();
            expect(')');
            return e;
        }
        char c = s.charAt(p);
        if (c == '\'' || c == '"') {
            int end = s.indexOf(c, p + 1);
            String v = s.substring(p + 1, end);
            p = end + 1;
            return new Expr("lit", v);
        }
        int start = p;
        if (Character.isDigit(c)) {
            while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) p++;
            return new Expr("lit", new BigDecimal(s.substring(start, p)));
        }
        while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_' || s.charAt(p) == '.')) p++;
        String name = s.substring(start, p);
        if (name.isEmpty()) throw new IllegalArgumentException("Unexpected '" + s.substring(p) + "' in " + s);
        if (name.equalsIgnoreCase("null")) return new Expr("lit", null);
        if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) return new Expr("lit", Boolean.valueOf(name));
        if (sym("(")) {
            List<Expr> args = new ArrayList<>();
            if (!sym(")")) {
                do args.add(or()); while (sym(","));
                expect(')');
            }
            return new UnresolvedFuncall(name, args.toArray(new Expr[0]));
        }
        return new UnresolvedAttribute(name);
    }

    private void skip() {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
    }

    private boolean sym(String t) {
        skip();
        if (s.startsWith(t, p)) {
            p += t.length();
            return true;
        }
        return false;
    }

    private boolean word(String w) {
        skip();
        int e = p + w.length();
        if (s.regionMatches(true, p, w, 0, w.length()) && (e == s.length() || !Character.isLetterOrDigit(s.charAt(e)))) {
            p = e;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!sym(String.valueOf(c))) throw new IllegalArgumentException("'" + c + "' expected in " + s);
    }
}
