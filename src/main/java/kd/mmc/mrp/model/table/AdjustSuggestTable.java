package kd.mmc.mrp.model.table;

public class AdjustSuggestTable {
}
