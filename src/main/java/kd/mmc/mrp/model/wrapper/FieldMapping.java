/*
 * Mutable bean for one field mapping: source and target field names, a convert-type code, formula
 * and flex-metric strings, a null-value-match flag and a parsed Expr. DataMatchUtils reads from,
 * to, converttype, valueFormula and the flag, both to filter supply rows and to copy requirement
 * values into supply rows.
 */
package kd.mmc.mrp.model.wrapper;

import kd.mmc.mrp.framework.fomula.Expr;

/**
 * 字段映射: 源字段到目标字段, 取值类型, 取值公式.
 */
public class FieldMapping {
    private String from;
    private String to;
    /**
     * Compared as a string; the value "5" makes findSupplysUtil skip this mapping during
     * filtering.
     */
    private String converttype;
    private String formulaValue;
    private String flexMetricValue;
    /**
     * When true, findSupplysUtil matches null values for this mapping even if the caller did not
     * request it.
     */
    private boolean nullValueMatch;
    private Expr valueFormula;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getConverttype() {
        return converttype;
    }

    public void setConverttype(String converttype) {
        this.converttype = converttype;
    }

    public String getFormulaValue() {
        return formulaValue;
    }

    public void setFormulaValue(String formulaValue) {
        this.formulaValue = formulaValue;
    }

    public String getFlexMetricValue() {
        return flexMetricValue;
    }

    public void setFlexMetricValue(String flexMetricValue) {
        this.flexMetricValue = flexMetricValue;
    }

    public boolean isNullValueMatch() {
        return nullValueMatch;
    }

    public void setNullValueMatch(boolean nullValueMatch) {
        this.nullValueMatch = nullValueMatch;
    }

    public Expr getValueFormula() {
        return valueFormula;
    }

    public void setValueFormula(Expr valueFormula) {
        this.valueFormula = valueFormula;
    }
}
