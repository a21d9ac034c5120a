/*
 * Handles an entity business event by dropping the plan orders named in its business keys whose
 * isautodrop flag is set. Keys are parsed as long ids, and the matching records are loaded from
 * cache with only id and isautodrop. Ids whose flag is false are removed, and the rest go to
 * PlanOrderServiceImpl.dropPlanOrder. The event id is returned on every path.
 */
package kd.mmc.mrp.mservice.planorder.businessevent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.mservice.planorder.PlanOrderServiceImpl;

public class PlanOrderAutoDropPlugin implements IEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent event) {
        if (event instanceof EntityEvent) {
            EntityEvent eventSource = (EntityEvent) event;
            List<String> bussinessKeys = eventSource.getBusinesskeys();
            if (bussinessKeys.isEmpty()) {
                return event.getEventId();
            }
            List<Long> ids = new ArrayList<>(bussinessKeys.size());
            for (String bussinessKey : bussinessKeys) {
                // Long.parseLong throws NumberFormatException for a key that is not a decimal
                // number.
                ids.add(Long.parseLong(bussinessKey));
            }
            Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(
                    eventSource.getEntityNumber(), "id,isautodrop", new QFilter[] { new QFilter("id", "in", ids) });
            for (DynamicObject data : datas.values()) {
                Long id = data.getLong("id");
                boolean canAutoDrop = data.getBoolean("isautodrop");
                if (!canAutoDrop) {
                    // Because id is a Long, List.remove(Object) runs and removes that value, not
                    // an index. Ids with no loaded record stay in the list.
                    ids.remove(id);// 非自动遗弃的不处理
                }
            }
            PlanOrderServiceImpl planOrderService = new PlanOrderServiceImpl();
            planOrderService.dropPlanOrder(ids);// 自动遗弃
        }
        return event.getEventId();
    }
}
