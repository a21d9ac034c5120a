// Stand-in for the host platform's SimpleFilterRow: only what this module calls.
package kd.bos.entity.filter;

public class SimpleFilterRow {
}
