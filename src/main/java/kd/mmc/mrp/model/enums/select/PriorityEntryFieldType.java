/*
 * Maps date, entity and number priority factor types to the stored codes "A" to "C".
 */
package kd.mmc.mrp.model.enums.select;

public enum PriorityEntryFieldType {
    DATE("A"),
    ENTITY("B"),
    NUMBER("C");

    private final String value;

    PriorityEntryFieldType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the code; an unknown code or null gives null.
     */
    public static PriorityEntryFieldType parseString(String value) {
        for (PriorityEntryFieldType e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
