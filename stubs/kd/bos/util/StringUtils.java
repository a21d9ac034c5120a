// Stand-in for the host platform's StringUtils: the same checks as the data-entity one.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
