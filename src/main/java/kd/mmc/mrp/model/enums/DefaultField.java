/*
 * Defines fixed catalogs of MRP field keys: a common key set, requirement fields, supply fields
 * and BOM fields, plus two small key sets for org relations and material extensions. In the
 * requirement, supply and BOM enums, a constant may carry a dotted path such as
 * "ENTRYENTITY.MATERIAL", which getName returns; without one, getName falls back to the constant's
 * own name. getAlias appends text loaded from a MultiLangEnumBridge, in parentheses, when the
 * constant has a label. The static getAlias4Name methods map a getName value back to that alias by
 * scanning values() in declaration order. An isNeedCheck flag is true unless a constant passes
 * false, and only leading-underscore constants pass false.
 */
package kd.mmc.mrp.model.enums;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

/**
 * Serves only as a holder for the nested enums. It has no state or methods of its own.
 */
public class DefaultField {
    /**
     * No constant here supplies an alias, so getAlias returns the plain name() for every one of
     * them. For example, PROJECT gives "PROJECT".
     */
    public static enum CommonField {
        /**
         * Boolean.valueOf(false) is unboxed into the boolean parameter, so these two constants
         * select the one-argument constructor and report isNeedCheck() false. Every other constant
         * here keeps the default true.
         */
        ID, BILLENTRYID, BILLID, BILLNUMBER, BILLENTRYSEQ, BILLSTATUS, MATERIAL, QTY, PROJECT, PROJECTNUMBER, TRACK, TRACKNUMBER, DATE, PLANMODE, MATERIALATTR, PLANSTRATEGY, ISOLATEDRULE, __MODEL_NUMBER__(Boolean.valueOf(false)), __MODEL_ID__(Boolean.valueOf(false));
        
        /**
         * Stays null unless the two-argument constructor is used. A null value makes getAlias
         * return the bare name.
         */
        private MultiLangEnumBridge alias;
        /**
         * The field initializer runs before each constructor body, so the no-argument constructor
         * leaves this true. Only a constructor that takes a boolean can change it.
         */
        private boolean isNeedCheck = true;

        private CommonField() {}

        private CommonField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        private CommonField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        /**
         * Same output format as the other enums' getAlias, but always built from name(), because
         * this enum has no path field.
         */
        public String getAlias() {
            if (this.alias == null) {
                return name();
            }
            // Calls loadKDString on every call instead of caching the text. The result has the
            // form NAME(label).
            return name() + "(" + this.alias.loadKDString() + ")";
        }

        public boolean isNeedCheck() {
            return this.isNeedCheck;
        }
    }

    /**
     * Requirement-side fields. Each constant carries some mix of a dotted path, a
     * MultiLangEnumBridge label and a false needCheck flag. Constants given a path keep needCheck
     * true, because the String constructors never assign it.
     */
    public static enum RequireField {
        MATERIAL("ENTRYENTITY.MATERIAL", new MultiLangEnumBridge("物料", "DefaultField_60", "mmc-mrp-mservice")),

        MATERIALATTR("ENTRYENTITY.MATERIALATTR"),
        BILLNUMBER("ENTRYENTITY.BILLNUMBER"),

        BILLID("ENTRYENTITY.BILLID", new MultiLangEnumBridge("单据ID", "DefaultField_61", "mmc-mrp-mservice")),

        BILLENTRYID("ENTRYENTITY.BILLENTRYID", new MultiLangEnumBridge("单据分录ID", "DefaultField_62", "mmc-mrp-mservice")),

        BILLENTRYSEQ("ENTRYENTITY.BILLENTRYSEQ"),

        /**
         * A path need not repeat the constant name. QTY resolves to ENTRYENTITY.DEMANDQTY, so
         * getAlias4Name("QTY") returns null, while getAlias4Name("ENTRYENTITY.DEMANDQTY") returns
         * the labelled alias.
         */
        QTY("ENTRYENTITY.DEMANDQTY", new MultiLangEnumBridge("需求基本数量", "DefaultField_47", "mmc-mrp-mservice")),

        BATCHPOLICYRICHQTY("ENTRYENTITY.BATCHPOLICYRICHQTY", new MultiLangEnumBridge("批量政策富余量数量", "DefaultField_48", "mmc-mrp-mservice")),

        BATCHPOLICYRICHDATE("ENTRYENTITY.BATCHPOLICYRICHDATE", new MultiLangEnumBridge("批量政策富余量供应日期", "DefaultField_49", "mmc-mrp-mservice")),

        SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT", new MultiLangEnumBridge("供应组织", "DefaultField_63", "mmc-mrp-mservice")),

        PRODUCTIONORGUNIT("ENTRYENTITY.PRODUCTIONORGUNIT", new MultiLangEnumBridge("需求组织", "DefaultField_654", "mmc-mrp-mservice")),

        PURCHASEORGUNIT("ENTRYENTITY.PURCHASEORGUNIT", new MultiLangEnumBridge("采购组织", "DefaultField_65", "mmc-mrp-mservice")),
        /**
         * getName and getAlias4Name compare against the path as spelled here, ENTRYENTITY.ISTOCK,
         * and not against the constant name ISSTOCK.
         */
        ISSTOCK("ENTRYENTITY.ISTOCK"),

        /**
         * Resolves to ENTRYENTITY.BILLDATE, the same path that SupplyField.DATE uses. Each enum
         * attaches its own label key.
         */
        DATE("ENTRYENTITY.BILLDATE", new MultiLangEnumBridge("需求日期", "DefaultField_66", "mmc-mrp-mservice")),
        ISFORCASTDATA("ENTRYENTITY.ISDEMAND"),
        ECN("ENTRYENTITY.ECNVERSION"),
        UNIT("ENTRYENTITY.PRODUNIT"),
        BASEUNIT("ENTRYENTITY.BASEUNIT"),
        INVALIDDATE("ENTRYENTITY.INVALIDDATE"),
        MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"),
        /**
         * Constants built with Boolean.valueOf(false) carry no path or label. getName and getAlias
         * both return the constant name, for example "__INVLEVEL_BILLNUMBER__", and isNeedCheck()
         * is false.
         */
        __INVLEVEL_BILLNUMBER__(Boolean.valueOf(false)),
        OWNER("ENTRYENTITY.OWNER"),
        /**
         * __BATCHPOLICY_BILLNUMBER__ takes no arguments, so it keeps isNeedCheck() true, unlike
         * the false-flag constants that follow it on this line.
         */
        __BATCHPOLICY_BILLNUMBER__, __LAST_STOCK__(Boolean.valueOf(false)), __SRC_DATE__(Boolean.valueOf(false)), __SPLIT_QTY__(Boolean.valueOf(false)), __SPLIT_PROD_ORG__(Boolean.valueOf(false)), __START_DATE__(Boolean.valueOf(false)), __END_DATE__(Boolean.valueOf(false)), __REAL_QUATA__(Boolean.valueOf(false)), __BOM_VERSION__(Boolean.valueOf(false)), _LAST_DATE_(Boolean.valueOf(false)), __ORDER_DATE__(Boolean.valueOf(false)), __MATERIALPLAN__(Boolean.valueOf(false)), __CHILDMATERIALPLAN__(Boolean.valueOf(false)), __CHILDTYPE__(Boolean.valueOf(false)), __CHILDAMTTYPE__(Boolean.valueOf(false)), __CHILDSUPPLYTYPE__(Boolean.valueOf(false)), __CHILDNUMERATOR__(Boolean.valueOf(false)), __CHILDDENOMINATOR__(Boolean.valueOf(false)), __CHILDFIXSCRAP__(Boolean.valueOf(false)), __CHILDSCRAPRATE__(Boolean.valueOf(false)), __CHILDQTY__(Boolean.valueOf(false)), __BOMID__(Boolean.valueOf(false)), __PARENT_BOMID__(Boolean.valueOf(false)),
        __ISDEPENDENT__(Boolean.valueOf(false)),
        BOMNUMBER("ENTRYENTITY.BOMNUMBER"),
        __IS_INTERNAL_GROSS_DEMAND__(Boolean.valueOf(false)),
        __INTERNAL_TRANSFER_UUID__(Boolean.valueOf(false)),
        __IS_SRC_INTERNAL_(Boolean.valueOf(false)),
        __CHILDVALIDDATE__(Boolean.valueOf(false)),
        __CHILDINVALIDDATE__(Boolean.valueOf(false)),
        __ENTRYAUXPROPERTY__(Boolean.valueOf(false)),
        __REMARK__(Boolean.valueOf(false)),
        INSPECTLEADDAYS("ENTRYENTITY.PRECHECKDAYS"),
        LEADTYPE("ENTRYENTITY.LEADTYPE"),
        FIXEDLEADDAYS("ENTRYENTITY.FIXLEADDAYS"),
        DYNAMICLEADDAYS("ENTRYENTITY.DYNAMICLEADDAYS"),
        PREPROCESSDAYS("ENTRYENTITY.PREPROCESSDAYS"),
        POSTPROCESSDAYS("ENTRYENTITY.POSTPROCESSDAYS"),
        DYNAMICBATCH("ENTRYENTITY.DYNAMICBATCH"),
        /**
         * STAND_QTY has no path. getName returns "STAND_QTY", and getAlias4Name("STAND_QTY")
         * returns that same string because no label is set.
         */
        STAND_QTY,
        TRACKNUMBER("ENTRYENTITY.TRACKNUMBER"),
        CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
        /**
         * __IS_MERGE_ and the __MERGE_ constants below it carry paths. Despite their underscore
         * names, they keep isNeedCheck() true.
         */
        CONFIGPROPERTIES("ENTRYENTITY.CONFIGPROPERTIES"), IS_TRACK_MATCH, DEMANDMERGERULE, __IS_MERGE_("ENTRYENTITY.ISMERGE"),

        __MERGE_REQBILL_NUM_("ENTRYENTITY.MERGEBILLNO"),

        __MERGE_REQBILL_ID_("ENTRYENTITY.MERGEBILLID"),

        __MERGE_REQBILL_ENTRYID_("ENTRYENTITY.MERGEBILLENTRYID"),

        __MERGE_REQBILL_ENTRYSEQ_("ENTRYENTITY.MERGEBILLENTRYSEQ"),

        __MERGE_REQQTY_("ENTRYENTITY.SRCDEMANDQTY"),

        EXCEPTIONMESSAGE("ENTRYENTITY.EXCEPTION"),
        PLAN_STRATEGY("ENTRYENTITY.PLANSTRATEGY"), DEFAULT_PLAN_STRATEGY,
        EXCEPTIONNUMBER("ENTRYENTITY.EXCEPTIONNUMBER"),
        /**
         * Bare constants such as ADJUSTMENT_STRATEGY use the no-argument constructor. Their
         * getName, getAlias and lookup key are all just the constant name.
         */
        REQUIREOPERAOTR("ENTRYENTITY.REQUIREOPERAOTR"), ADJUSTMENT_STRATEGY, ADVANCE_ADJUST_PERIOD, DELAY_ADJUST_PERIOD, TOLER_OF_FORWARD, TOLER_OF_DELAY,
        ISDIRECTTRANSPORT, ISCANNOTTHROW,
        BOMID, PARENT_BOMNUMBER, BOMTYPE,

        /**
         * The replacement fields on the following lines use the same paths and label arguments as
         * BOMField's REPLACE* and ISREPLACE* constants.
         */
        REPLACEPLAN("ENTRYENTITY.ENTRYREPLACEPLAN", new MultiLangEnumBridge("替代方案", "DefaultField_67", "mmc-mrp-mservice")),

        ISREPLACEPLANMM("ENTRYENTITY.ENTRYISREPLACEPLANMM", new MultiLangEnumBridge("替代主料", "DefaultField_68", "mmc-mrp-mservice")),

        ISREPLACE("ENTRYENTITY.ENTRYISREPLACE", new MultiLangEnumBridge("替代件", "DefaultField_69", "mmc-mrp-mservice")),

        REPLACEPRIORITY("ENTRYENTITY.ENTRYPRIORITY", new MultiLangEnumBridge("替代优先级", "DefaultField_70", "mmc-mrp-mservice")),

        REPLACESTRA("ENTRYENTITY.REPLACESTRA", new MultiLangEnumBridge("替代策略", "DefaultField_71", "mmc-mrp-mservice")),

        REPLACEMETHOD("ENTRYENTITY.REPLACEMETHOD", new MultiLangEnumBridge("替代方式", "DefaultField_72", "mmc-mrp-mservice")),

        __REPLACE_STRUCT__(Boolean.valueOf(false)),
        __PARENT_MATERIAL__(Boolean.valueOf(false)),
        __REPLACE_KEY__(Boolean.valueOf(false)),
        __BOM_ENTRYID__(Boolean.valueOf(false)),
        __REPLACE_MATERIAL__(Boolean.valueOf(false)),
        __REPLACE_QTY__(Boolean.valueOf(false)),

        REQUIRETYPE("ENTRYENTITY.DEMANDSOURCETYPE"),

        PLANMODE("ENTRYENTITY.PLANMODE"),

        SAFEINVTYPE("ENTRYENTITY.SAFEINVTYPE"),

        SAFEINVDAYS("ENTRYENTITY.SAFEINVDAYS"),

        WORKPROCD("ENTRYENTITY.WORKPROCD", new MultiLangEnumBridge("工序", "DefaultField_50", "mmc-mrp-mservice")),

        WORKCENTER("ENTRYENTITY.WORKCENTER", new MultiLangEnumBridge("工作中心", "DefaultField_51", "mmc-mrp-mservice")),

        WORKSTATION("ENTRYENTITY.WORKSTATION", new MultiLangEnumBridge("工位", "DefaultField_52", "mmc-mrp-mservice")),

        __SCRAPRATIO__(Boolean.valueOf(false)),
        __DYNAMICSCRAPRATIO__(Boolean.valueOf(false)),

        __FIXSCRAP__(Boolean.valueOf(false)),
        __DYNAMICSCRAPFORMULA__(Boolean.valueOf(false)),

        __DEPENDENT_UNIT_QTY__(Boolean.valueOf(false)),
        __UNUSED_REC_QTY__(Boolean.valueOf(false)),

        RECQTY("ENTRYENTITY.RECQTY"),

        SUPPLYBILLID("ENTRYENTITY.SUPPLYBILLID"),

        __ISONWORK__(Boolean.valueOf(false)),

        __LEADTIME__(Boolean.valueOf(false)),

        __COPTYPE__(Boolean.valueOf(false)), __COPOPERATION__(Boolean.valueOf(false)),

        BILLTYPE, BIZTYPE, PROJECTPLANMODEL, PERIOD, PRODUNIT, VEHICLETYPE, ISINDEPENDENTREQ,
        /**
         * ENTRYENTITYBILLTYPE maps to ENTRYENTITY.BILLTYPE, while BILLTYPE above has no path. So
         * getAlias4Name("BILLTYPE") matches the bare constant, and
         * getAlias4Name("ENTRYENTITY.BILLTYPE") matches this one.
         */
        ENTRYENTITYBILLTYPE("ENTRYENTITY.BILLTYPE"), FLEXMETRICID("ENTRYENTITY.FLEXMETRICID", new MultiLangEnumBridge("弹性维度ID", "DefaultField_107", "mmc-mrp-mservice")), FLEXMETRICVALUE("ENTRYENTITY.FLEXMETRICVALUE", new MultiLangEnumBridge("弹性维度值", "DefaultField_108", "mmc-mrp-mservice")), ISDEPENTREQ("ENTRYENTITY.ISDEPENDENTREQ"), BATCHPOLICY, FIXATIONBATCHQTY, BATCHINCREMENT, ISMAXBATCHMETHOD, MAXBATCHQTY, INTERVAL, ISMINBATCHMETHOD, MINBATCHQTY, ISROUNDUPMULTIPLE, ROUNDUPMULITPLEQTY, ISBATCHINCMETHOD, BATCHINCQTY, BATCHCYCLE, PARTITIONQTY, PARTITIONTYPE, FIXEDPERIOD, DYNAMICCYCLE, SPECIFIEDPERIOD,

        LEADTIMETYPE, RECEIVELEADTIME, PRODUCELEADTIME, FORWARDPROCESSTIME, BACKWARDPROCESSTIME, CHANGELEADTIME,

        YIELD, CHANGEBATCH, BASECONVSRATE, QTYPRECISION, WRITTENOFFPRIORITYMODE, WRITTENOFFMODE, WRITTENOFFFORWARD, WRITTENOFFBACKWARD, ISWRITTENOFF, ISMERGESIGN, PLANSTARTDATE, SEPARATORSYMBOL, INTERVALPERIOD, RESERVEDTYPE,
        /**
         * PROJECTNUMBER carries a path here, whereas CommonField.PROJECTNUMBER is a plain key. The
         * enums are separate types and share no constants.
         */
        RESERVE_BILLNO, RESERVE_BILLID, RESERVE_BILLENTRYID, RESERVE_BILLENTRYSEQ, IS_GEN_RESERVE("ENTRYENTITY.ISGENRESERVE"), MSISRESERVATION, MRPRESERVATIONSTRATEGY, BILL_ENTITY, __IS_JUMP__, IS_NULL_SUPPLY_MATCH("ENTRYENTITY.IS_NULL_SUPPLY_MATCH"), PROJECTNUMBER("ENTRYENTITY.PROJECTNUMBER"),MATERIALNAME("ENTRYENTITY.MATERIALNAME"), MATERIALNUMBER("ENTRYENTITY.MATERIALNUMBER"), PRODUCTORGNAME("ENTRYENTITY.PRODUCTORGNAME"), PRODUCTORGNUMBER("ENTRYENTITY.PRODUCTORGNUMBER"),

        __IS_EXPANDABLE__(Boolean.valueOf(false)),
        __REQUIRE_SOURCE__(Boolean.valueOf(false)),
        __LLC__(Boolean.valueOf(false)),
        __NEW_PO_ENTRY_ID__(Boolean.valueOf(false)),
        __NEW_PO_ID__(Boolean.valueOf(false)),
        __NEW_PARENT_PO_ID_(Boolean.valueOf(false)),
        __NEW_PO_NUMBER__(Boolean.valueOf(false)),
        __NEW_PO_HEAD_NUMBER__(Boolean.valueOf(false)),
        __PRIORITY_LEVEL__(Boolean.valueOf(false)),
        __PARENT_ID__(Boolean.valueOf(false)),
        __PARENT_BOM_STORAGE_ORG_UNIT_ID__(Boolean.valueOf(false)),
        __PLAN_TAG__(Boolean.valueOf(false)),
        __PLAN_USER__(Boolean.valueOf(false)),
        __REQUIRE_ORG_CHAIN__(Boolean.valueOf(false)),
        __ISCENTERTRANS__(Boolean.valueOf(false)),
        __ORIGIN_DEMAND_DATE__(Boolean.valueOf(false)),
        __SUPPLY_QTY__(Boolean.valueOf(false)),
        __INV_PO_QTY__(Boolean.valueOf(false)),
        __IS_DIRECT_TRANS_REQUIRE__(Boolean.valueOf(false)),
        __PO_ID__(Boolean.valueOf(false)),
        __ORIGIN_REQUIRE_ORG__(Boolean.valueOf(false)),
        /**
         * Declaration order fixes the order of values(), and getAlias4Name scans in that order.
         */
        __INVLEVEL_REQUIRE__(Boolean.valueOf(false));
        
        private MultiLangEnumBridge alias;
        private boolean isNeedCheck = true;
        /**
         * Path given at construction. It is null for constants built without one, in which case
         * getName falls back to name().
         */
        private String name;

        private RequireField(String name) {
            this.name = name;
        }

        /**
         * Used by bare constants such as STAND_QTY. It leaves name and alias null and needCheck
         * true.
         */
        private RequireField() {}

        private RequireField(String name, MultiLangEnumBridge alias) {
            this.name = name;
            this.alias = alias;
        }

        /**
         * Selected by the Boolean.valueOf(false) arguments after unboxing. The name stays null, so
         * getName uses name().
         */
        private RequireField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        /**
         * Declared without private, but enum constructors are implicitly private, so only constant
         * declarations can call it.
         */
        RequireField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        /**
         * Never returns null, since it falls back to name(). This lets getAlias4Name call equals
         * on the result safely.
         */
        public String getName() {
            return this.name == null ? name() : this.name;
        }

        public String getAlias() {
            if (this.alias == null) {
                return getName();
            }
            // For example, MATERIAL gives "ENTRYENTITY.MATERIAL(" + label + ")", while a path-only
            // constant such as OWNER gives just "ENTRYENTITY.OWNER".
            return getName() + "(" + this.alias.loadKDString() + ")";
        }

        public boolean isNeedCheck() {
            return this.isNeedCheck;
        }

        /**
         * Walks values(), a fresh array on each call, and returns the alias of the first constant
         * whose getName equals the argument. The comparison is exact and case-sensitive. It
         * returns null when nothing matches, including for a null argument, because
         * String.equals(null) is false.
         */
        public static String getAlias4Name(String name) {
            String alias = null;
            for (RequireField field : values()) {
                if (field.getName().equals(name)) {
                    alias = field.getAlias();
                    break;
                }
            }
            return alias;
        }
    }

    /**
     * Supply-side fields, with the same getName, getAlias and lookup rules as RequireField. Paths
     * can differ for the same constant name: QTY here maps to ENTRYENTITY.QTY, not
     * ENTRYENTITY.DEMANDQTY.
     */
    public static enum SupplyField {
        MATERIAL("ENTRYENTITY.MATERIAL", new MultiLangEnumBridge("物料", "DefaultField_60", "mmc-mrp-mservice")),

        MATERIALATTR("ENTRYENTITY.MATERIALATTR"),

        BILLNUMBER("ENTRYENTITY.BILLNUMBER", new MultiLangEnumBridge("单据编码", "DefaultField_73", "mmc-mrp-mservice")),

        BILLID("ENTRYENTITY.BILLID", new MultiLangEnumBridge("单据ID", "DefaultField_61", "mmc-mrp-mservice")),

        BILLENTRYID("ENTRYENTITY.BILLENTRYID", new MultiLangEnumBridge("单据分录ID", "DefaultField_62", "mmc-mrp-mservice")),

        BILLENTRYSEQ("ENTRYENTITY.BILLENTRYSEQ"),

        QTY("ENTRYENTITY.QTY", new MultiLangEnumBridge("预计入库基本数量", "DefaultField_53", "mmc-mrp-mservice")),

        ORIGINQTY("ENTRYENTITY.ORIGINQTY", new MultiLangEnumBridge("原预计入库基本数量", "DefaultField_106", "mmc-mrp-mservice")),

        USABLESTOQTY("ENTRYENTITY.USABLESTOQTY"),
        BASEUNIT("ENTRYENTITY.BASEUNIT"),

        SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT", new MultiLangEnumBridge("供应组织", "DefaultField_63", "mmc-mrp-mservice")),

        /**
         * ISSTORAGEDATA uses the ENTRYENTITY.ISTOCK path, which RequireField reaches through the
         * different constant name ISSTOCK.
         */
        ISSTORAGEDATA("ENTRYENTITY.ISTOCK"),

        /**
         * BILL_ENTITY, declared after DATE, has no path, so its getName is "BILL_ENTITY".
         */
        DATE("ENTRYENTITY.BILLDATE", new MultiLangEnumBridge("供应日期", "DefaultField_54", "mmc-mrp-mservice")), BILL_ENTITY,

        YIELD("ENTRYENTITY.YIELD"), __IS_REPLACE__(Boolean.valueOf(false)), INV_IS_TRACK_MATCH, IS_TRACK_MATCH,
        CONFIGPROPERTIES("ENTRYENTITY.CONFIGPROPERTIES"),
        /**
         * WAREHOUSE and STOCKLOT map to paths that are not derived from their constant names
         * (ENTRYENTITY.STOCK and ENTRYENTITY.STOCKINDEX), so lookups must use those paths.
         */
        WAREHOUSE("ENTRYENTITY.STOCK"),
        STOCKLOT("ENTRYENTITY.STOCKINDEX"),
        STOCKTYPE("ENTRYENTITY.STOCKTYPE"),
        STOCKSTATUS("ENTRYENTITY.STOCKSTATUS"),
        POSTPROCESSTIME("ENTRYENTITY.POSTPROCESSTIME"),
        SUPPLYORGNAME("ENTRYENTITY.SUPPLYORGNAME"),
        WAREHOUSENAME("ENTRYENTITY.WAREHOUSENAME"),
        LOCATIONNAME("ENTRYENTITY.LOCATIONNAME"),
        WAREHOUSENUMBER("ENTRYENTITY.WAREHOUSENUMBER"),
        TRACKNUMBER("ENTRYENTITY.TRACKNUMBER"),
        CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
        MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"),
        OWNER("ENTRYENTITY.OWNER"),
        STOCKORG("ENTRYENTITY.STOCKORG"),

        SUPPLYOPERATOR("ENTRYENTITY.SUPPLYOPERATOR"), SUPPLANTAG("ENTRYENTITY.SUPPLANTAG"), COPSUPPLY("ENTRYENTITY.COPSUPPLY"), FLEXMETRICID("ENTRYENTITY.FLEXMETRICID", new MultiLangEnumBridge("弹性维度ID", "DefaultField_107", "mmc-mrp-mservice")), FLEXMETRICVALUE("ENTRYENTITY.FLEXMETRICVALUE", new MultiLangEnumBridge("弹性维度值", "DefaultField_108", "mmc-mrp-mservice")), ISONWORK("ENTRYENTITY.ISONWORK"), FINISHQTY("ENTRYENTITY.FINISHQTY"),

        /**
         * PRODUCTIONORGUNIT and PURCHASEORGUNIT are plain keys here, while RequireField gives them
         * ENTRYENTITY paths. In this enum, getName returns the bare constant name for them.
         */
        PRODUCTIONORGUNIT, PURCHASEORGUNIT, BOMID, BOMTYPE, BILLTYPE, __EXCEPTIONMESSAGE__(Boolean.valueOf(false)), __EXCEPTIONNUMBER__(Boolean.valueOf(false)), PROJECTNUMBER("ENTRYENTITY.PROJECTNUMBER"), BEGINDATE, ENDDATE, BIZTYPE,
        __IS_COP_SUPPLY__(Boolean.valueOf(false)),
        __MANUAL_CREATE_COP__(Boolean.valueOf(false)),
        __PRIORITY_LEVEL__(Boolean.valueOf(false)),
        __ISCENTERTRANS__(Boolean.valueOf(false)),
        __INV_CHANGED__(Boolean.valueOf(false)),
        __HAS_WHOLE_ADJUST__(Boolean.valueOf(false)),
        __WASTE_STORAGE_DEAL_TIME__(Boolean.valueOf(false)),
        __WASTE_STORAGE_RATIO__(Boolean.valueOf(false)),
        __WASTE_CHANGED__(Boolean.valueOf(false)),
        __WASTE_RESERVE_(Boolean.valueOf(false)),
        __IS_ADJUST__(Boolean.valueOf(false)),
        __ADJUST_FLAG__(Boolean.valueOf(false)),
        __ADJUST_QTY__(Boolean.valueOf(false)),
        __ADJUST_PLAN_DATE__(Boolean.valueOf(false)),
        __IS_NEW_PLANORDER__(Boolean.valueOf(false)),
        __IS_SPLITED__(Boolean.valueOf(false)),
        __IS_OCCUPIED__(Boolean.valueOf(false)),
        __SPLIT_SRC_ID__(Boolean.valueOf(false)),
        __SUPPLY_PRIORITY__(Boolean.valueOf(false)),
        __INV_TAG__(Boolean.valueOf(false)),
        __REQUIRE_IDX__(Boolean.valueOf(false)),
        /**
         * Single-underscore names like this one are matched exactly as written. getName applies no
         * normalisation.
         */
        _IS_INV_LEVEL_OCCUPIED_(Boolean.valueOf(false)),
        _IS_RESERVE_SUPPLY_(Boolean.valueOf(false));
        
        private MultiLangEnumBridge alias;
        private boolean isNeedCheck = true;
        private String name;

        private SupplyField(String name) {
            this.name = name;
        }

        private SupplyField() {}

        private SupplyField(String name, MultiLangEnumBridge alias) {
            this.name = name;
            this.alias = alias;
        }

        private SupplyField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        SupplyField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        public String getName() {
            return this.name == null ? name() : this.name;
        }

        public String getAlias() {
            if (this.alias == null) {
                return getName();
            }
            return getName() + "(" + this.alias.loadKDString() + ")";
        }

        public boolean isNeedCheck() {
            return this.isNeedCheck;
        }

        /**
         * Same first-match scan as RequireField.getAlias4Name, but over SupplyField constants
         * only. A path defined only in RequireField therefore returns null here.
         */
        public static String getAlias4Name(String name) {
            String alias = null;
            for (SupplyField field : values()) {
                if (field.getName().equals(name)) {
                    alias = field.getAlias();
                    break;
                }
            }
            return alias;
        }
    }

    /**
     * BOM structure fields: parent keys plus CHILD* component keys, most of them mapped to
     * ENTRYENTITY paths with labels. getName, getAlias and getAlias4Name follow the same rules as
     * the other enums.
     */
    public static enum BOMField {
        MATERIAL("ENTRYENTITY.MATERIAL", new MultiLangEnumBridge("物料", "DefaultField_60", "mmc-mrp-mservice")),

        MATERIALATTR("ENTRYENTITY.MATERIALATTR", new MultiLangEnumBridge("物料属性", "DefaultField_74", "mmc-mrp-mservice")),

        /**
         * The constant name PRODUCTORGUNIT differs from its path, ENTRYENTITY.PRODUCTIONORGUNIT,
         * so a lookup by getName must use the path.
         */
        PRODUCTORGUNIT("ENTRYENTITY.PRODUCTIONORGUNIT", new MultiLangEnumBridge("需求组织", "DefaultField_64", "mmc-mrp-mservice")),

        SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT", new MultiLangEnumBridge("供货组织", "DefaultField_75", "mmc-mrp-mservice")),

        BOMVERSION("ENTRYENTITY.BOMVERSION", new MultiLangEnumBridge("BOM版本", "DefaultField_76", "mmc-mrp-mservice")),

        ECN("ENTRYENTITY.ECNVERSION", new MultiLangEnumBridge("ECN版本", "DefaultField_77", "mmc-mrp-mservice")),

        PROCUCELEADTIME("ENTRYENTITY.MANUPERIOD", new MultiLangEnumBridge("生产偏置期", "DefaultField_78", "mmc-mrp-mservice")),

        UNIT("ENTRYENTITY.UNIT", new MultiLangEnumBridge("计量单位", "DefaultField_79", "mmc-mrp-mservice")),

        /**
         * Component paths often use a different stem from the constant name. CHILDMATERIAL
         * resolves to ENTRYENTITY.COMBOXMATERIEL, so getName() and name() return different strings
         * here.
         */
        CHILDMATERIAL("ENTRYENTITY.COMBOXMATERIEL", new MultiLangEnumBridge("组件物料", "DefaultField_80", "mmc-mrp-mservice")),

        CHILDMATERIALATTR("ENTRYENTITY.COMBOXMATERIELATTR", new MultiLangEnumBridge("组件物料属性", "DefaultField_81", "mmc-mrp-mservice")),

        CHILDPRODUCTORGUNIT("ENTRYENTITY.MODULEPROORG", new MultiLangEnumBridge("组件需求组织", "DefaultField_82", "mmc-mrp-mservice")),

        CHILDSUPPLYORGUNIT("ENTRYENTITY.MODULESUPPLYORG", new MultiLangEnumBridge("组件供应组织", "DefaultField_83", "mmc-mrp-mservice")),

        CHILDBOMVERSION("ENTRYENTITY.MODULEVERSION", new MultiLangEnumBridge("组件BOM版本", "DefaultField_84", "mmc-mrp-mservice")),

        CHILDVALIDDATE("ENTRYENTITY.VALIDDATE", new MultiLangEnumBridge("组件生效日期", "DefaultField_85", "mmc-mrp-mservice")),

        CHILDINVALIDDATE("ENTRYENTITY.INVALIDDATE", new MultiLangEnumBridge("组件失效日期", "DefaultField_86", "mmc-mrp-mservice")),

        CTRLSTRATEGY("ENTRYENTITY.CTRLSTRATEGY", new MultiLangEnumBridge("管控策略", "DefaultField_87", "mmc-mrp-mservice")),

        CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
        ENTRYCONFIGUREDCODE("ENTRYENTITY.ENTRYCONFIGUREDCODE"),

        CHILDPRODUCEDELAYTIME("ENTRYENTITY.BALANCEPERIOD", new MultiLangEnumBridge("组件提前期偏置时间", "DefaultField_88", "mmc-mrp-mservice")),
        /**
         * These component lead-time constants share their paths with RequireField's
         * INSPECTLEADDAYS through DYNAMICBATCH. For example, CHILDINSPECTLEADDAYS and
         * RequireField.INSPECTLEADDAYS both give ENTRYENTITY.PRECHECKDAYS.
         */
        CHILDINSPECTLEADDAYS("ENTRYENTITY.PRECHECKDAYS"),
        CHILDLEADTYPE("ENTRYENTITY.LEADTYPE"),
        CHILDFIXEDLEADDAYS("ENTRYENTITY.FIXLEADDAYS"),
        CHILDDYNAMICLEADDAYS("ENTRYENTITY.DYNAMICLEADDAYS"),
        CHILDPREPROCESSDAYS("ENTRYENTITY.PREPROCESSDAYS"),
        CHILDPOSTPROCESSDAYS("ENTRYENTITY.POSTPROCESSDAYS"),
        CHILDDYNAMICBATCH("ENTRYENTITY.DYNAMICBATCH"),

        CHILDECN("ENTRYENTITY.MODULEECNVERSION", new MultiLangEnumBridge("组件ECN版本", "DefaultField_89", "mmc-mrp-mservice")),

        /**
         * CHILDQTY maps to ENTRYENTITY.QTY, the same path as SupplyField.QTY, but each enum
         * attaches its own label key.
         */
        CHILDQTY("ENTRYENTITY.QTY", new MultiLangEnumBridge("消耗定额", "DefaultField_90", "mmc-mrp-mservice")),

        CHILDUNIT("ENTRYENTITY.MODULEUNIT", new MultiLangEnumBridge("组件计量单位", "DefaultField_91", "mmc-mrp-mservice")),

        BOMID("ENTRYENTITY.BOMID", new MultiLangEnumBridge("BOMID", "DefaultField_104", "mmc-mrp-mservice")),

        ENTRYID("ENTRYENTITY.BOMENTRYID", new MultiLangEnumBridge("BOM分录ID", "DefaultField_92", "mmc-mrp-mservice")),

        BOMNUMBER("ENTRYENTITY.BOMNUMBER", new MultiLangEnumBridge("BOM编码", "DefaultField_93", "mmc-mrp-mservice")),

        CHILDTYPE("ENTRYENTITY.MODULETYPE", new MultiLangEnumBridge("组件类型", "DefaultField_94", "mmc-mrp-mservice")),

        CHILDAMTTYPE("ENTRYENTITY.MODULECUSTYPE", new MultiLangEnumBridge("组件用量类型", "DefaultField_95", "mmc-mrp-mservice")),

        CHILDNUMERATOR("ENTRYENTITY.MODULENUMERATOR", new MultiLangEnumBridge("组件用量：分子", "DefaultField_96", "mmc-mrp-mservice")),

        CHILDDENOMINATOR("ENTRYENTITY.MODULEDENOMINATOR", new MultiLangEnumBridge("组件用量：分母", "DefaultField_97", "mmc-mrp-mservice")),

        CHILDFIXEDSCRAP("ENTRYENTITY.MODULELOSS", new MultiLangEnumBridge("组件固定损耗", "DefaultField_98", "mmc-mrp-mservice")),

        CHILDSCRAPRATE("ENTRYENTITY.MODULEWASTE", new MultiLangEnumBridge("组件变动损耗率", "DefaultField_99", "mmc-mrp-mservice")),

        CHILDSUPPLYTYPE("ENTRYENTITY.MODULESUPPLYTYPE", new MultiLangEnumBridge("组件供应类型", "DefaultField_100", "mmc-mrp-mservice")),

        ISJUMP("ENTRYENTITY.ISJUMP", new MultiLangEnumBridge("是否跳层", "DefaultField_101", "mmc-mrp-mservice")),

        PLANMODE("ENTRYENTITY.PLANMODE"),

        YIELD("ENTRYENTITY.YIELD"),

        WASTAGERATE("ENTRYENTITY.WASTAGERATE"),

        WASTAGERATEFORMULA("ENTRYENTITY.WASTAGERATEFORMULA"),

        REPLACEPLAN("ENTRYENTITY.ENTRYREPLACEPLAN", new MultiLangEnumBridge("替代方案", "DefaultField_67", "mmc-mrp-mservice")),

        ISREPLACEPLANMM("ENTRYENTITY.ENTRYISREPLACEPLANMM", new MultiLangEnumBridge("替代主料", "DefaultField_68", "mmc-mrp-mservice")),

        ISREPLACE("ENTRYENTITY.ENTRYISREPLACE", new MultiLangEnumBridge("替代件", "DefaultField_69", "mmc-mrp-mservice")),

        REPLACEPRIORITY("ENTRYENTITY.ENTRYPRIORITY", new MultiLangEnumBridge("替代优先级", "DefaultField_70", "mmc-mrp-mservice")),

        REPLACESTRA("ENTRYENTITY.REPLACESTRA", new MultiLangEnumBridge("替代策略", "DefaultField_71", "mmc-mrp-mservice")),

        REPLACEMETHOD("ENTRYENTITY.REPLACEMETHOD", new MultiLangEnumBridge("替代方式", "DefaultField_72", "mmc-mrp-mservice")),

        PLANTAG("ENTRYENTITY.PLANTAG", new MultiLangEnumBridge("计划标识", "DefaultField_102", "mmc-mrp-mservice")),
        OPERATOR("ENTRYENTITY.OPERATOR"),
        MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"),
        ENTRYMATERIALFLEXPROP("ENTRYENTITY.ENTRYMATERIALFLEXPROP", new MultiLangEnumBridge("组件物料辅助属性", "DefaultField_105", "mmc-mrp-mservice")),
        ISPASSREQ("ENTRYENTITY.ISPASSREQ", new MultiLangEnumBridge("是否传递", "DefaultField_103", "mmc-mrp-mservice")),
        /**
         * BALANCEPERIOD is a plain key, while CHILDPRODUCEDELAYTIME holds the path
         * ENTRYENTITY.BALANCEPERIOD. So getAlias4Name("BALANCEPERIOD") finds this bare constant,
         * and the dotted path finds CHILDPRODUCEDELAYTIME.
         */
        PARENT, BOMTYPE, BALANCEPERIOD, COPTYPE("ENTRYENTITY.COPTYPE", new MultiLangEnumBridge("产品类型", "DefaultField_55", "mmc-mrp-mservice")),

        COPOPERATION("ENTRYENTITY.COPOPERATION", new MultiLangEnumBridge("产出工序", "DefaultField_56", "mmc-mrp-mservice")),

        ISCOPDATA("ENTRYENTITY.ISCOPDATA", new MultiLangEnumBridge("是否联副产品数据", "DefaultField_57", "mmc-mrp-mservice")),

        REMARK("ENTRYENTITY.REMARK", new MultiLangEnumBridge("备注", "DefaultField_59", "mmc-mrp-mservice")),
        /**
         * From here on, the constants are plain keys with no path or label until the trailing
         * false-flag group.
         */
        CHILDRECEIVELEADTIME, CHILDFORWARDPROCESSTIME, CHILDBACKWARDPROCESSTIME, CHILDBASEUNIT,
        CHILDQUOTACONTROL, CHILDISSINHIGHTLIMIT, CHILDISSINLOWLIMIT, CHILDPROVIDETYPE,
        CHILDISSMODE,
        CHILDDEFAULTWAREHOUSE,
        CHILDLOCATION,
        CHILDTRANSFERORGUNIT,
        CHILDTRANSFERWAREHOUSE,
        CHILDBACKFLUSH,
        CHILDISSTOCKTRANSFER,
        CHILDORIGINALPLANQTY,
        CHILDNEWNETWEIGHT,
        CHILDBLKSIZE,
        CHILDSPECIFIEDLENGTH,
        CHILDDISPATCHORGUNIT,
        CHILDPLANSTRATEGY,
        CHILDISOLATEDRULE,
        BEGINTRACKNUMBER,
        ENDTRACKNUMBER,
        CHILDMSISRESERVATION,
        CHILDMRPRESERVATIONSTRATEGY,
        WRITTENOFFPRIORITYMODE,
        WRITTENOFFMODE,
        WRITTENOFFFORWARD,
        WRITTENOFFBACKWARD, ISWRITTENOFF, CHILDBATCHPOLICY, CHILDFIXATIONBATCHQTY, CHILDMAXBATCHQTY, CHILDINTERVAL, CHILDMINBATCHQTY, CHILDROUNDUPMULITPLEQTY, CHILDBATCHINCQTY, CHILDBATCHCYCLE, CHILDPARTITIONQTY, BASEUNIT, PRODUNIT, ADMINORGUNIT, PRODUCTTRANTYPE,


        /**
         * These last four constants pass false, and they are the only BOMField constants whose
         * isNeedCheck() is false.
         */
        __TRACKNUMBER__(Boolean.valueOf(false)),
        __METRICS_KEY__(Boolean.valueOf(false)),
        __BILL_ENTITY__(Boolean.valueOf(false)),
        __CHILDMATERIALPLAN__(Boolean.valueOf(false));

        
        private MultiLangEnumBridge alias;
        private String name;
        private boolean isNeedCheck = true;

        private BOMField() {}

        private BOMField(String name) {
            this.name = name;
        }

        private BOMField(String name, MultiLangEnumBridge alias) {
            this.name = name;
            this.alias = alias;
        }

        private BOMField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        BOMField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        public String getName() {
            return this.name == null ? name() : this.name;
        }

        public String getAlias() {
            if (this.alias == null) {
                return getName();
            }
            return getName() + "(" + this.alias.loadKDString() + ")";
        }

        public boolean isNeedCheck() {
            return this.isNeedCheck;
        }

        /**
         * Same first-match scan as the other enums. It returns null for a path BOMField does not
         * define, even if RequireField or SupplyField defines it.
         */
        public static String getAlias4Name(String name) {
            String alias = null;
            for (BOMField field : values()) {
                if (field.getName().equals(name)) {
                    alias = field.getAlias();
                    break;
                }
            }
            return alias;
        }
    }

    /**
     * Plain constants with no path, label or flag. name() returns "FROM_ORG_UNIT" or
     * "TO_ORG_UNIT".
     */
    public static enum OrgRelationField {
        FROM_ORG_UNIT, TO_ORG_UNIT;

        private OrgRelationField() {}
    }

    /**
     * Like OrgRelationField, three plain keys with no fields and no lookup helper.
     */
    public static enum MaterialExField {
        DISPATCH_ORG_UNIT, STORAGE_ORG_UNIT, MATERIAL_ATTR;

        private MaterialExField() {}
    }
}
