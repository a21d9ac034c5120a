package kd.mmc.mrp.model.table.utils;

public class DataMatchUtils {
}
