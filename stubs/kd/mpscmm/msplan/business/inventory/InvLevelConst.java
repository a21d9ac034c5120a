// Stand-in for the host platform's InvLevelConst: only what this module calls.
package kd.mpscmm.msplan.business.inventory;

public class InvLevelConst {
}
