// Stand-in for the host platform's RowMeta: the field names of a DataSet.
package kd.bos.algo;

public class RowMeta {
    private final String[] names;

    public RowMeta(String[] names) {
        this.names = names;
    }

    public int getFieldCount() { return names.length; }

    public String getFieldName(int i) { return names[i]; }

    public String[] getFieldNames() { return names; }

    public int getFieldIndex(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
