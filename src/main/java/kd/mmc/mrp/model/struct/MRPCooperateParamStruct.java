/*
 * Holds one cooperate parameter entry, set one field at a time and serialized with no checks.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;

/**
 * 协同参数: 需求组织与物料属性对应的是否内部协同、是否生成订单.
 */
public class MRPCooperateParamStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Long wrapper, null until set.
     */
    private Long requireOrg;

    private String materialAttr;

    /**
     * Boolean wrappers, so null means not set, which differs from false.
     */
    private Boolean innerCooperate;

    private Boolean createOrder;

    public void setRequireOrg(Long requireOrg) {
        this.requireOrg = requireOrg;
    }

    public void setMaterialAttr(String materialAttr) {
        this.materialAttr = materialAttr;
    }

    public void setInnerCooperate(Boolean innerCooperate) {
        this.innerCooperate = innerCooperate;
    }

    public void setCreateOrder(Boolean createOrder) {
        this.createOrder = createOrder;
    }
}
