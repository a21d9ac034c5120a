// Stand-in for the host platform's PlanViewOrgHelper: only what this module calls.
package kd.mpscmm.msplan.mrp.business.helper;

public class PlanViewOrgHelper {
}
