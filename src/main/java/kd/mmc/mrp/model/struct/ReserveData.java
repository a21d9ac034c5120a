/*
 * Tracks a firm reserve quantity and a weak reserve quantity, plus a running total in
 * origWeakReserveQty. init sets that total to the weak quantity, and addReserveQty raises it by
 * each positive weak amount added.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReserveData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private BigDecimal reserveQty = BigDecimal.ZERO;
    private BigDecimal weakReserveQty = BigDecimal.ZERO;
    private BigDecimal origWeakReserveQty = BigDecimal.ZERO;

    public void init(BigDecimal reserveQty, BigDecimal weakReserveQty) {
        this.reserveQty = reserveQty;
        this.weakReserveQty = weakReserveQty;
        this.origWeakReserveQty = weakReserveQty;
    }

    public BigDecimal getReserveQty() {
        return reserveQty;
    }

    public BigDecimal getWeakReserveQty() {
        return weakReserveQty;
    }

    public BigDecimal getAllQty() {
        return reserveQty.add(weakReserveQty);
    }

    public BigDecimal getOrigWeakReserveQty() {
        return origWeakReserveQty;
    }

    /**
     * 扣减预留
     * @param qty 扣减的数量
     * @return 扣减完成后，剩余的数量
     */
    public BigDecimal subReserveQty(BigDecimal qty){
        // Takes from the firm reserve first and only the shortfall from the weak one. Example:
        // firm 5, weak 3, qty 10 leaves firm 0 and weak -2, so the total is -2; both quantities
        // are then reset to zero and -2 is returned.
        if(reserveQty.compareTo(qty) >= 0){
            reserveQty = reserveQty.subtract(qty);
        } else {
            qty = qty.subtract(reserveQty);
            reserveQty = BigDecimal.ZERO;
            weakReserveQty = weakReserveQty.subtract(qty);
        }

        BigDecimal allQty = getAllQty();
        if(allQty.compareTo(BigDecimal.ZERO) < 0){
            reserveQty = BigDecimal.ZERO;
            weakReserveQty = BigDecimal.ZERO;
        }
        return allQty;
    }

    /**
     * A negative qty lowers the chosen quantity but leaves origWeakReserveQty unchanged.
     */
    public void addReserveQty(BigDecimal qty, boolean isWeak){
        if(isWeak) {
            weakReserveQty = weakReserveQty.add(qty);
        } else {
            reserveQty = reserveQty.add(qty);
        }

        if (isWeak && qty.compareTo(BigDecimal.ZERO) > 0)
            origWeakReserveQty = origWeakReserveQty.add(qty);
    }
}
