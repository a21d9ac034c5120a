/*
 * Turns one MRP requirement-to-supply mapping into an output order header map. resolveMapping
 * picks a builder from the requirement's material attribute and the output type, and registers the
 * header on the mapping as a SimplePlanOrder. It then applies the configured output field mappings
 * and adds co-product supply rows and entries. Purchase and fabrication headers share createPurPO,
 * which may swap the origin-demand org and the production org on the requirement row and set
 * isSwap; resolveMapping swaps them back once all output work is done. Fabrication headers get BOM
 * child entries from createFabPOEntry, and write-back mappings are evaluated through
 * mergeSplitFilterRows, compareFilterRows and setFormValueByType.
 */
package kd.mmc.mrp.integrate;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.validate.BillStatus;
import kd.bos.id.ID;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.select.PlanOrderGenType;
import kd.mmc.mrp.model.enums.status.PlanOrderStatus;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 数据保存扩展服务
 */
public class KDCloudDataSaver extends AbstractKDCloudDataSaver {

    /**
     * Carries state from createPurPO to the end of resolveMapping: true means the requirement
     * row's origin-org and production-org values are currently exchanged and must be swapped back.
     * It is instance state, so it only holds for the mapping being resolved at that moment.
     */
    private boolean isSwap = false;

    /**
     * Builds the header for one mapping, then decorates it in a fixed order: output field mappings
     * first, co-product data second, and restoring the org swap last. Returns null when the
     * material attribute has no builder, and in that case nothing is output.
     */
    @Override
    protected HashMap<String, Object> resolveMapping(IMRPEnvProvider provider, RSMapping mapping, List<FieldMapping> outputMappings) {
        // The material attribute is read from the requirement row; MRPUtil.convert supplies the
        // given default when the value is absent, and valueOf maps the int to the enum.
        MaterialAttribute materialAttr  = MaterialAttribute.valueOf(MRPUtil.convert(mapping.getRequire().getValue( RequireField.MATERIALATTR.getName() ),MaterialAttribute.OTHER.getValue()).intValue());
        HashMap<String, Object> poHeader = null;
        RequireDataModel requireModel = provider.getService(RequireDataModel.class) ;
        String  outputType = requireModel.getOutputType();
        // Output types that extend the plan order get an order shaped by the material attribute.
        // Every other output type gets the minimal header from createModelHeader.
        if( MRPUtil.isPlanOrderExtendEntity( outputType ) ){
            switch (materialAttr) {
                case FABRICATEDPART: // 自制件
                	// toFabPO registers the order itself and may fall back to a purchase-style
                	// header when there is no BOM. The ordertype put on the next line overwrites
                	// the purchase type set inside createPurPO, so the order keeps its
                	// fabricated-part type even in that fallback.
                	poHeader = toFabPO(provider, mapping);
                    poHeader.put("ordertype", MaterialAttribute.FABRICATEDPART.getValue());
                    // The bill type depends only on whether the output entity is
                    // mrp_simulateorder. The same two constants are used in each of the four
                    // branches.
                    if( "mrp_simulateorder".equals(outputType) ) {
                    	poHeader.put("billtype", 1452156224815511552L);
                    } else {
                    	poHeader.put("billtype", 1226619024197025792L);
                    }
    				break;
                case PURCHASEDPART: // 采购件
                	// The header is built, assigned and registered in one expression. No ordertype
                	// is put here because createPurPO already sets the purchased-part value.
                	mapping.addPo( toSimplePO( poHeader = createPurPO(provider, mapping) ) );
                    if( "mrp_simulateorder".equals(outputType) ) {
                    	poHeader.put("billtype", 1452156224815511552L);
                    } else {
                    	poHeader.put("billtype", 1226619024197025792L);
                    }
    				break;
                case EXTERNALPROCESSINPART: // 委外加工件
                	poHeader = toFabPO(provider, mapping);
                    poHeader.put("ordertype", MaterialAttribute.EXTERNALPROCESSINPART.getValue());
                    if( "mrp_simulateorder".equals(outputType) ) {
                    	poHeader.put("billtype", 1452156224815511552L);
                    } else {
                    	poHeader.put("billtype", 1226619024197025792L);
                    }
    				break;
                case STORAGEPART: // 储备件
                	poHeader = toFabPO(provider, mapping);
                    poHeader.put("ordertype", MaterialAttribute.STORAGEPART.getValue());
                    if( "mrp_simulateorder".equals(outputType) ) {
                    	poHeader.put("billtype", 1452156224815511552L);
                    } else {
                    	poHeader.put("billtype", 1226619024197025792L);
                    }
    				break;
                // Any other material attribute leaves poHeader null, so the output block below is
                // skipped and null is returned.
                default:
                    break;
            }
        }else{
        	mapping.addPo( toSimplePO( poHeader = createModelHeader(provider, outputType,mapping) ) );
        }
        ////////// begin 输出单据
        if (poHeader != null) {
			// Mappings run before co-product creation. createCopSupplyData then reads orderqty,
			// availabledate, proorpurorg, billno and id after any mapping has overwritten them.
			printOrderModels(poHeader, provider, outputType,mapping,outputMappings);
			
			createCopSupplyData( poHeader, provider, mapping, outputType);
		}
        ////////// end
        if( isSwap ) {
    		// Swapping the same two fields again restores the values that createPurPO exchanged.
    		// The flag is reset so the next mapping starts clean.
    		swapValue(mapping.getRequire(), RequireField.__ORIGIN_REQUIRE_ORG__.getName(), RequireField.PRODUCTIONORGUNIT.getName());
    		isSwap = false;
    	}
        return poHeader;
    }
    
    /**
     * Adds one supply row and one "copentry" entry per co-product of the mapping. Each quantity is
     * the co-product quota times the header's orderqty, so the planning supply table and the saved
     * order stay in step.
     */
    public void createCopSupplyData(Map<String, Object> poHeader, IMRPEnvProvider provider, RSMapping mapping, String outputType) {
        List<RequireRowData> cops = mapping.getCops();
        // A null co-product list leaves the header without a "copentry" key. An empty list still
        // puts an empty "copentry" list on the header.
        if(cops==null) {
    		return;                // 无联副产
    	}
    	// 获取供给表
    	SupplymentDataTable supplyTbl = provider.supplyDatas();
    	// The cast requires orderqty to be a BigDecimal. Headers from createModelHeader carry no
    	// availabledate or proorpurorg, so those columns stay null unless an output mapping put
    	// them.
    	BigDecimal qty = (BigDecimal)poHeader.get("orderqty");
    	Long enableDate = (Long) poHeader.get("availabledate");
    	Object org = poHeader.get("proorpurorg");
    	Object billNo = poHeader.get("billno");
    	Object id = poHeader.get("id");
    	
    	// Each data array spans every supply column. Columns not assigned below stay null in the
    	// new RowData.
    	int size = supplyTbl.getColIdx().size();
    	List<Map<String,Object>> copEntrys = Lists.newArrayListWithCapacity(cops.size());
    	poHeader.put("copentry", copEntrys);
    	int seq = 1;
    	for(RequireRowData cop:cops) {
    		BigDecimal quota =  MRPUtil.toBigDecimal(cop.getValue(RequireField.__REAL_QUATA__.name()));
    		// 添加供给
    		Object[] data = new Object[size];
    		// Falls back to the OTHER attribute when the co-product has none. The provider then
    		// maps that attribute to a related supply bill type.
    		int mAttr = MRPUtil.convert(cop.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue()).intValue();
    		String bt = provider.getRelatedSupplyBillType(mAttr);
    		// With no related bill type, the model-number column gets a localized default text
    		// loaded through ResManager.
    		data[supplyTbl.getColIdx().get(CommonField.__MODEL_NUMBER__.name())] = bt==null? ResManager.loadKDString("新建计划建议", "KDCloudDataSaver_0", "mmc-mrp-mservice", new Object[0]):bt;
    		data[supplyTbl.getColIdx().get(SupplyField.SUPPLYORGUNIT.getName())] = org;
    		data[supplyTbl.getColIdx().get(SupplyField.DATE.getName())] = enableDate;
    		data[supplyTbl.getColIdx().get(SupplyField.BILLNUMBER.getName())] = billNo;
    		data[supplyTbl.getColIdx().get(SupplyField.BILLID.getName())] = id;
    		// Example: quota 0.5 and orderqty 200 give a supply quantity of 100, the same value
    		// later stored as copentryallqty.
    		data[supplyTbl.getColIdx().get(SupplyField.QTY.getName())] = MRPUtil.multiply(quota, qty);
    		data[supplyTbl.getColIdx().get(SupplyField.MATERIAL.getName())] = cop.getValue(RequireField.MATERIAL.getName());
    		// Both flags mark the row as a co-product supply created here rather than read from an
    		// existing bill.
    		data[supplyTbl.getColIdx().get(SupplyField.__IS_COP_SUPPLY__.getName())] = true;
    		data[supplyTbl.getColIdx().get(SupplyField.__MANUAL_CREATE_COP__.getName())] = true;
			data[supplyTbl.getColIdx().get(SupplyField.BILL_ENTITY.getName())] = outputType;
			// The same seq value numbers the supply row and the matching copentry entry. It only
			// advances at the entry's put, so the sequence runs 1, 2, 3 across co-products.
			data[supplyTbl.getColIdx().get(SupplyField.BILLENTRYSEQ.getName())] = seq;
    		data[supplyTbl.getColIdx().get(SupplyField.TRACKNUMBER.getName())]=cop.getValue(RequireField.TRACKNUMBER.getName());
    		data[supplyTbl.getColIdx().get(SupplyField.CONFIGUREDCODE.getName())]=cop.getValue(RequireField.CONFIGUREDCODE.getName());
    		data[supplyTbl.getColIdx().get(SupplyField.MATERIALFLEXPROPS.getName())]=cop.getValue(RequireField.__ENTRYAUXPROPERTY__.getName());
    		RowData supply = new RowData(supplyTbl.getColIdx(), data, ResType.SUPPLY);
    		// Filling the table makes the co-product quantity visible as supply to the rest of the
    		// planning run.
    		supplyTbl.fill(supply);
    		
    		// 填充到单据
    		Map<String,Object> entry = new HashMap<>(10);
    		entry.put("copentrytype", cop.getValue(RequireField.__COPTYPE__.getName()));
    		entry.put("copentrymaterial", cop.getValue(RequireField.MATERIAL.getName()));
    		entry.put("copentryversion", cop.getValue(RequireField.__BOM_VERSION__.getName())); 
    		entry.put("copentryunit", cop.getValue(RequireField.BASEUNIT.getName())); 
    		entry.put("copentryqty", quota);
    		entry.put("copentryallqty", MRPUtil.multiply(quota, qty));
    		entry.put("copentryoperation", cop.getValue(RequireField.__COPOPERATION__.getName()));
    		entry.put("copentryvaliddate", cop.getValue(RequireField.__CHILDVALIDDATE__.getName()));
    		entry.put("copentryinvaliddate", cop.getValue(RequireField.__CHILDINVALIDDATE__.getName())); 
    		entry.put("copentryauxproperty", cop.getValue(RequireField.__ENTRYAUXPROPERTY__.getName()));
    		entry.put("copentryremark", cop.getValue(RequireField.__REMARK__.getName()));
    		entry.put("seq",seq++);
    		copEntrys.add(entry);
    	}
    }

    /**
     * Minimal header for output types that are not plan-order extensions: material, id, number,
     * status, quantity and run bookkeeping only. The bill number uses the production org as stored
     * on the requirement row at this point.
     */
    public HashMap<String, Object> createModelHeader(IMRPEnvProvider provider, String outputType, RSMapping mapping) {
        HashMap<String, Object> poHeader = new HashMap<>(16);
        String material = String.valueOf( mapping.getRequire().getValue(RequireField.MATERIAL.getName()));
        poHeader.put("material", material);
        poHeader.put("id", getPoId(mapping.getRequire()));
        poHeader.put("billno", getPoNum(provider, mapping.getRequire(), String.valueOf(mapping.getRequire().getValue(RequireField.PRODUCTIONORGUNIT.getName()))));
        // Stored as a Character 'A', whereas createPurPO stores PlanOrderStatus.SAVED.getValue().
        poHeader.put("billstatus", 'A');
        poHeader.put("orderqty", mapping.getrQty() );
        poHeader.put("datasource", PlanOrderGenType.CALCCREATE.getValue());
        poHeader.put("planprogram", provider.getPlanId());
        poHeader.put("planoperatenum", provider.getRunLogNumber());
        poHeader.put("creator", RequestContext.get().getCurrUserId());
        poHeader.put("createtime", System.currentTimeMillis());
        poHeader.put("modifier", RequestContext.get().getCurrUserId());
        poHeader.put("modifytime", System.currentTimeMillis());
        return poHeader;
    }

    /**
     * 生产订单或其他生产工单支持其他输出单据保存
     * @param poHeader
     * @param provider
     * @param outputType
     * @param mapping
     * @param outputMappings
     */
    public void printOrderModels(Map<String, Object> poHeader, IMRPEnvProvider provider, String outputType, RSMapping mapping, List<FieldMapping> outputMappings) {
    	// A null mapping list leaves the header unchanged.
    	if(outputMappings!=null) {
    		for(FieldMapping fieldMapping : outputMappings) {
    			// Targets containing a dot are skipped, so only header-level fields are written
    			// here.
    			if(fieldMapping.getTo().contains(".")) {
    				continue;
    			}
    			if("0".equals(fieldMapping.getConverttype())) {//取值类型为值
    				// Copies the requirement value named by getFrom unchanged; a missing source
    				// value puts null.
    				poHeader.put(fieldMapping.getTo().toLowerCase(), mapping.getRequire().getValue(fieldMapping.getFrom()));
    			}else if("3".equals(fieldMapping.getConverttype())) {//取值类型为赋值
					poHeader.put(fieldMapping.getTo().toLowerCase(), fieldMapping.getFormulaValue()); 
				}else if("1".equals(fieldMapping.getConverttype())&&!StringUtils.isEmpty(fieldMapping.getFormulaValue())) {//取值类型为公式
					// Field names are upper-cased to match the requirement row's column keys. A
					// quoted literal such as 'abc' keeps its case.
					String formulaValue = fieldMapping.getFormulaValue();
					if(!formulaValue.startsWith("'")&&!formulaValue.startsWith("\"")) {
						formulaValue = formulaValue.toUpperCase();
					}
					setFormValueByType(poHeader, fieldMapping, mapping, formulaValue);
				}else if("2".equals(fieldMapping.getConverttype())) {//取值类型为写回
					String json = fieldMapping.getFormulaValue();
					// For write-back, the formula value holds JSON of CRValByConditions.
					// Conditions are tried in list order, and the first one that passes (or has no
					// filter rows) decides the value.
					CRValByConditions valByConditions = SerializationUtils.fromJsonString(json, CRValByConditions.class);
					List<CRValByCondition> conditionList = valByConditions.getItems();
					for(CRValByCondition condition:conditionList) {
						List<SimpleFilterRow> simpleRows = condition.getCondition().getFilterCondition().getFilterRow();
						String expression = null;
						// A condition without a formula expression still ends the search when it
						// passes, but setFormValueByType then writes nothing.
						if(condition.getFormula()!=null&&!StringUtils.isEmpty(condition.getFormula().getExpression())) {
							expression = condition.getFormula().getExpression();
						}
						if(simpleRows!=null&&!simpleRows.isEmpty()) {
							boolean andLog = true;
							String logicType = "0";
							List<List<SimpleFilterRow>> mergeBracketRows = new ArrayList<>(16); //压缩逻辑下符合括号的行
							List<String> logicList = new ArrayList<>(16);//包含之前的所有逻辑条件
							List<SimpleFilterRow> bracketRows = new ArrayList<>(16);//括号内的行，判断一次后更新
							// Groups the flat filter rows into bracket groups. logicList gets one
							// logic string per group, so the index used below never outruns the
							// groups.
							mergeSplitFilterRows(simpleRows, mergeBracketRows, logicList, bracketRows);
							int logicIndex = 0;
							for(List<SimpleFilterRow> mergeBracketRow:mergeBracketRows) {
								boolean isFilter = compareFilterRows(mergeBracketRow, mapping);
								// Each group result is combined with the logic of the group before
								// it: under "0" a failing group clears the result, and under "1" a
								// passing group sets it. Example: group A fails with logic "1" and
								// group B passes, which gives false and then true.
								if(!isFilter&&"0".equals(logicType)){
									andLog = false;
								}else if(isFilter&&"1".equals(logicType)){
									andLog = true;
								}
								logicType = logicList.get(logicIndex++);
							}
							if(andLog) {
								setFormValueByType(poHeader, fieldMapping, mapping, expression);
								// Only the first passing condition is applied.
								break;
							}
						}else {
							// A condition with no filter rows always passes.
							setFormValueByType(poHeader, fieldMapping, mapping, expression);
							break;
						}
					}
				}
    			
    		}
    	}
	}
    
    /**
     * Turns a simple expression into a header value; anything else is ignored. Example:
     * ENTRYENTITY.QTY reads that field from the requirement row, 'X1' stores the string X1, and
     * 120 stores BigDecimal 120. A null expression writes nothing.
     */
    public void setFormValueByType(Map<String, Object> poHeader,FieldMapping fieldMapping,RSMapping mapping,String expression) {
		if(expression == null) {
			return;
		}
		// The character class admits letters, dots and '|'. An empty expression also matches,
		// which performs a lookup with an empty field name.
		if(expression.matches("[a-z|A-Z|.]*")) {
			poHeader.put(fieldMapping.getTo().toLowerCase(), mapping.getRequire().getValue(expression));
		}else if(expression.matches("['|\"]+[a-z|A-Z|0-9]+['|\"]")) {
			// Strips the first and last character, which are the quotes.
			String realValue = expression.substring(1, expression.length()-1);
			poHeader.put(fieldMapping.getTo().toLowerCase(), realValue);
		}else if(expression.matches("[1-9]+[0-9]*")||expression.matches("[0-9]+")) {
			BigDecimal deci = new BigDecimal(expression);
			poHeader.put(fieldMapping.getTo().toLowerCase(), deci);
		}
    }
    
    /**
     * Evaluates one bracket group against the requirement row, combining row results with the same
     * "0"/"1" logic rule as the group loop in printOrderModels. Each row's own logic applies to
     * the row after it.
     */
    private boolean compareFilterRows(List<SimpleFilterRow> simpleRows,RSMapping mapping) {
    	boolean andLog = true;
		String logicType = "0";
    	for(SimpleFilterRow row:simpleRows) {
			// Filter field names are prefixed with ENTRYENTITY. and upper-cased to match the
			// requirement row's column keys.
			StringBuilder field =  new StringBuilder("ENTRYENTITY.");
			field.append(row.getFieldName().toUpperCase());
			String compareType = row.getCompareType();
			String fieldName = field.toString();
			String value = "";
			List<FilterValue> filterValues = row.getValue();
			
			String realValue = "";
			// A missing requirement value is compared as an empty string.
			if(mapping.getRequire().getValue(fieldName)!=null) {
				realValue = mapping.getRequire().getValue(fieldName).toString();
			}
			boolean isInValue = false;
			for(FilterValue filterValue:filterValues) {
				value = filterValue.getValue().toString();
				if(("105".equals(compareType)||"17".equals(compareType))) {//=
					if(value.equals(realValue)) {
						isInValue = true;
						break;
					}
				}
				if(("106".equals(compareType)||"34".equals(compareType))) {//!=
					// For not-equal, a matching value ends the loop with false. Otherwise the
					// result stays true unless a later value matches.
					if(value.equals(realValue)) {
						isInValue = false;
						break;
					}else if(!value.equals(realValue)) {
						isInValue = true;
					}
				}
			}
			// The empty and not-empty tests need no filter values, so they sit after the loop.
			if(("1104".equals(compareType)||"9".equals(compareType))&&!StringUtils.isEmpty(realValue)) {//不为空
				isInValue = true;
			}
			if (("1103".equals(compareType) || "37".equals(compareType)) && StringUtils.isEmpty(realValue)) {//为空
				isInValue = true;
			}
			if(!isInValue&&"0".equals(logicType)) {
				andLog = false;
			}else if(isInValue&&"1".equals(logicType)) {
				andLog = true;
			}
			logicType = row.getLogic();
    	}
    	return andLog;
    }
    
    /**
     * Splits rows into groups: a row with a left bracket opens a group, following rows join it,
     * and a right bracket or the last row closes it. Rows outside brackets form single-row groups.
     * Example: r1 "(", r2 ")", r3 gives groups [r1, r2] and [r3], with logic [r2, r3].
     */
    private void mergeSplitFilterRows(List<SimpleFilterRow> simpleRows,List<List<SimpleFilterRow>> mergeBracketRows,List<String> logicList,List<SimpleFilterRow> bracketRows) {
    	boolean isMerge = false;//是否合并记录条目
    	int index = 0;
    	for(SimpleFilterRow row:simpleRows) {
    		index ++;
    		String leftBracket = row.getLeftBracket();
    		if("(".equals(leftBracket)) {
    			// The parameter is reassigned to a fresh list, so every group added to
    			// mergeBracketRows is its own list.
    			bracketRows = new ArrayList<>(16);
    			bracketRows.add(row);
    			isMerge = true;
    			continue;
    		}
    		if(isMerge) {
    			bracketRows.add(row);
    			// Closes a group left open at the end of the rows, using the last row's logic.
    			if(index==simpleRows.size()) {
    				mergeBracketRows.add(bracketRows);
    				logicList.add(row.getLogic());
    				continue;
    			}
    		}
    		String rightBracket = row.getRightBracket();
    		// Reached both for a closing row inside a group, which was just added above, and for a
    		// stray right bracket outside one. In the stray case the previous group list is added
    		// again.
    		if(")".equals(rightBracket)) {
    			isMerge = false;
    			mergeBracketRows.add(bracketRows);
    			logicList.add(row.getLogic());
    			continue;
    		}
    		if(!isMerge&&!"(".equals(leftBracket)) {
    			bracketRows = new ArrayList<>(16);
    			bracketRows.add(row);
    			logicList.add(row.getLogic());
    			mergeBracketRows.add(bracketRows);
    		}
    		
    	}
    }

    /**
     * A BOM on the mapping gives a fabrication order with child entries. Without one, the mapping
     * is flagged as exception data and a purchase-style header is used instead. Both paths
     * register the header on the mapping.
     */
    private HashMap<String, Object> toFabPO(IMRPEnvProvider provider, RSMapping mapping) {
        HashMap<String, Object> poHeader = null;
        if (mapping.getBom() != null) {
            poHeader = createFabPO(provider, mapping);
            mapping.addPo( toSimplePO(poHeader));
        } else {
            mapping.setExceptionData(true);
            mapping.addPo(toSimplePO( poHeader = createPurPO(provider, mapping)) );
        }
        return poHeader;
    }

    /**
     * Wraps the header in a SimplePlanOrder that keeps the same map. id and billno go through
     * String.valueOf, so absent values become the text "null".
     */
    private SimplePlanOrder toSimplePO(HashMap<String, Object> poHeader) {
        SimplePlanOrder poDetails = new SimplePlanOrder();
        poDetails.setId(String.valueOf( poHeader.get("id")));
        poDetails.setNumber(String.valueOf( poHeader.get("billno")));
        poDetails.setPo(poHeader);
        BigDecimal orderQty = (BigDecimal) poHeader.get("orderqty");
        poDetails.setQty(orderQty);
        return poDetails;
    }
    
    /**
     * Exchanges two fields on the row, so a second call with the same fields restores the
     * originals.
     */
    private void swapValue(RowData rowData, String fieldOne, String fieldTwo) {
		Object v1 = rowData.getValue(fieldOne);
		Object v2 = rowData.getValue(fieldTwo);
		rowData.update(fieldOne, v2);
		rowData.update(fieldTwo, v1);
	}
    
    /**
    * 获取工单唯一ID，需求行未指定时新生成
    *
    * @param require
    * @return
    */
    private Long getPoId(RequireRowData require) {
    	// Reuses an order id already assigned on the requirement row, so repeated output for the
    	// same row keeps one id.
    	Long id = require.getLong(RequireField.__PO_ID__.getName());
    	if ( id == null ) {
        	id = ID.genLongId();
        }
        return id;
    }
    
    /**
    * 获取工单编码：优先取需求行上已有的编码，否则按组织新生成
    *
    * @param provider
    * @param require
    * @param org
    * @return
    */
    private String getPoNum (IMRPEnvProvider provider,  RequireRowData require, String org) {
    	// Bill numbers already set by inventory-level or batch-policy processing take precedence,
    	// in that order. Only when both are blank is a new number generated for the given org.
    	String order = require.getString(RequireField.__INVLEVEL_BILLNUMBER__.getName());
    	if (StringUtils.isBlank(order)) {
    		order = require.getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
    	}
    	return StringUtils.isNotBlank(order) ? order : MRPUtil.genPONum(provider, org);
    }
    

    /**
     * 创建采购订单
     */
    private HashMap<String, Object> createPurPO(IMRPEnvProvider provider, RSMapping mapping) {

        // Builds the shared header used for purchase orders and as the base of fabrication orders:
        // org, quantities, dates, demand links and run bookkeeping. Configured r2po mappings run
        // last.
        RequireRowData require = mapping.getRequire();

        HashMap<String, Object> po = new HashMap<>();
        Object originRequireOrg = require.getValue(RequireField.__ORIGIN_REQUIRE_ORG__.getName());
        // Without an origin-demand org, the production org is used and nothing is swapped.
        // Otherwise the row's two org fields are exchanged until resolveMapping restores them, so
        // output mappings and r2po formulas see the exchanged values.
        if (originRequireOrg == null) {
        	originRequireOrg = require.getValue( RequireField.PRODUCTIONORGUNIT.getName());
        }
        else {
        	swapValue(require, RequireField.__ORIGIN_REQUIRE_ORG__.getName(), RequireField.PRODUCTIONORGUNIT.getName());
        	isSwap = true;
        }
        
        po.put("id", getPoId(require));
        po.put("billno", getPoNum(provider, require, String.valueOf(originRequireOrg)));
        po.put("org", originRequireOrg);
        po.put("ordertype", MaterialAttribute.PURCHASEDPART.getValue());
        // The purchasing or production org prefers the supply org and falls back to the order org.
        if( require.getValue(RequireField.SUPPLYORGUNIT.getName()) == null ) {
            po.put("proorpurorg", originRequireOrg);
        } else {
            po.put("proorpurorg", require.getValue(RequireField.SUPPLYORGUNIT.getName()));
        }
        String material = String.valueOf( require.getValue( RequireField.MATERIAL.getName() ) );
        po.put("material", material);
        
        String materialAttr = String.valueOf(require.getValue(RequireField.MATERIALATTR.getName()));
        po.put("materialattr", materialAttr);
        
        po.put("billstatus", PlanOrderStatus.SAVED.getValue());
        po.put("unit", require.getValue( RequireField.BASEUNIT.getName() ));
        po.put("plantags", require.getValue(RequireField.__PLAN_TAG__.getName()));
        po.put("materiallock", true);
        

        // Yield stays 1 unless the provider enables yield, and then it is read from the
        // requirement row.
        BigDecimal yield = BigDecimal.ONE;
        BigDecimal rQty = mapping.getrQty();
        if( provider.isYield() ) {
        	Object myield = require.getValue(RequireField.YIELD.getName());
           	yield = MRPUtil.toBigDecimal(myield);
        }
        // orderqty keeps the raw requirement quantity, while endproqty holds the yield-adjusted
        // quantity returned by MRPUtil.calcYield.
        BigDecimal endProQty = MRPUtil.calcYield(yield, require.getValue(RequireField.BASEUNIT.getName()),rQty, provider, true);
        
        po.put("orderqty", rQty);
        po.put("dropqty", BigDecimal.ZERO);
        po.put("yield", yield);
        po.put("endproqty", endProQty);
        po.put("dropstatus", BillStatus.A.name());
        po.put("unfoldbomdate", System.currentTimeMillis());
        po.put("ecnversion", require.getValue(RequireField.ECN.getName()));
        po.put("planpersonid", require.getValue(RequireField.__PLAN_USER__.getName()));
        
        
        po.put("orderdate", require.getValue(RequireField.__ORDER_DATE__.getName()));
        po.put("startdate", require.getValue(RequireField.__START_DATE__.getName()));
        po.put("enddate", require.getValue(RequireField.__END_DATE__.getName()));
        po.put("demandbill", require.getValue(RequireField.BILLNUMBER.getName()));
        po.put("demandbillid", require.getValue(RequireField.BILLID.getName()));
        po.put("demandseq", require.getValue(RequireField.BILLENTRYSEQ.getName()));
        po.put("demandbillentryid", require.getValue(RequireField.BILLENTRYID.getName()));
        // When past dates are not allowed, dates are pulled forward to the plan date D. If the end
        // date is before D, all three dates become D. If only the start is before D (or missing),
        // the order and start dates become D. Otherwise a null order date takes the start date, and
        // an order date before D becomes D.
        if (!provider.isAllowPast()) {
        	// A missing end date counts as 0, which is before any plan date, so all three dates
        	// are set to D.
        	Long finish = 0L;
        	if (require.getValue(RequireField.__END_DATE__.getName()) != null) {
        		finish = (Long) require.getValue(RequireField.__END_DATE__.getName());
        	}
        	if (finish < provider.getPlanDate().getTime()) {
        		po.put("orderdate", provider.getPlanDate().getTime());
        		po.put("startdate", provider.getPlanDate().getTime());
        		po.put("enddate", provider.getPlanDate().getTime());
        	} else {  
        		Long start = (Long) require.getValue(RequireField.__START_DATE__.getName());
        		if (start == null || start < provider.getPlanDate().getTime()) {
        			po.put("orderdate", provider.getPlanDate().getTime());
            		po.put("startdate", provider.getPlanDate().getTime());
        		} else {
        			Long orderDate = (Long) require.getValue(RequireField.__ORDER_DATE__.getName());
        			if (orderDate == null) {
        				po.put("orderdate", require.getValue(RequireField.__START_DATE__.getName()));
        			} else {
        				if (orderDate < provider.getPlanDate().getTime()) {
            				po.put("orderdate", provider.getPlanDate().getTime());
            			}
        			}
        		}
        	}
        }
        // The availability date is the requirement date. Co-product supply rows take their date
        // from it.
        Long date = (Long)require.getValue(RequireField.DATE.getName());
        po.put("availabledate", date);
        po.put("datasource", PlanOrderGenType.CALCCREATE.getValue());
        po.put("planprogram", provider.getPlanId());
        po.put("planoperatenum", provider.getRunLogNumber());
        po.put("creator", RequestContext.get().getCurrUserId());
        po.put("createtime", System.currentTimeMillis());
        po.put("modifier", RequestContext.get().getCurrUserId());
        po.put("modifytime", System.currentTimeMillis());
        po.put("materialplanid", require.getValue(RequireField.__MATERIALPLAN__.getName()));
        po.put("configuredcode", require.getValue(RequireField.CONFIGUREDCODE.getName()));
        po.put("tracknumber", require.getValue(RequireField.TRACKNUMBER.getName()));
        po.put("project", require.getValue(RequireField.PROJECTNUMBER.getName()));
        po.put("auxproperty", require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
        po.put("demandbillentity", require.getValue(RequireField.BILL_ENTITY.getName()));

        // Each r2po mapping copies the requirement value named by getFrom, or the result of its
        // value formula evaluated with "require" and "bom" parameters. Because these puts come
        // last, a mapping can overwrite any fixed key set above.
        List<FieldMapping> r2po = provider.r2po();
        if( r2po != null ) {
        	for( FieldMapping m : r2po ) {
        		Object value = require.getValue(m.getFrom());
        		if( m.getValueFormula() != null ) {
        			ExprContext ctx = new ExprContext();
        			ctx.addPreDefinedParam("require", require);
        			ctx.addPreDefinedParam("bom", mapping.getBom());
        			value = m.getValueFormula().execute(ctx);
        		}
        		po.put(m.getTo(), value);
        	}
        }
        return po;
    }

    /**
     * 创建制造订单
     */
    private HashMap<String, Object> createFabPO(IMRPEnvProvider provider, RSMapping mapping) {
    	// Starts from the purchase header, so the org swap and date handling apply to fabrication
    	// orders too. createPurPO's purchased-part ordertype is replaced by the caller.
    	HashMap<String, Object> poHeader = createPurPO(provider, mapping);
        ArrayList<HashMap<String, Object>> entrys = new ArrayList<>();
        poHeader.put("entryentity", entrys);
        poHeader.put("bom", mapping.getBom().getValue( BOMField.BOMID.getName()));
        // The replace key is copied only when present, so headers without it carry no such key.
        if( mapping.getRequire().getValue(RequireField.__REPLACE_KEY__.getName()) != null ) {
        	poHeader.put(RequireField.__REPLACE_KEY__.getName(), mapping.getRequire().getValue(RequireField.__REPLACE_KEY__.getName()));
        }
        createFabPOEntry(provider, poHeader, entrys, mapping.getChildren());
        return poHeader;
    }

    /**
     *  创建生产订单分录
     * @param provider
     * @param poHeader 生产订单表头
     * @param entrys 生产订单分录
     * @param childs 子件列表
     */
    @Override
    public void createFabPOEntry(IMRPEnvProvider provider, HashMap<String, Object> poHeader, ArrayList<HashMap<String, Object>> entrys, List<RequireRowData> childs) {
    	// Appends one entry per child requirement row. Entry ids are generated in one batch sized
    	// to the child count, and seq continues from the entries already in the list.
    	List<FieldMapping> b2po = provider.b2po();
        Long userId = RequestContext.get().getCurrUserId();
        Long curTime = System.currentTimeMillis();
        PlanModel planModel = provider.getService(PlanModel.class) ;
        //明细起始序号
        int seq = entrys.size() + 1;
        long[] entryIds = ID.genLongIds(childs.size());
        for(int i=0; i<childs.size(); i++) {
        	RequireRowData child = childs.get(i);
            HashMap<String, Object> poe = new HashMap<>();
            entrys.add(poe);
            long entryid = entryIds[i];
            poe.put("id", entryid);
            poe.put("seq", seq);
            poe.put("entrymode", "B");
            poe.put("entrymaterial", String.valueOf(child.getValue(RequireField.MATERIAL.getName())));
            poe.put("entryversion", child.getValue(RequireField.__BOM_VERSION__.getName()));
            poe.put("entryauxproperty", child.getValue(RequireField.MATERIALFLEXPROPS.getName()));
            poe.put("entryunit", child.getValue(RequireField.BASEUNIT.getName()));
            poe.put("entrytype", child.getValue(RequireField.__CHILDTYPE__.getName()));
            poe.put("entryqtytype", child.getValue(RequireField.__CHILDAMTTYPE__.getName()));
            poe.put("entryqtynumerator", child.getValue( RequireField.__CHILDNUMERATOR__.getName()));
            poe.put("entryqtydenominator", child.getValue(RequireField.__CHILDDENOMINATOR__.getName()));
            poe.put("entryrequireqty", child.getValue(RequireField.QTY.getName()));
            poe.put("entryrequiredate", child.getValue(RequireField.DATE.getName()));
            poe.put("entryfixscrap", child.getValue(RequireField.__CHILDFIXSCRAP__.getName()));
            poe.put("entryscraprate", child.getValue(RequireField.__DYNAMICSCRAPRATIO__.getName()));
            
            //应发数量/需求数量 - 标准数量
            poe.put("entrystandqty", child.getValue( RequireField.STAND_QTY.getName()));
            // Loss quantity is required minus standard quantity, for example 105 − 100 = 5. Both
            // values go through MRPUtil.toBigDecimal before subtracting.
            BigDecimal lossQty = MRPUtil.toBigDecimal(child.getValue( RequireField.QTY.getName()) ).subtract(MRPUtil.toBigDecimal(child.getValue(  RequireField.STAND_QTY.getName())));
            poe.put("entrylossqty", lossQty);//损耗数量
            poe.put("entrysupplyorg", child.getValue(RequireField.SUPPLYORGUNIT.getName()));
            poe.put("entrybomid", child.getValue(RequireField.__PARENT_BOMID__.getName()));
            poe.put("entrybomentryid", child.getValue(RequireField.__BOM_ENTRYID__.getName()));
            poe.put("entrymaterialplanid", child.getValue(RequireField.__CHILDMATERIALPLAN__.getName()));
            poe.put("entryreplaceplan", child.getValue( RequireField.REPLACEPLAN.getName() ));
            poe.put("entryreplacematerial", child.getValue( RequireField.ISREPLACEPLANMM.getName() ));
            poe.put("entryisreplace", child.getValue( RequireField.ISREPLACE.getName() ));
            poe.put("entryreplacepriority", child.getValue( RequireField.REPLACEPRIORITY.getName() ));
            poe.put("entryreplacestra", child.getValue( RequireField.REPLACESTRA.getName() ));
            poe.put("entryreplacemethod", child.getValue( RequireField.REPLACEMETHOD.getName() ));
            poe.put("entryrepmaterials", child.getValue( RequireField.__REPLACE_MATERIAL__.getName() ) );
            poe.put("entryrepqty", child.getValue( RequireField.__REPLACE_QTY__.getName() ));
            poe.put("wastagerateformula", child.getValue( RequireField.__DYNAMICSCRAPFORMULA__.getName() ));
            poe.put("entryleadtime", child.getValue( RequireField.__LEADTIME__.getName() ));
            //设置配置编码
            poe.put("entryconfiguredcode", child.getValue( RequireField.CONFIGUREDCODE.getName()));
            // Each b2po mapping copies the child row value named by getFrom, or the result of its
            // value formula evaluated with the child row as "require". Because these puts come
            // after the fixed ones, a mapping can overwrite any entry key set above.
            if( b2po != null ) {
            	for( FieldMapping m : b2po ) {
            		Object value = child.getValue(m.getFrom());
            		if( m.getValueFormula() != null ) {
            			ExprContext ctx = new ExprContext();
            			ctx.addPreDefinedParam("require", child);
            			value = m.getValueFormula().execute(ctx);
            		}
            		poe.put(m.getTo(), value);
            	}
            }
            // In reserve mode, each child requirement row gets this order's number, id, entry id
            // and entry seq written back. This links the child demand to the entry that consumes
            // it.
            if( planModel.isReserve() ) {
                child.update(RequireField.RESERVE_BILLNO.getName(), poHeader.get("billno"));
                child.update(RequireField.RESERVE_BILLID.getName(), poHeader.get("id"));
                child.update(RequireField.RESERVE_BILLENTRYID.getName(), entryid);
                child.update(RequireField.RESERVE_BILLENTRYSEQ.getName(), seq);
            }
            seq++;
        }
    }

	/**
	 * Left empty, so calls through the base type store nothing for redundant supply in this saver.
	 */
	@Override
	public void saveRedundantSupply(IMRPEnvProvider provider, RowData supply) {
		
	}

	/**
	 * Left empty, so no reserve record is saved here; reserve links come only from the child rows
	 * updated in createFabPOEntry.
	 */
	@Override
	public void saveReserveRecord(IMRPEnvProvider provider, RSMapping mapping) {
		
	}
	
	
}
