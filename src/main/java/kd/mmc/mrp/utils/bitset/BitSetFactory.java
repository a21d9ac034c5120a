/*
 * Creates a new RoaringIntBitSet on each call and returns it typed as IntBitSet.
 */
package kd.mmc.mrp.utils.bitset;

import kd.mmc.mrp.utils.bitset.impl.RoaringIntBitSet;

/**
 * 创建位集合的工厂, 默认以 RoaringBitmap 实现.
 */
public class BitSetFactory {

    public static IntBitSet createIntBitSet() {
        return new RoaringIntBitSet();
    }
}
