package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.select.LeadType;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.mservice.batchpolicy.DirectBatchProcessor;
import kd.mmc.mrp.mservice.batchpolicy.FixedBatchProcessor;
import kd.mmc.mrp.vo.DynamicCycleVo;
import kd.mmc.mrp.vo.MergeCycleVo;

import org.apache.log4j.Logger;

public class MRPUtil {
	private final static Logger logger = Logger.getLogger(MRPUtil.class);
	
	
	private static AtomicInteger eventCounter = new AtomicInteger();
	private static AtomicInteger eventIncCounter = new AtomicInteger();
	private static AtomicInteger eventDecCounter = new AtomicInteger();
	
	public static final Map<String, Object> emptyMapNotModify = Collections.emptyMap();
	
	public static void resetOnCount() {
		eventCounter.set(0);
		eventIncCounter.set(0);
		
		eventDecCounter.set(0);
	}
	
	public static void onPublished() {
		int c = eventIncCounter.incrementAndGet();
		
		int cur = eventCounter.incrementAndGet();
		logger.info("###onPublished, 共发布=" + c + ", 现存=" + cur);
	}
	
	
	public static void onReponsed() {
		int c = eventDecCounter.incrementAndGet();
		int cur = eventCounter.decrementAndGet();
		logger.info("###onReponsed, 共返回=" + c + ", 现存=" + cur);
	}
	
	
	public static IMRPEnvProvider clone(IMRPEnvProvider ctx) {
		if (MRPUtil.isByMQ()) {
			return ctx;
		}
		
		return ctx.copy();
	}

	
	/**
	 * 清空时分秒毫秒
	 */
	public static Calendar createCalendar() {
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	
	public static SimpleDateFormat createSimpleDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}
	
	/**
	 * 去掉日期中的时分秒
	 * 
	 * @param date
	 * @return
	 */
	public static Date normalize(Date date) {
		SimpleDateFormat dateFormat = createSimpleDateFormat();
		String dateStr = dateFormat.format(date);
		try {
			date = dateFormat.parse(dateStr);
		} catch (ParseException e) {
			throw new MRPBizException(e, Errors.getDateFormatFailed());
		}
		return date;
	}
	
	
	/**
	 * 判断俩个Calendar是否是同一天
	 * 
	 * @param d1
	 * @param d2
	 * @return
	 */
	public static boolean dateEquals(Calendar d1, Calendar d2) {
		if ((d1 == null && d2 != null)
				||
				(d1 != null && d2 == null)) {
			return false;
		}
		
		if (d1 == null && d2 == null) {
			return true;
		}
		
		return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR)
				&&
				d1.get(Calendar.MONTH) == d2.get(Calendar.MONTH)
				&&
				d1.get(Calendar.DAY_OF_MONTH) == d2.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * 消除两个BigDecimal相乘的无限循环情况 如果乘积后scale超过10，则截断到10位
	 * @param b1
	 * @param b2
	 * @return
	 */
	public static BigDecimal multiply(BigDecimal b1, BigDecimal b2) {
		BigDecimal bd = b1.multiply(b2);
		if(bd.scale() > 10) {
			return bd.setScale(10, BigDecimal.ROUND_DOWN);
		} else {
			return bd;
		}
	}
	
	
	public static Boolean convert(Object src, Boolean defaultValue) {
		if (src == null) {
			return defaultValue;
		}
		
		if (src instanceof Boolean) {
			return (Boolean) src;
		}
		
		if (src instanceof Number) {
			Integer result = convert(src, 0);
			if (result == 0) {
				return Boolean.FALSE;
			}
			
			return Boolean.TRUE;
		}
		
		if (src instanceof String) {
			return "1".equals(src.toString()) || "true".equalsIgnoreCase(src.toString());
		}
		
		return defaultValue;
	}

	public static boolean isTrue(Object val) {
		if (val == null) {
			return false;
		}
		
		if (val instanceof Boolean) {
			return (boolean) val;
		}
		String literal = String.valueOf(val);
		if ("false".equalsIgnoreCase(literal)) {
			return false;
		}
		if ("0".equals(literal)) {
			return false;
		}
		return true;
	}
	

	/**
	 * 判断集合是否为空
	 * 
	 * @param collection
	 * @return
	 */
	public static boolean isEmpty(List<?> collection) {
		return collection == null || collection.isEmpty();
	}
	
	/**
	 * 将多个可变参数的数组转换为Set。时间复杂度O(n)，空间复杂度O(n)
	 * 
	 * 
	 * @param values
	 * @return
	 */
	@SafeVarargs
	public static <T> HashSet<T> array2Set(T... values) {
		HashSet<T> set = new HashSet<T>();
		for (T value : values) {
			set.add(value);
		}
		
		return set;
	}
	
	
	/**
	 * 将List转换为Set。时间复杂度O(n)，空间复杂度O(n)
	 * 
	 * 
	 * @param values
	 * @return
	 */
	public static <T> HashSet<T> array2Set(List<T> values) {
		return new HashSet<T>(values);
	}
	
	
	/**
	 * 查找两个列表的交集，仅适用于数值, 将移除小集合中不在大集合里的元素。
	 * 
	 * 最大时间复杂度为O(n), 空间复杂度为O(n)
	 * 
	 * @param src0
	 * @param src1
	 * @return
	 */
	public static List<Integer> and(List<Integer> src0, List<Integer> src1) {
		if (src0 == null) {
			return src1;
		}
		
		if (src1 == null) {
			return src0;
		}
		
		List<Integer> max = src0.size() > src1.size() ? src0 : src1;
		List<Integer> min = src0.size() > src1.size() ? src1 : src0;
		final HashSet<Object> set = new HashSet<>(max);

		
		min.removeIf(item -> !set.contains(item));
		
		return min;
	}
	
	/**
	 * 求两个集合的并集，增量的方式合并此集合对象  时间复杂度为O(n), 空间复杂度为O(n)
	 * 
	 * @param src0
	 * @param src1
	 * @return
	 */
	public static List<Integer> or(List<Integer> src0, List<Integer> src1) {
		List<Integer> max = src0.size() > src1.size() ? src0 : src1;
		List<Integer> min = src0.size() > src1.size() ? src1 : src0;
		final HashSet<Object> set = new HashSet<>(max);

		Iterator<Integer> iter = min.iterator();
		while (iter.hasNext()) {
			Integer item = iter.next();
			if (!set.contains(item)) {
				max.add(item);
			}
		}
		
		return max;
	}
	
	
	public static <T> T convert(Object src, T defaultValue) {
		if (src == null) {
			return defaultValue;
		}
		
		if ("null".equals(src.toString())) {
			return defaultValue;
		}
		
		if (src instanceof BigDecimal) {
			if (defaultValue instanceof BigDecimal) {
				return (T) src;
			} else if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(((BigDecimal) src).setScale(0, RoundingMode.HALF_UP).intValue());
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf(((BigDecimal) src).setScale(0, RoundingMode.HALF_UP).longValue());
			} else if (defaultValue instanceof String) {
				return (T) src.toString();
			}
		} else if (src instanceof Integer) {
			if (defaultValue instanceof BigDecimal) {
				return (T) new BigDecimal(((Integer) src).intValue());
			} else if (defaultValue instanceof Integer) {
				return (T) src;
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf(src.toString());
			} else if (defaultValue instanceof String) {
				return (T) src.toString();
			}
		} else if (src instanceof Long) {
			if (defaultValue instanceof BigDecimal) {
				return (T) new BigDecimal(((Long) src).longValue());
			} else if (defaultValue instanceof Integer)  {
				return (T) Integer.valueOf(src.toString());
			} else if (defaultValue instanceof Long) {
				return (T) src;
			} else if (defaultValue instanceof String) {
				return (T) src.toString();
			}
		} else if (src instanceof String) {
			if (defaultValue instanceof String) {
				return (T) src;
			} else if (defaultValue instanceof BigDecimal) {
				return (T) new BigDecimal((String) src);
			} else if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf((String) src);
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf((String) src);
			} 
		}
		
		logger.warn(
				String.format("mrprunner-value-convert-error, src: %s(class: %s), default: %s(class: %s)", 
						src, 
						src.getClass(),
						defaultValue,
						(defaultValue == null ? "null" : defaultValue .getClass())
					)
				);
		
		return defaultValue;
	}
	
	
	/**
	 * Date 转换到 LocalDate
	 * 
	 * @param date
	 * @return
	 */
	public static LocalDate date2LocalDate(Date date) {
		if (null == date) {
			return null;
		}
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}
	
	
	public static Date localDate2Date(LocalDate localDate) {
		if (null == localDate) {
			return null;
		}
		
		ZonedDateTime zdt = localDate.atStartOfDay(ZoneId.systemDefault());
		return Date.from(zdt.toInstant());
	}
	
	
	/**
	 * 转字符串
	 * 
	 * @param t
	 * @return
	 */
	public static String getStackTrace(Throwable t) {
		StringBuilder error = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if (t == null || t.getStackTrace() == null || t.getStackTrace().length == 0) {
			return error.toString();
		}
		
		StackTraceElement[] details = t.getStackTrace();
		
		error.append(t).append("\r\n");
		for (StackTraceElement stackTraceElement : details) {
			error.append(stackTraceElement).append("\r\n");
			
			if (error.length() > 3000) {
				break;
			}
		}
		return error.toString();
	}
	
	
	/**
	 * 追加异常提示语句
	 * 
	 * @param oldMsg
	 * @param newMsg
	 * @return
	 */
	public static String appendExceptionMsg(Object oldMsg, String newMsg) {
		if (isNullString(newMsg)) { // 新提示并无任何内容的情况
			return oldMsg == null ? "" : oldMsg.toString();
		}
		
		StringBuilder exception = new StringBuilder();
		if (!isNullString(oldMsg)) {
			exception.append(oldMsg);
			if (!exception.toString().contains(newMsg)) {
				exception.append("\r\n").append(" - ").append(newMsg);
			}
		} else {
			exception.append(" - ").append(newMsg);
		}
		
		return exception.toString();
	}
	
	
	/**
	 * 追加异常编码提示
	 * 
	 * @param oldMsg
	 * @param newMsg
	 * @return
	 */
	public static String appendExceptionNumber(Object oldMsg, String newMsg) {
		if (isNullString(newMsg)) { // 新提示并无任何内容的情况
			return oldMsg == null ? "" : oldMsg.toString();
		}
		
		StringBuilder exception = new StringBuilder();
		if (!isNullString(oldMsg)) {
			exception.append(oldMsg);
			
			if (!exception.toString().contains(newMsg)) {
				exception.append(',').append(newMsg);
			}
		} else {
			exception.append(newMsg);
		}
		
		return exception.toString();
	}
	
	
	public static boolean isNullString(Object str) {
		return str == null 
				|| StringUtils.isBlank(str.toString()) 
				|| StringUtils.equalsIgnoreCase(str.toString(), "null");
	}
	
	public static void calcDate(RequireRowData require, BigDecimal qty, IMRPEnvProvider ctx) {
		if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {// NestCalPO节点调用时，传进的必须是已经计算好的qty
			qty = require.getNewQrequireQty() == null ? BigDecimal.ZERO : require.getNewQrequireQty();
		}
		
		MRPWorkCalendarManager wcm = ctx.dateManager();
		
		String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
		SupplyStruct ss = ctx.getPriorityRelations().get(supplyOrgId);
		Long date = (Long) (require.getValue(RequireField.DATE.getName()));
		Long end = (Long) require.getValue(RequireField.__END_DATE__.getName());
		Long start = (Long) require.getValue(RequireField.__START_DATE__.getName());
		int mt = convert(
				require.getValue(RequireField.MATERIALATTR.getAlias()), 
				MaterialAttribute.OTHER.getValue()
			);
		Integer inspectLeadDays = MRPUtil.convert(require.getValue(RequireField.INSPECTLEADDAYS.getName()), 0);
		Integer postProcessDays = MRPUtil.convert(require.getValue(RequireField.POSTPROCESSDAYS.getName()), 0);
		Integer leadTime = 0;
		
		String requireProductOrgUnitID = String.valueOf(require.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		OrgBasedCalendarModel sOcm = wcm.get(supplyOrgId, requireProductOrgUnitID);
		
		/**
		 * 非采购件，日期必须是物料供应组织的工作日
		 */
		if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {
			date = sOcm.getDate(new Date(date), true).getTimeInMillis();
		}
		
		if (end == null) {
			// 结束日期
			if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
				end = date - (inspectLeadDays + postProcessDays) * 86400000L;// 结束日期
			} else {
				end = sOcm.getDate(new Date(date), true, inspectLeadDays + postProcessDays).getTimeInMillis();// 结束日期
			}
			require.update(RequireField.__END_DATE__.getName(), end);
			
			// 开始日期
			if (start == null) {
				String leadType =  (String) require.getValue(RequireField.LEADTYPE.getName());
				
				if(leadType == null) {
					leadType = LeadType.FIXED.getValue();
				}
				
				if (LeadType.FIXED.getValue().equals(leadType)) {// 固定提前期时，提前期=固定提前天数
					leadTime = MRPUtil.convert(require.getValue(RequireField.FIXEDLEADDAYS.getName()), 0);
					
				} else if (LeadType.DYNAMIC.getValue().equals(leadType)) { // 动态提前期时，取（需求数量/动态批量）向上取整再乘以 动态提前天数
					leadTime = MRPUtil.convert(require.getValue(RequireField.DYNAMICLEADDAYS.getName()), 0);
					BigDecimal dynamicBatch = MRPUtil.convert(require.getValue(RequireField.DYNAMICBATCH.getName()), BigDecimal.ZERO);
					if (dynamicBatch != null && dynamicBatch.compareTo(BigDecimal.ZERO) != 0) {
						leadTime = qty.divide(dynamicBatch, 0, RoundingMode.CEILING).intValue() * leadTime;
					}
				}
				if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
					start = end - leadTime * 86400000L;// 开始日期
				} else {
					start = sOcm.getDate(new Date(end), true, leadTime).getTimeInMillis();// 开始日期
				}
				require.update(RequireField.__START_DATE__.getName(), start);
			}
		}
		
		//生产订单下达日期 和  采购订单 创建日期计算
		Integer preProcessDays = MRPUtil.convert(require.getValue(RequireField.PREPROCESSDAYS.getName()), 0);
		Long orderDate = MRPUtil.convert(require.getValue(RequireField.__START_DATE__.getName()), System.currentTimeMillis());// 获取开始日期
		int bodtime = ss == null ? 0 : ss.getBodtime();// 订单下达前置期
		if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
			bodtime = 0;
			orderDate = orderDate - preProcessDays * 86400000L;
		} else {
			orderDate = sOcm.getDate(new Date(orderDate), true, bodtime + preProcessDays).getTimeInMillis();
		}
		require.update(RequireField.__ORDER_DATE__.getName(), orderDate);
		require.update(RequireField._LAST_DATE_.getName(), orderDate);
	}
	
	
	public static Object convert(Object value, IDataEntityProperty prop) {
		Class<?> cls = prop.getPropertyType();
		if (prop instanceof IComplexProperty) {
			cls = ((IComplexProperty) prop).getComplexType().getPrimaryKey().getPropertyType();
		}
		if (value == null && cls == String.class) {
			return " ";
		}
		
		if (cls == Date.class && value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		
		return ObjectConverter.convert(value, cls);
	}
	

	
	private final static Map<String, DynamicObject> poTemplateMap = new ConcurrentHashMap<String, DynamicObject>(2); 
	/**
	 * 生成计划订单编号
	 * 
	 * @param ctx
	 * @param orgId
	 * @return
	 */
	public static String genPONum(IMRPEnvProvider ctx, String orgId) {
		RequireDataModel require = ctx.getService(RequireDataModel.class);
		final String outputType = require.getOutputType();
		DynamicObject poTemplate = poTemplateMap.computeIfAbsent(outputType, 
				k -> BusinessDataServiceHelper.newDynamicObject(outputType));
		
		String cacheKey = "codeRule-not-find-" + orgId;
		String cacheVal = ctx.getCustomParams(cacheKey);
		if (!kd.bos.util.StringUtils.isEmpty(cacheVal)) {
			if ("false".equals(cacheVal)) {
				return UUID.randomUUID().toString().substring(0, 30);
			}
		}
		
		String num = CodeRuleServiceHelper.getNumber(outputType, poTemplate, orgId);
		if (kd.bos.util.StringUtils.isEmpty(num)) {
			num = UUID.randomUUID().toString().substring(0, 30);
			ctx.putCustomParams(cacheKey, "false");
		}
		
		return num;
	}
	
	
	public static Long genLongId() {
		return ID.genLongId();
	} 
	
	
	private final static Map<String, DynamicObject> collaborateTemplateMap = new ConcurrentHashMap<String, DynamicObject>(2);
	/**
	 * 生成协同模板单据编号
	 * 
	 * @param ctx
	 * @param orgId
	 * @return
	 */
	public static String genCollaborateTemplateNum(IMRPEnvProvider ctx, String orgId) {
		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		final String outputCollaborativeorder = requireDataModel.getOutputCollaborativeorder();
		DynamicObject collaborateTemplate = collaborateTemplateMap.computeIfAbsent(outputCollaborativeorder, 
				k -> BusinessDataServiceHelper.newDynamicObject(outputCollaborativeorder));
		
		String cacheKey = "collaborate-codeRule-not-find-" + orgId;
		String cacheVal = ctx.getCustomParams(cacheKey);
		if (!kd.bos.util.StringUtils.isEmpty(cacheVal)) {
			if ("false".equals(cacheVal)) {
				return UUID.randomUUID().toString().substring(0, 30);
			}
		}	
		String num = CodeRuleServiceHelper.getNumber(outputCollaborativeorder, collaborateTemplate, orgId);
		if (kd.bos.util.StringUtils.isEmpty(num)) {
			num = UUID.randomUUID().toString().substring(0, 30);
			ctx.putCustomParams(cacheKey, "false");
		}
		return num;
	}
	
	
	/**
	 * 单据编号生成接口
	 * 
	 * @param ctx
	 * @param orgId
	 * @param outPutType
	 * @return
	 */
	public static String genOutPutNum(IMRPEnvProvider ctx, String orgId, String outPutType) {
		String cacheKey = "codeRule-not-find-" + outPutType + "-" + orgId;
		String cacheVal = ctx.getCustomParams(cacheKey);
		if (!kd.bos.util.StringUtils.isEmpty(cacheVal)) {
			if ("false".equals(cacheVal)) {
				return UUID.randomUUID().toString().substring(0, 30);
			}
		}
		
		DynamicObject template = BusinessDataServiceHelper.newDynamicObject(outPutType);
		String num = CodeRuleServiceHelper.getNumber(outPutType, template, orgId);
		if (kd.bos.util.StringUtils.isEmpty(num)) {
			num = UUID.randomUUID().toString().substring(0, 30);
			ctx.putCustomParams(cacheKey, "false");
		}
		return num;
	}
	
	
	public static String getString(HashMap<String, Object> info, String field) {
		Object val = info.get(field);
		if (val == null) {
			return null;
		}
		
		return val.toString();
	}
	
	
	public static BigDecimal toBigDecimal(Object val) {
		if (val == null) {
			return null;
		}
		
		if (val instanceof BigDecimal) {
			return ((BigDecimal)val).setScale(10, RoundingMode.DOWN);
		}
		
		BigDecimal bd;
		try {
			bd = new BigDecimal(val.toString());
		} catch (Throwable e) {
			return BigDecimal.ZERO;
		}
		if (bd.scale() > 10) {
			return bd.setScale(10, RoundingMode.DOWN);
		} else {
			return bd;
		}
	}
	
	public static BigDecimal getBigDecimal(HashMap<String, Object> info, String field) {
		Object val = info.get(field);

		return toBigDecimal(val);
	}
	
	
	public static Integer getInt(HashMap<String, Object> info, String field) {
		Object val = info.get(field);
		if (val == null) {
			return null;
		}
		
		if (val instanceof Integer) {
			return (Integer) val;
		}
		
		if (val instanceof BigDecimal) {
			return ((BigDecimal) val).intValue();
		}
		
		try {
			return new BigDecimal(val.toString()).intValue();
		} catch (Throwable e) {
			return -1;
		}
	}
	
	
	public static Long getLong(HashMap<String, Object> info, String field) {
		Object val = info.get(field);
		if (val == null) {
			return null;
		}
		
		if (val instanceof Long) {
			return (Long) val;
		}
		
		if (val instanceof BigDecimal) {
			return ((BigDecimal) val).longValue();
		}
		
		try {
			return new BigDecimal(val.toString()).longValue();
		} catch (Throwable e) {
			return -1L;
		}
	}
	
	
	public static boolean isByMQ() {
		return true;
	}
	
	
	public static int getThreadPoolSize() {
		return threadPoolSize;
	}
	
	
	public static boolean isZipEnabled() {
		return zipEnable;
	}
	
	public static int getCacheSplitSize() {
		return cacheSplitSize;
	}
	
	
	public static boolean isSingleHostUseJson() {
		return singleHostUseJson;
	}
	
	
	public static String row2String(Map<String, Integer> cols, Object[] row) {
		StringBuilder sb = new StringBuilder();
		for (Entry<String, Integer> entry : cols.entrySet()) {
			sb.append('[').append(entry.getKey()).append(" : ");
			sb.append(row[entry.getValue().intValue()]).append(']');
		}
		
		return sb.toString();
	}
	
	
	public static Date addDays(Date date, int day) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, day);
		return cal.getTime();
	}
	
	
	/**
	 * RS分页参数
	 */
	private static int cacheSplitSize = 50;
	
	
	/**
	 * 日历动作并发数
	 */
	private static int threadPoolSize = 1;
	
	
	/**
	 * 缓存压缩
	 */
	private static boolean zipEnable = true;
	
	
	/**
	 * 是否在单机环境下使用json转换
	 */
	private static boolean singleHostUseJson = true;
	
	
	/**
	 * 处理特殊周期
	 *
	 * @param provider
	 * @param mappings
	 * @param specialperiod
	 */
	public static void dealSpecialCycles(IMRPEnvProvider provider, List<RSMapping> mappings, long specialperiod) {
		if (specialperiod <= 0) {
			return;
		}
		sortRsMappingsByRequireDate(mappings);
		QFilter idFilter = new QFilter("id", "=", specialperiod);
		List<MergeCycleVo> cycleList = new ArrayList<MergeCycleVo>(3);
		if (provider.getSpecialCycleCache().get(specialperiod) != null) {
			cycleList = provider.getSpecialCycleCache().get(specialperiod);
		} else {
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(MRPUtil.class.getSimpleName(),
					"mpdm_mergecycle",
					"entryentity.entrystartdate entrystartdate,entryentity.entryenddate entryenddate,entryentity.entrymergedate entrymergedate",
					new QFilter[]{idFilter,},
					"entryentity.entrymergedate asc");) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					MergeCycleVo mergeDateVo = new MergeCycleVo(normalize(row.getDate("entrystartdate")),
							normalize(row.getDate("entryenddate")), normalize(row.getDate("entrymergedate")));

					cycleList.add(mergeDateVo);
				}
			} catch (Throwable e) {
				throw e;
			}
			provider.getSpecialCycleCache().put(specialperiod, cycleList);
		}
		// 创建迭代器
		Iterator<MergeCycleVo> cycleIts = cycleList.iterator();
		if (cycleList.isEmpty()) {
			return;
		}
		MergeCycleVo cycleVo = cycleIts.next();
		Iterator<RSMapping> rsIts = mappings.iterator();
		Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<Long, List<RSMapping>>();
		RSMapping nxmapping = null;
		boolean isMatch = false;
		mappingLoop:
		while (rsIts.hasNext()) {
			nxmapping = rsIts.next();
			if (nxmapping.getBeforeMergedQty() == null) {
				nxmapping.setBeforeMergedQty(nxmapping.getrQty());
			}
			//rs 需求时间
			Date nxDate = new Date((Long) nxmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
			/**
			 * 需求日期大于周期结束日期时取下一周期，没有后续周期则结束处理
			 */
			while (nxDate.compareTo(cycleVo.getEndDate()) > 0) {
				if (cycleIts.hasNext()) {
					cycleVo = cycleIts.next();
				}
				else {
					break mappingLoop;
				}
			}
			long cycleTime = cycleVo.getStartDate().getTime();
			if (nxDate.compareTo(cycleVo.getStartDate()) >= 0 && nxDate.compareTo(cycleVo.getEndDate()) <= 0) {
				nxDate = cycleVo.getMergeDate();
				nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(),nxDate.getTime());
				List<RSMapping> rsMappingList = null;
				if (rsMappingMap.get(cycleTime) != null) {
					rsMappingList = rsMappingMap.get(cycleVo.getStartDate().getTime());
					for(RSMapping rsMapping:rsMappingList){
						if(rsMapping.getBeforeMergedQty() == null){
							rsMapping.setBeforeMergedQty(rsMapping.getrQty());
						}
						if (DataBalanceUtil.isMatch(provider, rsMapping.getRequire(), nxmapping.getRequire())) {
							if(rsMapping.getVirtualQty() == null){
								rsMapping.setVirtualQty(rsMapping.getrQty());
							}
							String poNum = rsMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
							Long poId = rsMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
							if (kd.bos.util.StringUtils.isEmpty(poNum)) {
								Long reqOrg = rsMapping.getRequire().getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
								poNum = genPONum(provider, String.valueOf(reqOrg));

								//把重新生成的单据编号回写RS
								rsMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
								rsMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
							}
							rsMapping.setrQty(rsMapping.getrQty().add(nxmapping.getrQty()));
							rsIts.remove();
							nxmapping.setGenPlanOrder(false);
							nxmapping.setCreateDepentRequire(false);
							nxmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
							nxmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
							addChildMapping(rsMapping, nxmapping, rsMappingList.size());
							isMatch = true;
							break;
						}
					}
					if (!isMatch) {
						rsMappingList.add(nxmapping);
						rsMappingMap.put(cycleTime, rsMappingList);
					}
					isMatch = false;
					continue;
				} else {
					rsMappingList = new ArrayList<RSMapping>(cycleList.size());
				}
				rsMappingList.add(nxmapping);
				rsMappingMap.put(cycleTime, rsMappingList);
			} else if (nxDate.compareTo(cycleVo.getStartDate()) < 0) {
				continue;
			}
		}
		for (Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
			for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
					splitOrdersByDirectLotPolicy(provider, rsMapping);
			}
		}
	}
	
	
	
	public static void sortRsMappingsByRequireDate(List<RSMapping> mappings){
		Collections.sort(mappings, new Comparator<RSMapping>() {
			@Override
			public int compare(RSMapping first, RSMapping second) {//按照需求日期排序
				long firstDate = (Long) first.getRequire().getValue(DefaultField.RequireField.DATE.getName());
				long secondDate = (Long) second.getRequire().getValue(DefaultField.RequireField.DATE.getName());
				Date v1Date = new Date(firstDate);
				Date v2Date = new Date(secondDate);
				return v1Date.compareTo(v2Date);
			}
		});
	}

	/**
	 * 处理动态周期
	 *
	 * @param provider
	 * @param mappings
	 * @param dynamicperiod
	 */
	public static void dealDynamicCycles(IMRPEnvProvider provider, List<RSMapping> mappings, Integer dynamicperiod) {
		if (dynamicperiod <= 0) {
			return;
		}
		sortRsMappingsByRequireDate(mappings);
		Iterator<RSMapping> rsIts = mappings.iterator();
		boolean isMatch = false;
		List<DynamicCycleVo> dynamicCycleVos = new ArrayList<DynamicCycleVo>(dynamicperiod);
		while (rsIts.hasNext()) {
			RSMapping nxMapping = rsIts.next();
			if (nxMapping.getBeforeMergedQty() == null) {
				nxMapping.setBeforeMergedQty(nxMapping.getrQty());
			}
			if (dynamicCycleVos.isEmpty()) {
				DynamicCycleVo dynamicCycleVo = new DynamicCycleVo(nxMapping, 1);
				dynamicCycleVos.add(dynamicCycleVo);
				continue;
			} else {
				for (Iterator<DynamicCycleVo> dynamicCycleVoIterator = dynamicCycleVos.iterator(); dynamicCycleVoIterator
						.hasNext();) {
					DynamicCycleVo dynamicCycleVo = dynamicCycleVoIterator.next();
					RSMapping dsMapping = dynamicCycleVo.getRsMapping();
					if (dsMapping.getBeforeMergedQty() == null) {
						dsMapping.setBeforeMergedQty(dsMapping.getrQty());
					}
					if (dynamicCycleVo.getCount() < dynamicperiod
							&& DataBalanceUtil.isMatch(provider, dsMapping.getRequire(), nxMapping.getRequire())) {
						if(dsMapping.getVirtualQty() == null){
							dsMapping.setVirtualQty(dsMapping.getrQty());
						}
						String poNum = dsMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
						Long poId = dsMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
						if (kd.bos.util.StringUtils.isEmpty(poNum)) {
							Long reqOrg = dsMapping.getRequire().getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
							poNum = genPONum(provider, String.valueOf(reqOrg));
							//把重新生成的单据编号回写RS
							dsMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(),
									poNum);
							dsMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(),poId);
						}
						dsMapping.setrQty(dsMapping.getrQty().add(nxMapping.getrQty()));
						//原需求日期
						long dynamicCycleTime = 0;
						long nxTime = 0;
						if(dynamicCycleVo.getRsMapping().getRequire().getValue(DefaultField.RequireField.DATE.getName())!=null) {
							dynamicCycleTime = (Long) dynamicCycleVo.getRsMapping().getRequire().getValue(DefaultField.RequireField.DATE.getName());
						}
						if(nxMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName())!=null) {
							nxTime = (Long) nxMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName());
						}
						Date dynamicCycleDate = DateUtils.convertDate(new Date(dynamicCycleTime));
						Date nxDate = DateUtils.convertDate(new Date(nxTime));
						if(dynamicCycleDate.compareTo(nxDate)!=0){
							dynamicCycleVo.setCount(dynamicCycleVo.getCount() + 1);
						}
						nxMapping.setGenPlanOrder(false);
						nxMapping.setCreateDepentRequire(false);
						nxMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(),
								poNum);
						nxMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
						addChildMapping(dsMapping, nxMapping, dynamicCycleVos.size());
						isMatch = true;
					}
				}

			}
			if(!isMatch){
				DynamicCycleVo dynamicCycleVo = new DynamicCycleVo(nxMapping, 1);
				dynamicCycleVos.add(dynamicCycleVo);
				continue;
			}
			isMatch = false;
		}
		for (DynamicCycleVo dynamicCycleVo : dynamicCycleVos) {
			splitOrdersByDirectLotPolicy(provider, dynamicCycleVo.getRsMapping());
		}

	}

	public static void addChildMapping(RSMapping parentMapping, RSMapping childMapping, int size) {
		if (parentMapping.getChildMappings() == null) {
			parentMapping.setChildMappings(new ArrayList<RSMapping>(size));
		}
		childMapping.getRequire().update(DefaultField.RequireField.DATE.getName(),
				parentMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
		parentMapping.getChildMappings().add(childMapping);
	}

	/**
	 * 处理固定周期
	 * 
	 * @param provider
	 * @param mappings
	 * @param fixedperiod
	 */
	public static void dealFixedCycles(IMRPEnvProvider provider, List<RSMapping> mappings, Integer fixedperiod) {
		if (fixedperiod <= 0) {
			return;
		}
		sortRsMappingsByRequireDate(mappings);
		Iterator<RSMapping> rsits = mappings.iterator();
		Date startdate = null;
		Date nxdate = null;
		Date endDate = null;
		boolean isMatch = false;
		Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<Long, List<RSMapping>>();
		while (rsits.hasNext()) {
			RSMapping nxmapping = rsits.next();
			if (nxmapping.getBeforeMergedQty() == null) {
				nxmapping.setBeforeMergedQty(nxmapping.getrQty());
			}
			if (startdate == null) {
				startdate = new Date(
						(Long) nxmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
			}
			nxdate = new Date((Long) nxmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
			endDate = addDays(startdate, fixedperiod);
			while (nxdate.compareTo(endDate) >= 0) {
				startdate = addDays(startdate, fixedperiod);
				endDate = addDays(startdate, fixedperiod);
			}
			long startTime = startdate.getTime();
			if (nxdate.compareTo(startdate) >= 0 && nxdate.compareTo(endDate) <= 0) {
				if (rsMappingMap.get(startTime) != null) {
					List<RSMapping> rsMappingList = rsMappingMap.get(startTime);
					for(Iterator<RSMapping> rsMappingIterator = rsMappingList.iterator(); rsMappingIterator.hasNext();){
						RSMapping dsMapping = rsMappingIterator.next();
						if (!DataBalanceUtil.isMatch(provider, dsMapping.getRequire(), nxmapping.getRequire())) {
							continue;
						}
						if (dsMapping.getVirtualQty() == null) {
							dsMapping.setVirtualQty(dsMapping.getrQty());
						}
						String poNum = dsMapping.getRequire()
								.getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
						Long poId = dsMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
						if (kd.bos.util.StringUtils.isEmpty(poNum)) {
							Long reqOrg = dsMapping.getRequire()
									.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
							poNum = genPONum(provider, String.valueOf(reqOrg));
							// 把重新生成的单据编号回写RS
							dsMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(),
									poNum);
							dsMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
						}
						dsMapping.setrQty(dsMapping.getrQty().add(nxmapping.getrQty()));
						nxmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(),
								poNum);
						nxmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
						nxmapping.setGenPlanOrder(false);
						nxmapping.setCreateDepentRequire(false);
						addChildMapping(dsMapping, nxmapping, rsMappingList.size());
						isMatch = true;
						break;
					}
					if (!isMatch) {
						nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), startTime);
						rsMappingList.add(nxmapping);
						rsMappingMap.put(startTime, rsMappingList);
					}
					isMatch = false;
					continue;
				}
				nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(),startTime);
				List<RSMapping> rsMappingList = new ArrayList<RSMapping>(mappings.size());
				rsMappingList.add(nxmapping);
				rsMappingMap.put(startTime, rsMappingList);
			}
		}
		for (Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
			for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
					splitOrdersByDirectLotPolicy(provider, rsMapping);
			}
		}
	}

	/**
	 * 根据最小批量拆分订单
	 * 
	 * @param provider
	 * @param mapping
	 */
	public static void splitOrdersByDirectLotPolicy(IMRPEnvProvider provider, RSMapping mapping) {
		new DirectBatchProcessor(provider).splitOrdersByDirectLotPolicy(mapping);
	}
	
	public static void splitOrdersByFixedLotPolicy(IMRPEnvProvider provider, RSMapping mapping) {
		new FixedBatchProcessor(provider).splitOrdersByFixedLotPolicy(mapping);
	}

	/**
	 * 更新时间
	 * 
	 * @param orders
	 * @param date
	 * @param intervalperiod
	 */
	public static Date updateDates(int orders, Date date, int intervalperiod, RSMapping rsmapping,
								   IMRPEnvProvider provider) {
		RequireRowData rsRequire = rsmapping.getRequire();
		Date newDate = getDateByCalendar(date, rsmapping, provider);
		rsmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), newDate.getTime());
		rsRequire.update(RequireField.__START_DATE__.getName(), null);
		rsRequire.update(RequireField.__END_DATE__.getName(), null);
		rsmapping.setRequire(rsRequire);
		return newDate;

	}

	public static Date getDateByCalendar(Date date, RSMapping rsmapping, IMRPEnvProvider provider) {
		RequireRowData rsRequire = rsmapping.getRequire();
		int mt = MRPUtil.convert(rsRequire.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()), MaterialAttribute.OTHER.getValue());
		String supplyOrgId = String.valueOf(rsRequire.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
		String requireProductOrgUnitID = String.valueOf(rsRequire.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		OrgBasedCalendarModel sOcm = provider.dateManager().get(supplyOrgId, requireProductOrgUnitID);
		if (MaterialAttribute.PURCHASEDPART.getValue() != mt && !provider.isAllowPast()
				&& date.compareTo(provider.getPlanDate()) < 0) {
			date = provider.getPlanDate();
			date = sOcm.getDate(date, false).getTime();
		} else if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {
			Date mDate = sOcm.getDate(date, true).getTime();
			if (!provider.isAllowPast() && mDate.compareTo(provider.getPlanDate()) < 0) {
				mDate = sOcm.getDate(date, false).getTime();
			}
			date = mDate;
		} else if (!provider.isAllowPast() && date.compareTo(provider.getPlanDate()) < 0) {
			date = provider.getPlanDate();
		}
		return date;
	}
	
	
	/**
	 * 更新需求数量
	 * 
	 * @param provider
	 * @param mapping
	 */
	public static void updateOrderQty(IMRPEnvProvider provider, RSMapping mapping) {
		RequireRowData require = mapping.getRequire();

		BigDecimal yield = BigDecimal.ONE;
		final BigDecimal rQty = mapping.getrQty();
		

		if (provider.isYield()) {
			Object myield = require.getValue(DefaultField.RequireField.YIELD.getName());
			yield = MRPUtil.toBigDecimal(myield);
		}
		
		BigDecimal orderQty = MRPUtil.calcYield(
				yield, require.getValue(DefaultField.RequireField.BASEUNIT.getName()), 
				rQty, provider, false
			);
		
		mapping.setrQty(orderQty);
	}
	

	/**
	 * 除产出率/乘产出率
	 * 
	 * @param yield
	 * @param unitId
	 * @param rQty
	 * @param provider
	 * @param isMultiply
	 * @return
	 */
	public static BigDecimal calcYield(BigDecimal yield, Object unitId, BigDecimal rQty, IMRPEnvProvider provider, boolean isMultiply) {
		if (yield == null || yield.compareTo(BigDecimal.ZERO) <= 0) {
			yield = BigDecimal.ONE;
		}
		
		UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(unitId, provider);
		if (isMultiply) {
			return rQty.multiply(yield).setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
		}
		
		return rQty.divide(yield, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
	}

	public static class UnitPrecisionParam{
		public final int scale; 
		public final RoundingMode roundingMode;

		public UnitPrecisionParam(int scale, RoundingMode roundingMode){
			this.scale = scale;
			this.roundingMode = roundingMode;
		}
	}
	
	public static UnitPrecisionParam getUnitPrecisionParam(Object unitId, IMRPEnvProvider provider) {
		HashMap<Integer, String> unit = provider.getUnit(unitId);
		
		int precision = Integer.parseInt(unit.getOrDefault(1, "4"));

		String precisionaccount = unit.getOrDefault(2, "1");
		RoundingMode roundingMode = RoundingMode.HALF_UP;
		if (precisionaccount.equalsIgnoreCase("2")) {
			roundingMode = RoundingMode.FLOOR;
		} else if (precisionaccount.equalsIgnoreCase("3")) {
			roundingMode = RoundingMode.CEILING;
		}
		
		return new UnitPrecisionParam(precision, roundingMode);
	}
	
	
	/***
	 * 按损耗率和固定损耗计算数量
	 * 
	 * @param ctx
	 * @param qty
	 * @param bomEntryRow
	 * @return
	 */
	public static BigDecimal calScrapRation(IMRPEnvProvider ctx, BigDecimal qty, RowData bomEntryRow) {
		boolean isScrapRation = ctx.isScrapRation();
		if (isScrapRation) {
				BigDecimal scraprate = bomEntryRow.getValue(DefaultField.BOMField.CHILDSCRAPRATE.getName()) == null ?
						BigDecimal.ZERO : MRPUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDSCRAPRATE.getName()));
				BigDecimal fixedscrap = bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()) == null ?
						BigDecimal.ZERO : MRPUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()));
				String wastagerateformula = bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATEFORMULA.getName()) == null ?
						"B" : String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATEFORMULA.getName()));
						
				Object unitId = bomEntryRow.getValue(DefaultField.BOMField.CHILDUNIT.getName());
				UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(unitId, ctx);
				
				if (wastagerateformula.equals("A")) {
							qty = qty.divide(BigDecimal.ONE.subtract(scraprate), unitPrecisionParam.scale, unitPrecisionParam.roundingMode).add(fixedscrap);
				}else if (wastagerateformula.equals("B")) {
							qty = multiply(BigDecimal.ONE.add(scraprate), qty).add(fixedscrap).setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
				}
			}
		return qty;
	}
	

	public static void findWastageFormula(IMRPEnvProvider ctx, RowData bomEntryRow, String material, String org) {
			String wastagerateformula = bomEntryRow.getString(DefaultField.BOMField.WASTAGERATEFORMULA.getName());
                  
			if (wastagerateformula == null) {
				HashMap<String, Object> info = ctx.getMaterialPlanInfo(material, org,
						new HashMap(InvPlanUtil.getExtendValMap(ctx, bomEntryRow, 2)));
				Object formula= info == null ? null : info.get("wastagerateformula");

				if (formula == null) {
					formula = "B";
				}  
				
				wastagerateformula = String.valueOf(formula);
						
				//缓存公式值
				bomEntryRow.update(DefaultField.BOMField.WASTAGERATEFORMULA.getName(), wastagerateformula
						);
			} 
                            
	}

		
	

	public static void parseFormula(FieldMapping mapping, String condition, StringBuilder message) {
		//去掉首尾的引号
		String bakcondition = condition;
		if (!kd.bos.util.StringUtils.isEmpty(condition)) {
			if (condition.startsWith("\"") || condition.startsWith("'")) {
				condition = condition.substring(1);
			}
			if (condition.endsWith("\"") || condition.endsWith("'")) {
				condition = condition.substring(0, condition.length() - 1);
			}
			try {
				mapping.setValueFormula(new Expr(condition));
				if (condition.contains("@requireData.#IS_NULL_SUPPLY_MATCH")) {
					mapping.setNullValueMatch(true);
				}
			} catch (Throwable e) {
				//如果是字面量忽略异常
				if (bakcondition.startsWith("\'") && bakcondition.endsWith("\'") && bakcondition.length() >= 2) {
					return;
				}
				logger.error(String.format("公式解析出错:%s",e.getMessage()), e);
				if (mapping.getValueFormula() == null || !mapping.getValueFormula().isWellFormatted()) {
					message.append(Tips.getErrorParseB2rFormula());
					message.append('，');
					message.append('【');
					message.append(mapping.getFrom());
					message.append('】');
					message.append('，');
					message.append('【');
					message.append(mapping.getTo());
					message.append('】');
				}
			}
		}
	}

	public static boolean hasException(String exp) {
		
		return exp.contains("83") || exp.contains("84")
				|| exp.contains("87") || exp.contains("88") || exp.contains("90")
				|| exp.contains("95") || exp.contains("96") || exp.contains("97") || exp.contains("89");
	}
	
	public static boolean removeException(String exp) {
		return exp.contains("83") || exp.contains("84") 
				|| exp.contains("85") || exp.contains("86");
	}
	
	public static Set<Long> setStringParseLong(Set<String> sets) {
		Set<Long> setLong = new HashSet<Long>(sets.size());
		for (String value : sets) {
			setLong.add(Long.valueOf(value));
		}
		return setLong;
	}
	
	/**
	 * 最大的数量，10万亿
	 */
	private static final BigDecimal MAX_QTY = new BigDecimal("10000000000000");

	public static boolean isExceededQty(BigDecimal qty) {
		return MAX_QTY.compareTo(qty == null ? BigDecimal.ZERO : qty) <= 0;
	}
	
	
	/**
	 * 判断是否计划单分录扩展实体
	 * 
	 * @param entityId
	 * @return
	 */
	public static boolean isPlanOrderExtendEntity(String entityId) {
		String oql = "select fparentid from T_META_ENTITYDESIGN where fnumber = ?";
		try (DataSet dataSet = DB.queryDataSet(MRPUtil.class.getSimpleName(), DBRoute.meta, oql, new Object[] { entityId });) {
			if (!dataSet.hasNext()) {
				return false;
			}

			Row row = dataSet.next();

			String fparentid = row.getString("fparentid");
			return isPlanOrderExtendEntityById(fparentid);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	
	private static boolean isPlanOrderExtendEntityById(String id) {
		if (StringUtils.isBlank(id)) {
			return false;
		}
		
		if ("266JL+3OF5U=".equalsIgnoreCase(id)) {
			return true;
		}
		String oql = "select fparentid from T_META_ENTITYDESIGN where fid = ?";
		try (DataSet dataSet = DB.queryDataSet(MRPUtil.class.getSimpleName(), DBRoute.meta, oql, new Object[] { id });) {
			if (!dataSet.hasNext()) {
				return false;
			}

			Row row = dataSet.next();

			String fparentid = row.getString("fparentid");
			return isPlanOrderExtendEntityById(fparentid);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	
	public static RowData createCollaborateSupplyByRequire(IMRPEnvProvider ctx, RequireRowData require, Object billId, Object billNum) {
		// 构造协同供应
		ResDataModelCollection resDataModel = ctx.getService(ResDataModelCollection.class);
		SupplymentDataTable supplyDatas = resDataModel.getSupply().getTable();
		RowData supply = new RowData(
				supplyDatas.getColIdx(), 
				new Object[supplyDatas.getColIdx().size()]
				, ResType.SUPPLY);
		supply.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("新建协同计划单","MRPUtil_0", "mmc-mrp-mservice", new Object[0]));
		supply.update(DefaultField.SupplyField.BILL_ENTITY.getName(), resDataModel.getRequire().getOutputCollaborativeorder());
		supply.update(SupplyField.SUPPLYORGUNIT.getName(), require.getValue(RequireField.SUPPLYORGUNIT.getName()));
		supply.update(SupplyField.MATERIAL.getName(), require.getValue(RequireField.MATERIAL.getName()));
		supply.update(SupplyField.QTY.getName(), require.getValue(RequireField.QTY.getName()));
		supply.update(SupplyField.DATE.getName(), require.getValue(RequireField.DATE.getName()));
		supply.update(SupplyField.BILLID.getName(), billId);
		supply.update(SupplyField.BILLNUMBER.getName(), billNum);
		supply.update(SupplyField.__IS_OCCUPIED__.getName(), Boolean.valueOf(true));
		supply.update(SupplyField.SUPPLYOPERATOR.getName(), require.getValue(RequireField.REQUIREOPERAOTR.getName()));
		supply.update(SupplyField.SUPPLANTAG.getName(), require.getValue(RequireField.__PLAN_TAG__.getName()));
		supply.update(SupplyField.MATERIALFLEXPROPS.getName(), require.getValue(RequireField.MATERIALFLEXPROPS.getName()));
		supply.update(SupplyField.TRACKNUMBER.getName(), require.getValue(RequireField.TRACKNUMBER.getName()));
		return supply;
	}
	
	
	public static boolean transferRequire(HashSet<String> requireOrgs, Object originRequireOrg, String supplyOrgId, RowData supply, RequireRowData require
			, RequireRowData transfer, DataBalanceTable detailTbl) {
		if (!requireOrgs.contains(supplyOrgId)) {
			// 超出计算范围，仅产生协同计划订单供应。
			String msg = MRPUtil.appendExceptionMsg(
					require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()),
					ResManager.loadKDString("超出计算范围，仅产生协同计划订单供应。", "MRPUtil_1", "mmc-mrp-mservice-calcnode", new Object[0])
					);
			require.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
			String num = MRPUtil.appendExceptionNumber(
							require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), 
							"82"
							);
			require.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
			
			return false;
		}
		// 避免出现闭环的现象的处理
		String rc = (String) transfer.getValue(RequireField.__REQUIRE_ORG_CHAIN__.getName());
		if (rc == null) {
			rc = getWrapOrgId(transfer.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		} else {
			if (rc.contains(getWrapOrgId(supplyOrgId))) {
				String msg = MRPUtil.appendExceptionMsg(
						require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()),
						ResManager.loadKDString("外协组织死循环。", "MRPUtil_2", "mmc-mrp-mservice-calcnode", new Object[0])
						);
				require.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
				String num = MRPUtil.appendExceptionNumber(
						require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), 
						"89"
						);
				require.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
				detailTbl.addMapping(transfer, null, MatchType.EQUAL);
				return false;
			}
			rc = rc + "\u0001" + getWrapOrgId(transfer.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName())); // 支持多层外协
		}
		transfer.update(RequireField.PRODUCTIONORGUNIT.getName(), require.getValue(RequireField.SUPPLYORGUNIT.getName()));
		transfer.update(RequireField.SUPPLYORGUNIT.getName(), null);
		// update reference
		transfer.update(RequireField.BILLID.getName(), supply.getValue(SupplyField.BILLID.getName()));
		transfer.update(RequireField.BILLNUMBER.getName(), supply.getValue(SupplyField.BILLNUMBER.getName()));
		transfer.update(RequireField.BILLENTRYID.getName(), null);
		transfer.update(RequireField.BILLENTRYSEQ.getName(), null);
		
		transfer.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("协同计划单", "MRPUtil_3", "mmc-mrp-mservice-calcnode", new Object[0]));
		transfer.update(RequireField.BILL_ENTITY.getName(), supply.getValue(SupplyField.BILL_ENTITY.getName()));
		transfer.update(RequireField.MATERIALATTR.getName(), null);
		
		DataBalanceUtil.clearRequireData(transfer);
		
		transfer.update(RequireField.__REQUIRE_ORG_CHAIN__.getName(), rc);
		transfer.update(RequireField.__ORIGIN_REQUIRE_ORG__.getName(), originRequireOrg);
		
		//内部计算的需求来源时使用，和其对应的供应都拥有相同的uuid，如果对应的供应需求已经已经内部转入，那么此值不为空。
		transfer.update(RequireField.__INTERNAL_TRANSFER_UUID__.getName(), require.getValue(RequireField.__INTERNAL_TRANSFER_UUID__.getName()));
		return true;
	}
	
	private static String getWrapOrgId(Object orgId) {
		return String.format("@%s@", orgId);
	}
	
	public static boolean isNeedReserve(CalEnv calEnv, RequireRowData require){
		PlanModel planModel = calEnv.getService(PlanModel.class);
		String reservedType = require.getString(RequireField.RESERVEDTYPE.getName());
		return planModel.isReserve() && StringUtils.isNotBlank(reservedType) && !StringUtils.equals(reservedType, "C");
	}
	
	/**
	 * 计算用除法
	 * 
	 * @param b1
	 * @param b2
	 * @return
	 */
	public static BigDecimal divide(BigDecimal b1, BigDecimal b2) {
		return b1.divide(b2, 10, RoundingMode.HALF_UP);
	}
}
