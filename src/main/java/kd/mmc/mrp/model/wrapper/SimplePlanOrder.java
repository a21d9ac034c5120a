/*
 * Carries one plan order's id, current and previous numbers, exception number and message,
 * quantity, adjust and supply dates, an adjustment flag and a map of further order values. It has
 * plain accessors and a clone that builds a new instance field by field.
 */
package kd.mmc.mrp.model.wrapper;

import java.math.BigDecimal;
import java.util.HashMap;

public class SimplePlanOrder implements Cloneable{
    private String id;
    private String number;
    private String oldNumber;
    private String exceptionNumber;
    private String exceptionMsg;
    private BigDecimal qty;
    /**
     * Extra order values keyed by name; clone copies the map but shares its values.
     */
    private HashMap<String, Object> po;
    private Long adjustDate;
    private Long supplyDate;
    private Integer adjustFlag;
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }
    public String getExceptionNumber() {
        return exceptionNumber;
    }
    public void setExceptionNumber(String exceptionNumber) {
        this.exceptionNumber = exceptionNumber;
    }
    public String getExceptionMsg() {
        return exceptionMsg;
    }
    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }
    public BigDecimal getQty() {
        return qty;
    }
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
    public HashMap<String, Object> getPo() {
        return po;
    }
    public void setPo(HashMap<String, Object> po) {
        this.po = po;
    }
    public Long getAdjustDate() {
        return adjustDate;
    }
    public void setAdjustDate(Long adjustDate) {
        this.adjustDate = adjustDate;
    }

    public Integer getAdjustFlag() {
        return adjustFlag;
    }

    public void setAdjustFlag(Integer adjustFlag) {
        this.adjustFlag = adjustFlag;
    }

    public String getOldNumber() {
        return oldNumber;
    }

    public void setOldNumber(String oldNumber) {
        this.oldNumber = oldNumber;
    }

    public Long getSupplyDate() {
        return supplyDate;
    }

    public void setSupplyDate(Long supplyDate) {
        this.supplyDate = supplyDate;
    }

    @Override
    public SimplePlanOrder clone() {
        SimplePlanOrder ret = new SimplePlanOrder();
        ret.id = this.id;
        ret.number = this.number;
        ret.oldNumber = this.oldNumber;
        ret.adjustDate = this.adjustDate;
        ret.adjustFlag = this.adjustFlag;
        ret.exceptionMsg = this.exceptionMsg;
        ret.exceptionNumber = this.exceptionNumber;
        ret.qty = this.qty;
        ret.supplyDate = this.supplyDate;
        ret.po = new HashMap<String, Object>(this.po);
        return ret;
    }
}
