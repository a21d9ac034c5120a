/*
 * Carries the source settings of one priority factor, filled one field at a time through setters
 * and serialized with the object; it only holds values and checks none of them.
 */
package kd.mmc.mrp.model;

import java.io.Serializable;

import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.model.enums.select.PriorityEntryFieldType;

/**
 * 优先级因素的来源定义: 因素类型, 需求标识, 条件公式, 关联的索引列等.
 */
public class PriorityLevelFieldSrcDefine implements Serializable {

    private static final long serialVersionUID = 1L;

    private PriorityEntryFieldType fieldType;

    private String fullName;

    private Expr condition;

    /**
     * The int settings stay 0 when never set.
     */
    private int planOutlook;

    private int priorityStep;

    private int dateStep;

    /**
     * The setter keeps the caller's array rather than a copy, so later changes to that array show
     * here.
     */
    private String[] relatedFieldNames;

    private String entityName;

    public void setFieldType(PriorityEntryFieldType fieldType) {
        this.fieldType = fieldType;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setCondition(Expr condition) {
        this.condition = condition;
    }

    public void setPlanOutlook(int planOutlook) {
        this.planOutlook = planOutlook;
    }

    public void setPriorityStep(int priorityStep) {
        this.priorityStep = priorityStep;
    }

    public void setDateStep(int dateStep) {
        this.dateStep = dateStep;
    }

    public void setRelatedFieldNames(String[] relatedFieldNames) {
        this.relatedFieldNames = relatedFieldNames;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
