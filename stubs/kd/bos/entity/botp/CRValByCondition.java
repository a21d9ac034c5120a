// Stand-in for the host platform's CRValByCondition: only what this module calls.
package kd.bos.entity.botp;

public class CRValByCondition {
}
