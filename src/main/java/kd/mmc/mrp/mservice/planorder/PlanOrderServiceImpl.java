/*
 * Drops plan orders in bulk: it loads them by id, sets the drop status to B, copies order quantity
 * into drop quantity, and then saves all of them in one call.
 */
package kd.mmc.mrp.mservice.planorder;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划订单服务
 */
public class PlanOrderServiceImpl {

    public static final String PLAN_ORDER_ENTITY = "mrp_planorder";

    /**
     * 遗弃计划订单: 遗弃状态置为已遗弃, 遗弃数量为订单数量.
     */
    public void dropPlanOrder(List<Long> ids) {
        // An empty list returns before any load is made; a null list throws NullPointerException
        // at this call.
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(PLAN_ORDER_ENTITY, "id,dropstatus,dropqty,orderqty",
                new QFilter[] { new QFilter("id", "in", ids) });
        for (DynamicObject order : orders) {
            order.set("dropstatus", BillStatus.B.name());
            // The whole order quantity is dropped, so an order of 12 gets a drop quantity of 12.
            order.set("dropqty", order.getBigDecimal("orderqty"));
        }
        ORM.create().save(Arrays.asList(orders));
    }
}
