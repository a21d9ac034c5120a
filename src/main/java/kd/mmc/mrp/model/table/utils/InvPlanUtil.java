/*
 * Fills a requirement row with the identity of a matching inventory-level entry, so that the row
 * points back to the msplan_invlevel bill. The entry is looked up by organization, material and a
 * map of extension-dimension values. That map comes from reading, for each registered extension
 * dimension, the row column that the data model's metadata links to it. getExtendDimToColumn picks
 * the supply, BOM or requirement model by a type code. It then scans the child entities of that
 * model's business entity for base-data fields whose base entity is one of the extension
 * dimensions. The bill number written to the row is built from the reloaded bill and today's date.
 */
package kd.mmc.mrp.model.table.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

public class InvPlanUtil {

    /**
     * 更新InvRequire字段值
     *
     * @param ctx          上下文
     * @param invRequire   InvRequire
     * @param org          库存组织对象
     * @param material     物料对象
     */
    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData invRequire, Object org,
                                              Object material) {
        // Passes no entry, so the entry is looked up from org, material and the row's
        // requirement-side extension values (type 0).
        updateInvRequireFields(ctx, invRequire, org, material, null);
    }

    /**
     * 更新InvRequire字段值
     *
     * @param ctx           上下文
     * @param invRequire    InvRequire
     * @param org           库存组织对象
     * @param material      物料对象
     * @param invLevelEntry 已有的 invLevelEntry，为空时按组织、物料重新获取
     */
    public static void updateInvRequireFields(IMRPEnvProvider ctx, RequireRowData invRequire, Object org,
                                              Object material, InvLevelEntry invLevelEntry) {
        InventoryModel invModel = ctx.getService(InventoryModel.class);
        InvLevel invLevel = invModel.getInvLevel();
        // 如果缺库存水位数据，不计算
        if (invLevel == null) {
            return;
        }
        // Both keys go through MRPUtil.convert with a Long default of 0L, and the converted
        // values, not the raw objects, are used as lookup keys.
        org = MRPUtil.convert(org, 0L);
        material = MRPUtil.convert(material, 0L);
        if (invLevelEntry == null) {
            // Type 0 selects the requirement model's columns, and the extension map is handed to
            // getEntry as a fresh HashMap copy.
            invLevelEntry = invLevel.getEntry(org, material, new HashMap<>(getExtendValMap(ctx, invRequire, 0)));
        }
        // 如果获取不到水位数据，不计算
        if (invLevelEntry == null) {
            return;
        }
        // Writes the entry's bill id, entry id and sequence, a composed bill number, the entity
        // key and a localized model label, so the row reads as sourced from the inventory-level
        // bill.
        invRequire.update(DefaultField.RequireField.BILLID.getName(), invLevelEntry.getId());
        invRequire.update(DefaultField.RequireField.BILLENTRYID.getName(), invLevelEntry.getEntryId());
        invRequire.update(DefaultField.RequireField.BILLENTRYSEQ.getName(), invLevelEntry.getSeq());
        invRequire.update(DefaultField.RequireField.BILLNUMBER.getName(), getInvLevelBillNo(ctx, invLevelEntry));
        invRequire.update(DefaultField.RequireField.BILL_ENTITY.getName(), "msplan_invlevel");
        invRequire.update(DefaultField.CommonField.__MODEL_NUMBER__.name(),
                ResManager.loadKDString("库存水位", "InvPlanUtil_0", "mmc-mrp-mservice", new Object[0]));
        // Clears the requirement source once the row has been re-pointed to the inventory-level
        // bill.
        invRequire.update(DefaultField.RequireField.__REQUIRE_SOURCE__.getName(), null);
    }

    /**
     * 获取kd.mmc.mrp.model.table下数据行的扩展维度值
     *
     * @param ctx     上下文
     * @param rowData 数据行
     * @param type    类型
     * @return 扩展维度Map
     */
    public static Map<String, Long> getExtendValMap(CalEnv ctx, RowData rowData, int type) {
        // Each mapped dimension takes the Long value of its column in the row, e.g. {dimA ->
        // ENTRYENTITY.F1} gives {dimA -> rowData.getLong("ENTRYENTITY.F1")}. Dimensions with no
        // matching field are absent from the result.
        Map<String, String> extendDimToColumn = getExtendDimToColumn(ctx, type);
        Map<String, Long> extendValMap = new HashMap<>(extendDimToColumn.size());
        //已注册的扩展维度字段集合
        for (Map.Entry<String, String> entry : extendDimToColumn.entrySet()) {
            extendValMap.put(entry.getKey(), rowData.getLong(entry.getValue()));
        }
        return extendValMap;
    }

    /**
     * 获取【基础资料ID：扩展维度字段】Map
     *
     * @param ctx  上下文
     * @param type 类型
     * @return 基础资料ID：扩展维度字段
     */
    public static Map<String, String> getExtendDimToColumn(CalEnv ctx, int type) {
        // Type 1 selects the supply model, 2 the BOM model, and any other value, including 0, the
        // requirement model.
        InventoryModel invModel = ctx.getService(InventoryModel.class);
        DynamicObject module;
        switch (type) {
            case 1:
                SupplyDataModel supplyDataModel = ctx.getService(SupplyDataModel.class);
                module = supplyDataModel.getModel();
                break;
            case 2:
                BomDataModel bomDataModel = ctx.getService(BomDataModel.class);
                module = bomDataModel.getModel();
                break;
            default:
                RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
                module = requireDataModel.getModel();
        }
        // The model's "businessentity" base-data id names the entity whose metadata is scanned.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(module.getDynamicObject("businessentity").getString("id"));
        String name = mainType.getName();
        // The remove call below shrinks this returned list, so each dimension is matched at most
        // once.
        List<String> extendDimensions = invModel.getExtendDimensions();
        Map<String, String> extendKeys = new HashMap<>(extendDimensions.size());
        // With no extension dimensions an empty map is returned and no metadata is scanned.
        if (extendDimensions.isEmpty()) {
            return extendKeys;
        }
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType value = entry.getValue();
            String entryName = value.getName();
            // Skips the main entity, so only fields of child entities are mapped.
            if (name.equals(entryName)) {
                continue;
            }
            for (Map.Entry<String, IDataEntityProperty> entityPropertyEntry : value.getFields().entrySet()) {
                IDataEntityProperty property = entityPropertyEntry.getValue();
                // A field matches only while its base entity id is still in the list. The key is
                // the entry name, a dot and the field key, upper-cased with the English locale,
                // e.g. entryentity and f1 give ENTRYENTITY.F1.
                if (property instanceof BasedataProp
                        && extendDimensions.remove(((BasedataProp) property).getBaseEntityId())) {
                    String entryField = entryName + '.' + entityPropertyEntry.getKey();
                    extendKeys.put(((BasedataProp) property).getBaseEntityId(),
                            entryField.toUpperCase(Locale.ENGLISH));
                }
                // Ends the field scan once every dimension is found. The outer loop still visits
                // the remaining entities, but each of those scans stops after its first field.
                if (extendDimensions.isEmpty()) {
                    break;
                }
            }
        }
        return extendKeys;
    }

    /**
     * Reloads the bill's number and createorg by the entry's id and returns
     * orgNumber_billNumber_seq_date, e.g. O1_IL001_3_ followed by today's yyyy-MM-dd. A missing
     * bill or org gives empty parts, such as __3_ followed by the date.
     */
    private static String getInvLevelBillNo(IMRPEnvProvider ctx, InvLevelEntry invLevelEntry) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        DynamicObject inv = cacheDatas.reloadDataById("msplan_invlevel", invLevelEntry.getId(), "number,createorg");
        DynamicObject org = inv == null ? null : inv.getDynamicObject("createorg");
        String orgNumber = org == null ? "" : org.getString("number");
        String invNumber = inv == null ? "" : inv.getString("number");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return String.format("%s_%s_%s_%s", orgNumber, invNumber, invLevelEntry.getSeq(), format.format(new Date()));
    }
}
