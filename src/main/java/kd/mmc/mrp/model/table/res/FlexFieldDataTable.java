package kd.mmc.mrp.model.table.res;

public class FlexFieldDataTable {
}
