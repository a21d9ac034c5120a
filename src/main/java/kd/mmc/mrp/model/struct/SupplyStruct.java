/*
 * Holds supply-side settings in one serializable object: InvSupplyStruct and SupplyOrgTypeStruct
 * values keyed by strings, a list of requirement priority settings, sets of stock types and stock
 * statuses, a stock setup string and an int bodtime. Fields start as empty collections, an empty
 * string and zero, so a getter returns null only after a setter was given null. Getters return the
 * stored objects themselves and setters keep the argument as given. Changes made through a
 * returned collection are therefore seen by everyone holding this instance.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.PrioritySettingDatas;

public class SupplyStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private HashMap<String, InvSupplyStruct> invSupplys = new HashMap<>();

    private ArrayList<PrioritySettingDatas> requirePrioritys = new ArrayList<>();

    private Map<String, SupplyOrgTypeStruct> orgSupplys = new HashMap<>();

    private Set<String> stockTypes = new HashSet<>();

    private Set<String> stockStatus = new HashSet<>();

    private String stockSetUp = "";

    private int bodtime = 0;

    public HashMap<String, InvSupplyStruct> getInvSupplys() {
        return invSupplys;
    }

    public void setInvSupplys(HashMap<String, InvSupplyStruct> invSupplys) {
        this.invSupplys = invSupplys;
    }

    public ArrayList<PrioritySettingDatas> getRequirePrioritys() {
        return requirePrioritys;
    }

    public void setRequirePrioritys(ArrayList<PrioritySettingDatas> requirePrioritys) {
        this.requirePrioritys = requirePrioritys;
    }

    public Map<String, SupplyOrgTypeStruct> getOrgSupplys() {
        return orgSupplys;
    }

    public void setOrgSupplys(Map<String, SupplyOrgTypeStruct> orgSupplys) {
        this.orgSupplys = orgSupplys;
    }

    public Set<String> getStockTypes() {
        return stockTypes;
    }

    public void setStockTypes(Set<String> stockTypes) {
        this.stockTypes = stockTypes;
    }

    public Set<String> getStockStatus() {
        return stockStatus;
    }

    public void setStockStatus(Set<String> stockStatus) {
        this.stockStatus = stockStatus;
    }

    public String getStockSetUp() {
        return stockSetUp;
    }

    public void setStockSetUp(String stockSetUp) {
        this.stockSetUp = stockSetUp;
    }

    public int getBodtime() {
        return bodtime;
    }

    public void setBodtime(int bodtime) {
        this.bodtime = bodtime;
    }

}
