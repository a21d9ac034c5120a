// Stand-in for the host platform's InventoryUtil: only what this module calls.
package kd.mpscmm.msplan.business.inventory;

public class InventoryUtil {
}
