/*
 * Lists four resource kinds: require, supply, reserve and BOM.
 */
package kd.mmc.mrp.model.enums;

public enum ResType {
    REQUIRE, SUPPLY, RESERVE, BOM
}
