// Stand-in for the host platform's CRValByCondition: only what this module calls. One conditional
// value: the condition to meet and the formula that gives the value.
package kd.bos.entity.botp;

public class CRValByCondition {
    private CRCondition condition = new CRCondition();
    private CRFormula formula;

    public CRCondition getCondition() {
        return condition;
    }

    public void setCondition(CRCondition condition) {
        this.condition = condition;
    }

    public CRFormula getFormula() {
        return formula;
    }

    public void setFormula(CRFormula formula) {
        this.formula = formula;
    }
}
