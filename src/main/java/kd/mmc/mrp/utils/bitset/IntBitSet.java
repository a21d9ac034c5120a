package kd.mmc.mrp.utils.bitset;

import java.util.Iterator;

/**
 * This is to be implemented by like roaring bitmap etc.
 * 
 */
public interface IntBitSet {

    /**
     * Set the index to 1
     */
    void set(int idx);
    
    /**
     * Check value on the index
     */
    boolean get(int idx);
    
    /**
     * Set the index to 0
     */
    void remove(int idx);
    
    /**
     * Store result of intersection to current
     */
    void and(IntBitSet that);
    
    /**
     * like 'and'. union of two set
     */
    void or(IntBitSet that);
    
    /**
     * Get number of 1, result of inner counting
     */
    int cardinate();
    
    /**
     * Get iter as java.util.Iterator 
     */
    Iterator<Integer> iterator();

}
