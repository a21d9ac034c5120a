package kd.mmc.mrp.integrate.utils;

public class SnapshotDataIntegrateUtils {
}
