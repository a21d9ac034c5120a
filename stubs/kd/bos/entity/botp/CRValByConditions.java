// Stand-in for the host platform's CRValByConditions: only what this module calls. A write-back
// rule's conditional values, read from JSON such as {"items": [{"condition": ..., "formula": ...}]}.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class CRValByConditions {
    private List<CRValByCondition> items = new ArrayList<>();

    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items;
    }
}
