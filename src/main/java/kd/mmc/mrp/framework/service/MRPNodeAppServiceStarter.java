/*
 * Prepares the MRP environment for every account of the current environment on a background thread
 * when the application starts. start hands an MRPEnvPrepareWorker to ThreadPools and marks the
 * service started without waiting for it. The worker clears the plan order drop-status cache once.
 * Then, for each account, it builds a request context, opens a new transaction, loads the system
 * configuration and clears unrelated RabbitMQ queues by the configured day span.
 */
package kd.mmc.mrp.framework.service;

import java.util.Iterator;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.framework.mq.rabbit.RabbitMQEnvProvider;
import kd.mmc.mrp.integrate.KDCloudSysConfigProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;

import org.apache.log4j.Logger;

/**
 * 单节点环境初始化加载服务
 */
public class MRPNodeAppServiceStarter implements Service, AppStarter {
    private static Logger logger = Logger.getLogger(MRPNodeAppServiceStarter.class);
    /**
     * Becomes true as soon as start has submitted the worker, before any account has been
     * processed.
     */
    private boolean isStarted;

    @Override
    public String getName() {
        return "MRPService";
    }

    @Override
    public void start() {
        logger.info("--------------inited---------------");

        //通过线程池开启后台线程来执行数据加载
        ThreadPools.executeOnceIncludeRequestContext("MRP-INIT-SERVICE", new MRPEnvPrepareWorker());
        isStarted = true;
    }

    @Override
    public void stop() {
        logger.info("--------------stop---------------");
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    private static class MRPEnvPrepareWorker implements Runnable {

        @Override
        public void run() {
            prepareAccountEnvs();
        }

        protected void prepareAccountEnvs() {
            List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            Iterator<Account> iterator = accounts.iterator();
            // 清除计划订单掉落状态缓存信息
            PlanOrderCacheMrg.clearCache(PlanOrderCacheMrg.getType4PlanOrderDropStatus());

            while (iterator.hasNext()) {
                Account account = iterator.next();
                String tenantId = account.getTenantId();
                String accountId = account.getAccountId();
                logger.info("后台事务开始扫描帐套:" + account.getAccountName() + " 初始化计算模型");
                // Built for each account before the transaction is opened, so each pass runs under
                // that account's tenant and account IDs.
                RequestContextUtils.createRequestContext(tenantId, accountId, (String) null);
                TXHandle txHandle = TX.requiresNew(getClass().getName());
                try {
                    //初始化时清理RMQ中存在的多余队列
                    KDCloudSysConfigProvider loader = new KDCloudSysConfigProvider();
                    loader.load();
                    //按配置的天数跨度清理无关队列
                   new RabbitMQEnvProvider().clearUnRelatedQueues((Integer) loader.getCfgValue(EnvCfgItem.MQ_CLEAR_DAY_SPAN), false);
                } catch (Throwable e) {
                    // A failure for one account is logged with its tenant and account IDs, and the
                    // loop goes on to the next account; the finally block closes the transaction
                    // handle in every case.
                    logger.error(String.format("---regist mrp calc node failed, Account(tId: %s, aId: %s)---", tenantId, accountId), e);
                } finally {
                    if (txHandle != null) {
                        txHandle.close();
                    }
                }
            }
        }
    }
}
