/*
 * Orders DynamicObject rows by their integer supplypriority field, smallest first; Integer.compare
 * avoids the overflow that subtracting the two values could cause.
 */
package kd.mmc.mrp.common.util;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按供应优先级(supplypriority)从小到大排序.
 */
public class SupplypriorityComparotor implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        return Integer.compare(o1.getInt("supplypriority"), o2.getInt("supplypriority"));
    }
}
