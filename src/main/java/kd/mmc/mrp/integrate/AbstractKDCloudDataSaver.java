/*
 * Turns balance mappings into plan order field maps. saveMapping walks the mappings in order and
 * skips rows whose require data carries an exception number, copied mappings and zero quantities.
 * For each remaining mapping it asks the subclass's resolveMapping to build a plan order from the
 * require data model's output field mappings. It keeps only non-null results whose mapping is
 * flagged to generate a plan order. An order quantity over the limit stops the whole save with a
 * business exception.
 */
package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 数据保存基类，由子类实现映射数据到计划订单的转换
 *
 */
public abstract class AbstractKDCloudDataSaver implements IMRPDataSaveResolver {
    /**
     * 映射数据拿到进行计划订单生成
     *
     */
    @Override
    public final ArrayList<HashMap<String, Object>> saveMapping(IMRPEnvProvider provider,
                                                                List<DataBalanceTable.RSMapping> mappings) {
        ArrayList<HashMap<String, Object>> poList = new ArrayList<>();
        // 计划订单的输出字段映射
        RequireDataModel requireModel = provider.getService(RequireDataModel.class);
        List<FieldMapping> outputMappings =  requireModel.getOutputMapping();

        for (int i = 0; i < mappings.size(); i++) {
            DataBalanceTable.RSMapping mapping = mappings.get(i);
            // 获取需求数据对象
            RequireRowData rowData = mapping.getRequire();
            // 有异常数据不生成计划订单
            String exp = (rowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()) == null) ? "" :
                    rowData.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()).toString();
            // A null exception number is checked as an empty string.
            if (MRPUtil.hasException(exp)) {
                continue;
            }
            // 数量为空时按零处理
            if (mapping.getrQty() == null) {
                // A null quantity is set to zero on the mapping object itself, so the zero check
                // below then skips that mapping.
                mapping.setrQty(BigDecimal.ZERO);
            }
            if (mapping.isCopied() || mapping.getrQty().compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            HashMap<String, Object> po = resolveMapping(provider, mapping, outputMappings);
            if (po != null && mapping.isGenPlanOrder()) {
                BigDecimal orderQty = MRPUtil.convert(po.get("orderqty"), BigDecimal.ZERO);
                String mid = MRPUtil.convert(po.get("material"), "");
                // 计划量超限时手动抛出异常
                if (MRPUtil.isExceededQty(orderQty)) {
                    String[] materialData = provider.getMaterialDataById(mid);
                    // The exception carries the first entry of the material data array, the demand
                    // bill, the demand sequence and the order quantity in plain notation; plan
                    // orders built earlier in this call are not returned.
                    throw new MRPBizException(Errors.getDetailExceededQtyError(), materialData[0], po.get("demandbill"), po.get("demandseq"), orderQty.toPlainString());
                }
                poList.add(po);
            }
        }
        return poList;
    }

    protected abstract HashMap<String, Object> resolveMapping(IMRPEnvProvider provider,
                                                          DataBalanceTable.RSMapping mapping,
                                                          List<FieldMapping> outputMappings);
}
