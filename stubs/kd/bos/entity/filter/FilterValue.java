// Stand-in for the host platform's FilterValue: only what this module calls. One value a filter
// row compares with.
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
