// Stand-in for the host platform's InventoryDimension: only what this module calls.
package kd.mpscmm.msplan.business.inventory;

public class InventoryDimension {
}
