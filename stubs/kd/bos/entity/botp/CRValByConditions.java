// Stand-in for the host platform's CRValByConditions: only what this module calls.
package kd.bos.entity.botp;

public class CRValByConditions {
}
