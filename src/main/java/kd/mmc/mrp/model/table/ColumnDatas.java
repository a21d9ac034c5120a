/*
 * Indexes one column of a row table. Each distinct non-null value, normalized by makeKey, maps to
 * a bitset of the row indexes holding it, kept in ascending key order, while rows holding null are
 * tracked in their own bitset. put and remove maintain the index. get and the getAsBitSet
 * overloads answer equality lookups and pass results through the filter and removedRows masks,
 * whereas isNull, over and less return unmasked row sets. The key type is fixed by the first
 * non-null value put, and later values are converted to it.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.bitset.BitSetFactory;
import kd.mmc.mrp.utils.bitset.IntBitSet;

/**
 * 列排序索引
 *
 */
public class ColumnDatas implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The TreeMap orders keys by natural comparison, so all keys must share one type; makeKey
     * converts every value to String or Long to keep that true.
     */
    private TreeMap<Comparable<?>, IntBitSet> sortedDatas; // 默认按升序排列
    /**
     * Class of the first normalized key, which can only be String or Long because getVal produces
     * only those; it stays null until the first non-null put.
     */
    private Class valueClazz;

    private IntBitSet nullValueReferences = BitSetFactory.createIntBitSet();

    /**
     * Counts every put, including nulls; remove does not lower it.
     */
    private int rowCount = 0;

    /**
     * When filter is set, get and the public getAsBitSet return only rows inside it, and any row
     * in removedRows is dropped from those results.
     */
    private IntBitSet filter;
    private IntBitSet removedRows;

    public ColumnDatas() {
        this.sortedDatas = new TreeMap<Comparable<?>, IntBitSet>();
    }

    /**
     * Example: on an empty column, put(Integer 7, 3) stores row 3 under Long 7 and fixes the type
     * to Long. A later put("12", 4) is converted to Long 12, while a non-numeric string fails in
     * Long.valueOf.
     */
    public void put(Comparable<?> val, Integer rowIdx) {
        this.rowCount++;

        if (val == null) {
            this.nullValueReferences.set(rowIdx);
            return;
        }

        val = makeKey(val);

        if (valueClazz == null)
            valueClazz = val.getClass();

        IntBitSet ids;
        ids = sortedDatas.get(val);
        if (ids == null) {
            ids = BitSetFactory.createIntBitSet();
            sortedDatas.put(val, ids);
        }
        ids.set(rowIdx);
    }

    /**
     * Only the row's bit is cleared, and a key whose bitset becomes empty stays in the map. size
     * and the key iterators still count such a key.
     */
    public void remove(Object val, Integer rowIdx) {
        if (val == null && this.nullValueReferences.get(rowIdx)) {
            this.nullValueReferences.remove(rowIdx);
            return;
        }

        if (val == null)
            return;

        IntBitSet ids = sortedDatas.get(makeKey(val));
        if (ids == null || !ids.get(rowIdx)) {
            return;
        }
        ids.remove(rowIdx);
    }

    /**
     * If the type is unset or matches, the value is normalized as is. Otherwise a String column
     * stores the value's numeric form as text (Integer 5 becomes "5"), and a Long column parses
     * strings and converts other types to Long.
     */
    private Comparable makeKey(Object val) {
        if (valueClazz == null || valueClazz == val.getClass()) {
            return getVal(val, true);
        }

        if (valueClazz == String.class) {
            return String.valueOf(getVal(val, false));
        }

        if (valueClazz == Long.class) {
            return (Long) getVal(val, false);
        }

        throw new MRPBizException(Errors.getUnknownDataType(), val, val.getClass());
    }

    /**
     * With isComparable true, a String stays a String. Every other supported type, and a String
     * when isComparable is false, becomes a Long: BigDecimal is truncated by longValue and Date
     * becomes epoch milliseconds.
     */
    private Comparable getVal(Object val, boolean isComparable) {
        if (val instanceof String) {
            if (isComparable)
                return (Comparable) val;
            else
                return Long.valueOf((String) val);
        }
        if (val instanceof Integer)
            return Long.valueOf((Integer) val);
        if (val instanceof Long)
            return (Long) val;
        if (val instanceof BigDecimal)
            return Long.valueOf(((BigDecimal) val).longValue());
        if (val instanceof Date)
            return Long.valueOf(((Date) val).getTime());

        throw new MRPBizException(Errors.getUnknownDataType(), val, val.getClass());
    }

    /**
     * A null value returns the unmasked null rows. An unknown value yields an empty list, because
     * toList maps a missing bitset to an empty one.
     */
    public List<Integer> get(Object value) {
        if (value == null)
            return isNull();

        IntBitSet idxSet;
        value = makeKey(value);
        idxSet = sortedDatas.get(value);
        return this.wrap(MRPUtil.array2Set(toList(idxSet)));
    }

    /**
     * Returns a copy because callers intersect the result with supplys in place, which would
     * otherwise erase rows from the index.
     */
    private IntBitSet getAsBitSet(Object value) {
        if (value == null)
            return this.copyBitSet(nullValueReferences);

        value = makeKey(value);
        return this.copyBitSet(sortedDatas.get(value));
    }

    private IntBitSet copyBitSet(IntBitSet bitSet) {
        IntBitSet ret = this.createIntBitSet();
        if(bitSet == null)
            return ret;

        ret.or(bitSet);
        return ret;
    }

    public IntBitSet getAsBitSet(Map<String, Object> requireData, AbstractResModelDataTable supplyTbl, IntBitSet supplys,
                                 Object value, Expr formula) {
        return getAsBitSet(requireData, supplyTbl, supplys, value, formula, false);
    }

    /**
     * With supplys null, this returns every row holding value; with formula null, it keeps only
     * those rows that are also in supplys. Otherwise each supply row is checked. A row whose
     * formula result is not true is kept without looking at its value. A row whose result is true
     * is kept only if it holds value, or, when isNullValueMatch is set, if it is null or keyed ""
     * in a String column or 0 in a Long column.
     */
    public IntBitSet getAsBitSet(Map<String, Object> requireData, AbstractResModelDataTable supplyTbl, IntBitSet supplys,
                                 Object value,
                                 Expr formula, boolean isNullValueMatch) {
        if (supplys == null) {
            return this.wrapToBitSet(this.getAsBitSet(value));
        }

        if (formula == null) {
            IntBitSet ret = this.getAsBitSet(value);
            ret.and(supplys);
            return this.wrapToBitSet(ret);
        }

        IntBitSet filterValues = BitSetFactory.createIntBitSet();
        IntBitSet currentSet;
        if (value == null) {
            currentSet = this.nullValueReferences;
        } else {
            value = makeKey(value);
            currentSet = sortedDatas.get(value);
        }

        IntBitSet emptyKeySet = null;
        if (isNullValueMatch) {
            // Looked up once before the loop, using the key "" for a String column and 0L for any
            // other.
            emptyKeySet = sortedDatas.get(valueClazz == String.class ? "" : 0L);
        }

        Iterator<Integer> supplyIter = supplys.iterator();
        while (supplyIter.hasNext()) {
            int idx = supplyIter.next();
            ExprContext exprCtx = new ExprContext();   // 每一行新建一个上下文
            RowData supply = supplyTbl.fetchRow(idx);
            Map<String, Object> supplyData = supply.toMap();
            // The formula reads the requirement row as requireData and the current supply row's
            // map as supplyData.
            exprCtx.addPreDefinedParam("requireData", requireData);
            exprCtx.addPreDefinedParam("supplyData", supplyData);
            Object result = formula.execute(exprCtx);
            if (!MRPUtil.isTrue(result)) {
                filterValues.set(idx);
                continue;
            }

            if (currentSet != null && currentSet.get(idx)) {
                filterValues.set(idx);
                continue;
            }

            if (isNullValueMatch) {
                // 空值处理  引用、空字符串，0，都作为空值处理
                if ((this.nullValueReferences != null && this.nullValueReferences.get(idx)) ||
                        (emptyKeySet != null && emptyKeySet.get(idx))) {
                    filterValues.set(idx);
                    continue;
                }
            }
        }

        return this.wrapToBitSet(filterValues);
    }

    // 空的集合
    private IntBitSet EMPTYBITSET = BitSetFactory.createIntBitSet();

    /**
     * Example: rows {1,2,3}, filter {2,3} and removedRows {3} give {2}. With no filter and no
     * removed rows, the argument itself is returned, and an empty filter gives the shared
     * EMPTYBITSET, so callers must not modify returned sets.
     */
    private IntBitSet wrapToBitSet(IntBitSet rows) {
        if(rows == null)
            return EMPTYBITSET;

        if (this.filter == null) {
            if (this.removedRows == null || this.removedRows.cardinate() == 0) {
                return rows;
            }
        } else {
            if (this.filter.cardinate() == 0)
                return EMPTYBITSET;
        }

        IntBitSet bitSet = BitSetFactory.createIntBitSet();
        Iterator<Integer> iter = rows.iterator();
        while (iter.hasNext()) {
            Integer idx = iter.next();
            if (this.filter != null && !this.filter.get(idx))
                continue;
            if (this.removedRows != null && this.removedRows.get(idx))
                continue;
            bitSet.set(idx);
        }

        return bitSet;
    }

    /**
     * The null rows are returned without the filter masks.
     */
    public List<Integer> isNull() {
        return toList(nullValueReferences);
    }

    private IntBitSet createIntBitSet() {
        return BitSetFactory.createIntBitSet();
    }

    /**
     * Applies the same masking rules as wrapToBitSet but builds a new list each time.
     */
    private List<Integer> wrap(Set<Integer> rows) {
        if (rows == null)
            return new ArrayList<>();

        if (this.filter == null) {
            if (this.removedRows == null || this.removedRows.cardinate() == 0) {
                return new ArrayList<>(rows);
            }
        } else {
            if (this.filter.cardinate() == 0)
                return new ArrayList<>(0);
        }


        List<Integer> ret = new ArrayList<>(1);
        Iterator<Integer> iter = rows.iterator();
        while (iter.hasNext()) {
            Integer idx = iter.next();
            if (this.filter != null && !this.filter.get(idx))
                continue;
            if (this.removedRows != null && this.removedRows.get(idx))
                continue;
            ret.add(idx);
        }

        return ret;
    }

    /**
     * Replaces any earlier set of removed rows; null turns this mask off.
     */
    public void setRemovedRows(Set<Integer> removedRows) {
        if (removedRows == null)
            this.removedRows = null;
        else {
            this.removedRows = BitSetFactory.createIntBitSet();
            for (Integer i : removedRows)
                this.removedRows.set(i);
        }
    }

    /**
     * A null filter is ignored and leaves the current one in place. An empty one makes every
     * masked lookup return nothing.
     */
    public void setFilter(Set<Integer> filter) {
        if(filter == null)
            return;

        this.filter = BitSetFactory.createIntBitSet();
        for (Integer i : filter) {
            this.filter.set(i);
        }
    }

    /**
     * Yields keys in ascending order, the same order ascendingIterator gets by reversing the
     * descending view.
     */
    public Iterator<Comparable<?>> iterator() {
        return this.sortedDatas.keySet().iterator();
    }

    public Iterator<Comparable<?>> descendingIterator() {
        return this.sortedDatas.descendingKeySet().iterator();
    }

    public Iterator<Comparable<?>> ascendingIterator(){
        return this.sortedDatas.descendingKeySet().descendingIterator();
    }

    /**
     * Adds to an existing filter rather than replacing it; newFilter must not be null once a
     * filter is set, since the loop iterates over it.
     */
    public void mergeFilter(Set<Integer> newFilter) {
        if (this.filter == null) {
            setFilter(newFilter);
        } else {
            for (Integer i : newFilter) {
                this.filter.set(i);
            }
        }
    }

    /**
     * Counts distinct non-null keys, including keys emptied by remove, not rows.
     */
    public int size() {
        return this.sortedDatas.size();
    }

    /**
     * A null bitset gives an immutable empty list.
     */
    public static List<Integer> toList(IntBitSet bitSet) {
        if (bitSet == null) {
            return Collections.emptyList();
        }

        ArrayList<Integer> list = new ArrayList<>(bitSet.cardinate());

        Iterator<Integer> iter = bitSet.iterator();
        while (iter.hasNext()) {
            list.add(iter.next());
        }

        return list;
    }

    /**
     * Collects rows whose key is below value, or equal to it when isIncludeEquals is set; null
     * rows and the masks are not applied. Example: keys 1, 5, 9 with value 5 and isIncludeEquals
     * give the rows of 1 and 5. A null value fails in makeKey unless the index has no keys.
     */
    public List<Integer> over(Object value, boolean isIncludeEquals) {
        IntBitSet all = BitSetFactory.createIntBitSet();
        Iterator<Map.Entry<Comparable<?>, IntBitSet>> its = sortedDatas.entrySet().iterator();
        while (its.hasNext()) {
            Map.Entry<Comparable<?>, IntBitSet> it = its.next();
            Comparable key = it.getKey();
            IntBitSet svalue = it.getValue();
            int result = key.compareTo(makeKey(value));
            if(isIncludeEquals){
                if(result <= 0) {
                    all.or(svalue);
                }
            } else {
                if(result < 0) {
                    all.or(svalue);
                }

            }
        }

        return toList(all);
    }

    /**
     * Collects rows whose key is above value, or equal to it when isIncludeEquals is set, then
     * adds every null row. Example: keys 1, 5, 9 with value 5 and no isIncludeEquals give the rows
     * of 9 plus the null rows.
     */
    public List<Integer> less(Object value, boolean isIncludeEquals) {
        IntBitSet selections = BitSetFactory.createIntBitSet();
        for (Map.Entry<Comparable<?>, IntBitSet> entry : sortedDatas.entrySet()) {
            int result = ((Comparable) entry.getKey()).compareTo(makeKey(value));
            if(isIncludeEquals){
                if(result >= 0){
                    selections.or(entry.getValue());
                }
            }else{
                if(result > 0){
                    selections.or(entry.getValue());
                }
            }
        }
        selections.or(this.nullValueReferences);    // 补充空的情况
        return toList(selections);
    }

    /**
     * Makes a shallow copy that shares the key map, the null rows and the filter bitset, so put,
     * remove or mergeFilter on either copy affect both. removedRows starts unset in the clone.
     */
    @Override
    public ColumnDatas clone() {
        ColumnDatas ret = new ColumnDatas();
        ret.valueClazz = this.valueClazz;
        ret.sortedDatas = this.sortedDatas;
        ret.rowCount = this.rowCount;
        ret.nullValueReferences = this.nullValueReferences;
        ret.filter = this.filter;
        return ret;
    }
}
