// Stand-in for the host platform's MMCSnapDataVisitor: only what this module calls.
package kd.mpscmm.msplan.mservice.service.datasync;

public class MMCSnapDataVisitor {
}
