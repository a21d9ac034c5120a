// Stand-in for the host platform's InvLevelConst: only what this module calls.
package kd.mpscmm.msplan.business.inventory;

public class InvLevelConst {
    /** How an inventory-level entry plans: by reorder point or by max-min inventory. */
    public enum PlanType {
        REORDER("A"), MAXMIN("B");

        private final String value;

        PlanType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
