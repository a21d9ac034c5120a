/*
 * Serializable BOM replacement scheme: method and strategy codes as strings, the main material as
 * a ReplaceMaterialStruct, and a list of alternate ReplaceMaterialStruct entries. Only the
 * alternate list can be read back.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.List;

/**
 * BOM替代方案: 替代方式、替代策略、主料, 以及各替代料.
 */
public class ReplaceStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String replaceMethod;

    private String replaceStra;

    private ReplaceMaterialStruct mainReplaceM;

    /**
     * Null until setReplaceMs is called; getReplaceMs returns this same list, so edits through it
     * change the scheme.
     */
    private List<ReplaceMaterialStruct> replaceMs;

    public void setReplaceMethod(String replaceMethod) {
        this.replaceMethod = replaceMethod;
    }

    public void setReplaceStra(String replaceStra) {
        this.replaceStra = replaceStra;
    }

    public void setMainReplaceM(ReplaceMaterialStruct mainReplaceM) {
        this.mainReplaceM = mainReplaceM;
    }

    public List<ReplaceMaterialStruct> getReplaceMs() {
        return replaceMs;
    }

    public void setReplaceMs(List<ReplaceMaterialStruct> replaceMs) {
        this.replaceMs = replaceMs;
    }
}
