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
            this.tree = new Parser().parseExpr(text.replace("@", "").replace("#", HASH));
        } catch (RuntimeException e) {
            throw new ParseException(text, e);
        }
    }

    public boolean isWellFormatted() {
        return tree != null;
    }

    public Object execute(ExprContext ctx) {
        return tree.eval(ctx);
    }

    @Override
    public String toString() {
        return text;
    }
}
