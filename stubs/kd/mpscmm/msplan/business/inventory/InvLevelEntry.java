// Stand-in for the host platform's InvLevelEntry: only what this module calls.
package kd.mpscmm.msplan.business.inventory;

public class InvLevelEntry {
}
