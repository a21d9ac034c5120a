/*
 * Checks field and function expressions used by a data set, and passes data set and query-module
 * building on to DataSourceFetchDataUtil. Both checks parse the string with a new parser and walk
 * the expression tree recursively. checkExpr resolves each attribute path against the entity's
 * metadata and collects the paths that cannot be resolved. checkFunCall resolves each function
 * call against an empty schema and collects the exception messages. An empty list means nothing
 * was found to report.
 */
package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.schema.RegisterSchema;
import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class DataSourceUtil {

	public static DataSet getDataSetByModel(FetchDataQueryModule queryMD, DataSet ds) {
		return DataSourceFetchDataUtil.getDataSetByModel(queryMD, ds);
	}

	public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIdSet) {
		return DataSourceFetchDataUtil.getDataSetByModel(modelId, masterIdSet);
	}

	public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet) {
		return DataSourceFetchDataUtil.getQueryModuleByModel(modelId, masterIdSet);
	}

	public static FetchDataQueryModule getQueryModuleByModelFilter(Long modelId, QFilter filter) {
		return DataSourceFetchDataUtil.getQueryModuleByModel(modelId, null, filter);
	}
	
	
	/**
	 * 验证Dataset用到的字段
	 * @param exprStr	Dataset中的某个字段表达式
	 * @param entityName	Dataset对象编码
	 * @return	返回表达式中错误的字段名
	 */
	public static List<String> checkExpr(String exprStr,String entityName){
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
		Parser sqlParser = getParser();
		Expr expr = sqlParser.parseExpr(exprStr);
		return resolver(expr,dataEntityType);
	}
	
	@SuppressWarnings("unchecked")
	private static List<String> resolver(Expr expr,DynamicObjectType type){
		List<String> result = new ArrayList<String>();
		if (expr instanceof UnresolvedAttribute) {
        	UnresolvedAttribute attribute = (UnresolvedAttribute) expr;
            List<String> nameParts = attribute.getNameParts();
            Iterator<String> iterator = nameParts.iterator();
            StringBuilder sb = new StringBuilder(16);
            DynamicObjectType currentType = type;
            boolean first = true;
            while (iterator.hasNext()) {
                String next = iterator.next();
                sb.append(next);
                if (first){
                	first = false;
                	// The comparison ignores case. The skipped name stays in the builder, followed
                	// by a dot.
                	if ( type.getName().equalsIgnoreCase(next) ){
                		sb.append('.');
                		continue;
                	}
                }                
                DynamicProperty property = currentType.getProperty(next);
                if (property == null) {
                	result.add(sb.toString());
                    break;
                }                
                if (iterator.hasNext()) { 
                    if(property instanceof DynamicCollectionProperty) {
                        DynamicCollectionProperty entryProp = (DynamicCollectionProperty) property;
                        currentType = (DynamicObjectType) entryProp.getItemType();
                        sb.append('.');
                    }else if (property instanceof DynamicComplexProperty) {
                        DynamicComplexProperty complexProp = (DynamicComplexProperty) property;
                        currentType = (DynamicObjectType) complexProp.getComplexType();
                        sb.append('.');
                    }else {                    
                    	next = iterator.next();
                        sb.append('.').append(next);
                        result.add(sb.toString());
                        break;                        
                    }
                }
            }
        }        
        List<Expr> children = expr.getChildren();
        if (children != null) {
            for (Expr child : children) {
            	// Children are checked against the root entity type, not the type reached by the
            	// walk above.
            	result.addAll(resolver(child,type));
            }
        }
        return result;
	}
	
	/**
	 * 验证表达式中的函数调用
	 * @param exprStr	Dataset中的某个字段表达式
	 * @return	返回函数解析失败的错误信息
	 */
	public static List<String> checkFunCall(String exprStr){
		Parser sqlParser = getParser();
		Expr expr = sqlParser.parseExpr(exprStr);
		return resolver(expr);
	}
	
	private static Parser getParser() {
        return new SqlExprParser();
    }
	
	/**
	 * Resolves each function call node against a new, empty RegisterSchema and records the
	 * exception message, or an empty string when the message is null. The call's children are
	 * still visited, so nested calls report their own errors.
	 */
	private static List<String> resolver(Expr expr){
        List<String> result = new ArrayList<String>();
        List<Expr> children = expr.getChildren();
        if (expr instanceof UnresolvedFuncall) {
            try {
            	UnresolvedFuncall uf =  (UnresolvedFuncall)expr;
               	uf.resolve(new RegisterSchema());
			} catch (Exception e) {
				String msg = e.getMessage();
				msg = msg == null ? "" : msg;
				result.add(msg);
			}
        }
        if (children != null) {
            for (Expr child : children) {
            	result.addAll(resolver(child));
            }
        }
        return result;
	}
}
