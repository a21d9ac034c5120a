package kd.mmc.mrp.utils.bitset;

public class BitSetFactory {
}
