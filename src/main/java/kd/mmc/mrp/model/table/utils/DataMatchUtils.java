/*
 * Matches MRP requirements to supply rows, and builds supply-shaped rows from
 * requirement-to-supply mappings. Both methods are driven by the environment's r2s field mappings
 * and its supply table. findSupplysUtil narrows a bitset of candidate supply row numbers one
 * column at a time. rsMappingToSupply copies requirement values into a new row that has the supply
 * table's column layout.
 */
package kd.mmc.mrp.model.table.utils;

import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.bitset.IntBitSet;

/**
 * 供需匹配工具
 */
public class DataMatchUtils {

    /**
     * 按物料及需求到供给的字段映射查找需求可用的供给行(已被占用的行除外)
     *
     * @param isNullValueMatch 供给上的空值(空串、0)是否与任意需求值匹配; 映射自身也可指定
     * @return 供给行号, 升序
     */
    public static List<Integer> findSupplysUtil(boolean isNullValueMatch, RequireRowData requireData,
            IMRPEnvProvider ctx) {
        SupplymentDataTable supplyTbl = ctx.supplyDatas();
        Map<String, Object> requireMap = requireData.toMap();
        // Seeds the candidates from the material column with no prior set, so every later filter
        // narrows rows that already match the material.
        IntBitSet supplys = supplyTbl.getCol(SupplyField.MATERIAL.getName()).getAsBitSet(requireMap, supplyTbl, null,
                requireData.getValue(RequireField.MATERIAL.getName()), null);
        for (FieldMapping mapping : ctx.r2s()) {
            // Stops early once no row is left, since further filters can only narrow the set.
            if (supplys.cardinate() == 0) {
                break;
            }
            // 弹性维度(联产品)的映射不按列值匹配
            if ("5".equals(mapping.getConverttype())
                    || SupplyField.MATERIAL.getName().equalsIgnoreCase(mapping.getTo())) {
                // The material mapping is skipped as well, because material was matched above; the
                // name comparison ignores case.
                continue;
            }
            ColumnDatas col = supplyTbl.getCol(mapping.getTo());
            // Each mapping intersects the current set using the requirement's from-field value and
            // the mapping's optional formula; null-value matching is on if either the caller or
            // the mapping asks for it.
            supplys = col.getAsBitSet(requireMap, supplyTbl, supplys, requireData.getValue(mapping.getFrom()),
                    mapping.getValueFormula(), isNullValueMatch || mapping.isNullValueMatch());
        }
        return ColumnDatas.toList(supplys);
    }

    /**
     * 把供需映射(如批量政策的富余量)转成供给行: 按需求到供给的字段映射取需求上的值,
     * 数量为映射的数量, 并标记为已占用
     */
    public static RowData rsMappingToSupply(IMRPEnvProvider provider, RSMapping mapping) {
        SupplymentDataTable supplyTbl = provider.supplyDatas();
        RequireRowData require = mapping.getRequire();
        // Allocates a full-width row of nulls; any column not written below stays null.
        RowData supply = new RowData(supplyTbl.getColIdx(), new Object[supplyTbl.getColIdx().size()],
                ResType.SUPPLY);
        // Mapped fields are copied first, so the fixed updates below overwrite material,
        // organization, flex properties, track number, date, quantity and the occupied flag even
        // when a mapping targets them.
        for (FieldMapping m : provider.r2s()) {
            supply.update(m.getTo(), require.getValue(m.getFrom()));
        }
        supply.update(SupplyField.MATERIAL.getName(), require.getValue(RequireField.MATERIAL.getName()));
        supply.update(SupplyField.SUPPLYORGUNIT.getName(), require.getValue(RequireField.SUPPLYORGUNIT.getName()));
        supply.update(SupplyField.MATERIALFLEXPROPS.getName(),
                require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
        supply.update(SupplyField.TRACKNUMBER.getName(), require.getValue(RequireField.TRACKNUMBER.getName()));
        supply.update(SupplyField.DATE.getName(), require.getValue(RequireField.DATE.getName()));
        // Quantity comes from the mapping, not the requirement: a requirement of 10 with a mapping
        // quantity of 3 gives a supply row of 3.
        supply.update(SupplyField.QTY.getName(), mapping.getrQty());
        // The new row is marked occupied from the moment it is created.
        supply.update(SupplyField.__IS_OCCUPIED__.getName(), Boolean.TRUE);
        return supply;
    }
}
