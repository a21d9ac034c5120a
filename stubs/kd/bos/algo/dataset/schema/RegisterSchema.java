// Stand-in for the host platform's RegisterSchema: the functions an expression may call.
package kd.bos.algo.dataset.schema;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class RegisterSchema {
    private final Set<String> functions = new HashSet<>(Arrays.asList(
            "IF", "ISNULL", "CONCAT", "SUBSTRING", "UPPER", "LOWER", "ABS", "ROUND", "TO_DATE", "COALESCE"));

    public boolean hasFunction(String name) {
        return functions.contains(name.toUpperCase());
    }
}
