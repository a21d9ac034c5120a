// Stand-in for the host platform's CRFormula: only what this module calls. A formula's
// expression text.
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }
}
