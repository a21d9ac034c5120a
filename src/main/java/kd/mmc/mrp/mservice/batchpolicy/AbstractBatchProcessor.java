/*
 * Base for batch-policy processing: it keeps the MRP environment provider and a flag shared by all
 * calls on one instance. productRichMapping pops the quoted requirement mapping from a stack and
 * clones the current mapping with a quantity capped by the quote. It stamps the quote's
 * batch-policy bill number, PO id and date onto the clone and records the capped quantity on the
 * quote. The clone is then appended to the provider's mapping list for the material, and the
 * unfilled remainder is returned.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * @Description 批特性策略处理
 */
public abstract class AbstractBatchProcessor {

    protected IMRPEnvProvider provider;

    /**
     * False until the first productRichMapping call on this instance; that call keeps the cloned
     * supplies, and every later call gives its clone an empty supply list.
     */
    protected boolean isClearSupplys = false;

    public AbstractBatchProcessor(IMRPEnvProvider provider) {
        this.provider = provider;
    }

    /**
     * 丰满批
     */
    public BigDecimal productRichMapping(Stack<DataBalanceTable.RSMapping> rsMappingStack,
                                         DataBalanceTable.RSMapping mapping, BigDecimal qty) {
        RequireRowData require = mapping.getRequire();
        Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        // The stack must be non-empty, since Stack.pop throws EmptyStackException otherwise.
        DataBalanceTable.RSMapping quoteMapping = rsMappingStack.pop();
        BigDecimal quoteQty = quoteMapping.getrQty();
        DataBalanceTable.RSMapping nsmapping = mapping.clone();
        if (this.isClearSupplys) {
            nsmapping.setSupplys(new ArrayList<>());
        } else {
            this.isClearSupplys = true;
        }
        String poNum = quoteMapping.getRequire()
                .getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
        Long poId = quoteMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
        // Example: qty 10 against quote 4 gives the clone and the quote 4 and returns 6; qty 3
        // against quote 4 gives 3 and returns -1, so a result of zero or less means the quote
        // covered the rest.
        if (quoteQty.compareTo(qty) < 0) {
            nsmapping.setrQty(quoteQty);
            quoteMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(), quoteQty);
        } else {
            nsmapping.setrQty(qty);
            quoteMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(), qty);
        }
        qty = qty.subtract(quoteQty);
        nsmapping.getRequire()
                .update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        nsmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
        long dateTime = quoteMapping.getRequire().getLong(DefaultField.RequireField.DATE.getName());
        nsmapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                dateTime);
        // The first mapping for a material starts a new list of capacity 16 in the provider's map;
        // later ones are appended to it.
        if (provider.getRsMappings().get(mId) != null) {
            List<DataBalanceTable.RSMapping> mappingList = provider.getRsMappings().get(mId);
            mappingList.add(nsmapping);
        } else {
            List<DataBalanceTable.RSMapping> mappingList = new ArrayList<>(16);
            mappingList.add(nsmapping);
            provider.getRsMappings().put(mId, mappingList);
        }
        return qty;
    }

}
