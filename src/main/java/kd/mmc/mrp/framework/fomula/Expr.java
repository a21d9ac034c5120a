/*
 * Compiles formula text by first rewriting it with toParserText and then parsing it into a
 * kd.bos.algo expression tree. Any runtime error from parsing becomes a ParseException that
 * carries the original text. execute evaluates the tree against an ExprContext, which maps the
 * rewritten names back to parameter fields.
 */
package kd.mmc.mrp.framework.fomula;

import kd.bos.algo.sql.Parser;

/**
 * 公式: 比较、逻辑、算术运算及函数, 参数以 @参数名.字段名 引用(字段名可含#).
 */
public class Expr {

    static final String HASH = "__HASH__";

    private final String text;
    private final kd.bos.algo.sql.tree.Expr tree;

    public Expr(String text) throws ParseException {
        this.text = text;
        try {
            this.tree = new Parser().parseExpr(toParserText(text));
        } catch (RuntimeException e) {
            throw new ParseException(text, e);
        }
    }

    /**
     * 去掉参数引用的@, 字段名中的#换成解析器可接受的标记; 引号内的字面量保持原样.
     */
    private static String toParserText(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        // Zero means outside any quoted literal; otherwise it holds the quote character that will
        // close the literal.
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
                sb.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                sb.append(c);
            } else if (c == '#') {
                // For example "@requireData.qty#1 > 0" becomes "requireData.qty__HASH__1 > 0"; "#"
                // and "@" inside quotes are kept as they are.
                sb.append(HASH);
            } else if (c != '@') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean isWellFormatted() {
        return tree != null;
    }

    public Object execute(ExprContext ctx) {
        // The context is passed as the Row the tree reads named values from.
        return tree.eval(ctx);
    }

    @Override
    public String toString() {
        return text;
    }
}
