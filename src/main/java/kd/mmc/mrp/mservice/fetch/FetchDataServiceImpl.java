/*
 * Fetches the rows of a data source model for calculation and returns them grouped as the row set
 * holds them, with the column names added under the key "MetaCols". fetchDatas first gets an MRP
 * environment from createNewLog, which fills a calculation log object in memory. It hands that
 * environment to KDCloudDataFetcher and then puts the row set's column array into the returned
 * map.
 */
package kd.mmc.mrp.mservice.fetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudDataFetcher;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.mservice.api.fetch.FetchDataService;

/**
 * 为计算取数据提供方法
 */
public class FetchDataServiceImpl implements FetchDataService{

    /**
     * 接口方法获取数据源模型数据
     *
     * @param modelId 数据源ID
     * @param metaCols 取数字段
     * @return 结果数据集，字段名放在 MetaCols 键下
     */
    public HashMap<String, ArrayList<Object[]>> fetchDatas(String modelId,
        Set<String> metaCols) {
        // 1、准备环境
        IMRPEnvProvider ctx = createNewLog("jstest1234");
        // 2、获取数据
        DynamicRowSet rowSet = new KDCloudDataFetcher(ctx).fetchDatas(modelId, metaCols);
        HashMap<String, ArrayList<Object[]>> dataMap = rowSet.getRows();
        String[] fieldFlags = rowSet.getMetas();
        // 3、返回数据
        ArrayList<Object[]> fieldLists = new ArrayList<Object[]>(2);
        fieldLists.add(fieldFlags);
        // The "MetaCols" entry is a list holding a single array of column names; put replaces any
        // row group already stored under that key.
        dataMap.put("MetaCols", fieldLists);
        return dataMap;
    }

    /**
     * 创建计算日志，并获取参数及环境等
     *
     * @param number 计算方案编码
     * @return imrpenv 计算环境
     */
    private IMRPEnvProvider createNewLog(String number) {
        // The log object is only filled in and passed to the factory; this method does not save
        // it. Its id comes from the id generator of the same entity.
        DynamicObject caculateLog =
            ORM.create().newDynamicObject("mrp_caculate_log");
        Long id = ORM.create().genLongId("mrp_caculate_log");
        caculateLog.set("id", id);
        caculateLog.set("number", number);
        caculateLog.set("createorg", 100000L);
        caculateLog.set("useorg", 100000L);
        caculateLog.set("runtype", "A");
        caculateLog.set("plandate", new Date());
        caculateLog.set("creator", RequestContext.get().getCurrUserId());
        caculateLog.set("calculatestatus", "D");
        caculateLog.set("startdate", new Date());
        caculateLog.set("ctrlstrategy", "7");
        caculateLog.set("dataversion", 0L);
        return MRPIntegrateFactory.createMRPEnv(caculateLog);
    }

}
