/*
 * Implements the bit set by handing each call to one RoaringBitmap, so it stores sparse integer
 * sets compactly; set operations reach into the argument's bitmap, and iteration adapts Roaring's
 * primitive iterator.
 */
package kd.mmc.mrp.utils.bitset.impl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.mmc.mrp.utils.bitset.IntBitSet;

import org.roaringbitmap.IntIterator;
import org.roaringbitmap.RoaringBitmap;

public class RoaringIntBitSet implements IntBitSet, Serializable {
    
    private RoaringBitmap roar = new RoaringBitmap();

    public void clear(){
        this.roar.clear();
    }
    
    @Override
    public void set(int idx) {
        this.roar.add(idx);
    }

    @Override
    public boolean get(int idx) {
        return roar.contains(idx);
    }

    @Override
    public void remove(int idx) {
        this.roar.remove(idx);
    }

    @Override
    public void and(IntBitSet that) {
        // The argument must also be a RoaringIntBitSet, or the cast throws ClassCastException;
        // only this set is changed.
        this.roar.and(((RoaringIntBitSet)that).roar);
    }

    @Override
    public void or(IntBitSet that) {
        this.roar.or(((RoaringIntBitSet)that).roar);
    }

    @Override
    public int cardinate(){
        return this.roar.getCardinality();
    }
    /**
     * How much memory used in bytes
     */
    public int memorySize(){
        return roar.getSizeInBytes();
    }

	@Override
	public Iterator<Integer> iterator() {
		// Roaring yields values in unsigned order, so negative indices come after all non-negative
		// ones.
		final IntIterator iter =  roar.getIntIterator();
		return new Iterator<Integer>(){
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public Integer next() {
				// Checked first so an exhausted iterator throws the standard exception.
				if(!hasNext())
					throw new NoSuchElementException();
				return iter.next();
			}
		};
	}

}
