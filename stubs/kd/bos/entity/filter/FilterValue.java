// Stand-in for the host platform's FilterValue: only what this module calls.
package kd.bos.entity.filter;

public class FilterValue {
}
