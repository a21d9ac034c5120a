/*
 * Pairs each replacement strategy constant with a fixed string code, and parseString turns a code
 * back into its constant.
 */
package kd.mmc.mrp.model.enums.replace;

public enum ReplaceStrategy {

    /**
     * 整件为主
     */
    WHOLE("1001"),

    /**
     * 拆件为主
     */
    MIX("1002"),

    /**
     * 混合使用
     */
    WHOLE_AND_MIX("1003");

    private String value;

    ReplaceStrategy(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }

    /**
     * An unknown or null code falls back to WHOLE rather than failing.
     */
    public static ReplaceStrategy parseString(String value){
        for (ReplaceStrategy s : ReplaceStrategy.values()) {
            if (s.getValue().equals(value))
                return s;
        }
        return WHOLE;
    }
}
