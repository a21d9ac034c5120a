// Stand-in for the host platform's InvLevel: only what this module calls.
package kd.mpscmm.msplan.business.inventory;

public class InvLevel {
}
