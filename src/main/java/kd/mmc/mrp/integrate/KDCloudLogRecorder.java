/*
 * Records an MRP run log and its step entries on one DynamicObject, persisting it through the
 * given ORM. initMRPRunLog must run first, since later updates write the stored log. Step calls
 * add entries under "entryentity" and keep the current step in a Wrapper held in LOCAL, which
 * later step, sub-step and status calls read. saveStepLog and createSubStepLog hand this object to
 * ThreadPools, and run() then writes the whole log after a short delay.
 */
package kd.mmc.mrp.integrate;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;

import org.apache.log4j.Logger;

public class KDCloudLogRecorder implements IMRPExecuteLogRecorder, Runnable {
	private static final Logger logger = Logger.getLogger(KDCloudLogRecorder.class);

	private ORM orm;
	private DynamicObject runLog;
	/**
	 * Set when an update task is queued and cleared by run() after writing, so calls made while a
	 * write is pending queue no extra task.
	 */
	private AtomicBoolean isUpdating = new AtomicBoolean();

	public KDCloudLogRecorder(ORM orm, DynamicObject runLog) {
		this.orm = orm;
		this.runLog = runLog;
	}

	@Override
	public void initMRPRunLog() {
		//如果没有ID，说明是第一次初始化，直接插入记录，如果有ID，说明已经存在
		//在重运行的情况下，这里将删除原先由当前运行日志拥有的运行日志子实体
		if (runLog.getString("id") == null) {
			this.orm.insert(runLog);
			BaseDataServiceHelper.clearCache(runLog);
		} else {
			this.orm.delete("mrp_caculate_log.entryentity", new QFilter[] { new QFilter("id", "=", Long.valueOf(runLog.getLong("id"))) });
			this.orm.save(runLog);
			BaseDataServiceHelper.clearCache(runLog);
		}
	}

	@Override
	public void updateRunLog(String key, Object value) {
		runLog.set(key, value);
	}

	@Override
	public synchronized void createStepLog(int stepIdx, String stepDesc) {
		DynamicObject entryLogInfo = this.orm.newDynamicObject("mrp_caculate_log.entryentity");
		entryLogInfo.setParent(this.runLog);
		// The step number is stored as text; sub-steps use "parent-index" instead, e.g. parent 2
		// and index 3 give "2-3".
		entryLogInfo.set("entrystepseq", String.valueOf(stepIdx));
		entryLogInfo.set("entrystepname", stepDesc);
		entryLogInfo.set("entryprocessdata", 0);

		DynamicObjectCollection collection = this.runLog.getDynamicObjectCollection("entryentity");
		collection = this.putEntry(entryLogInfo, collection);
		collection.add(entryLogInfo);

		// Replaces the current step, so later updateStepLog, getLogIdx and createSubStepLog calls
		// act on this new entry.
		LOCAL.set(new Wrapper(entryLogInfo));
	}

	private DynamicObjectCollection putEntry(DynamicObject entryLogInfo, DynamicObjectCollection collection) {
		if (collection == null) {
			collection = new DynamicObjectCollection(entryLogInfo.getDynamicObjectType(), this.runLog);
			this.runLog.set("entryentity", collection);
		}
		return collection;
	}

	@Override
	public int getLogIdx() {
		// Needs a step created earlier by createStepLog.
		return LOCAL.get().entryLogInfo.getInt("entrystepseq");
	}

	@Override
	public synchronized void saveStepLog(boolean isClear) {
		// With isClear, the current step and its sub-step list are dropped so the next step starts
		// fresh; the log is queued for writing either way.
		if (isClear) {
			Wrapper wrapper = LOCAL.get();
			if (wrapper != null) {
				wrapper.entryLogInfo = null;
				wrapper.subs.clear();
			}
			LOCAL.set(null);
		}
		if (isUpdating.compareAndSet(false, true)) {
			ThreadPools.executeOnceIncludeRequestContext("mmc-mrp-runlog-updater-" + runLog.getString("number"), this);
		}
	}

	@Override
	public synchronized void updateStepLog(String key, Object value) {
		if (LOCAL.get() == null) {
			return;
		}
		// Messages of 250 or more characters keep only the first 250, e.g. a 300-character message
		// loses its last 50.
		if ("entrydetailmsg".equalsIgnoreCase(key) && value!=null && value.toString().length()>=250) {
			value = value.toString().substring(0, 250);
		}
		LOCAL.get().entryLogInfo.set(key, value);
	}

	@Override
	public synchronized void createSubStepLog(int stepIdx, String stepDesc, int parentStepLevel) {
		DynamicObject logInfo = this.orm.newDynamicObject("mrp_caculate_log.entryentity");
		logInfo.setParent(this.runLog);
		logInfo.set("entrystepseq", String.valueOf(parentStepLevel) + "-" + String.valueOf(stepIdx));
		logInfo.set("entrystepname", stepDesc);
		logInfo.set("entryprocessdata", 0);
		// Needs a current step; sub-steps are kept in creation order so updateSubStepLog can find
		// them by position.
		this.LOCAL.get().subs.add(logInfo);

		DynamicObjectCollection collection = this.runLog.getDynamicObjectCollection("entryentity");
		collection = this.putEntry(collection);
		collection.add(logInfo);

		if (isUpdating.compareAndSet(false, true)) {
			ThreadPools.executeOnceIncludeRequestContext("mmc-mrp-runlog-updater-" + runLog.getString("number"), this);
		}
	}

	/**
	 * Used for sub-steps: when the collection is absent, the entry type comes from the current
	 * step entry.
	 */
	private DynamicObjectCollection putEntry(DynamicObjectCollection collection) {
		if (collection == null) {
			collection = new DynamicObjectCollection(this.LOCAL.get().entryLogInfo.getDynamicObjectType(), this.runLog);
			this.runLog.set("entryentity", collection);
		}
		return collection;
	}

	@Override
	public synchronized void updateSubStepLog(int stepIdx, String key, Object value) {
		if (LOCAL.get() == null) {
			return;
		}

		// stepIdx is a position in the sub-step list, not the number in entrystepseq; a position
		// past the end updates the current step entry instead.
		if (LOCAL.get().subs != null && stepIdx < LOCAL.get().subs.size()) {
			DynamicObject logInfo = this.LOCAL.get().subs.get(stepIdx);
			logInfo.set(key, value);
		} else {
			this.LOCAL.get().entryLogInfo.set(key, value);
		}
	}

	@Override
	public Date getLogStartDate() {
		return runLog.getDate("startdate");
	}

	@Override
	public String getLogEntryStatus() {
		return this.LOCAL.get().entryLogInfo.getString("entryresult");
	}

	@Override
	public void run() {
		try {
			// The short pause lets further changes gather before the single update.
			Thread.sleep(50L);
		} catch (InterruptedException ex) {
			logger.error("mrprunner-log-recorder-updater-failed", ex);
		}
		// Locking on this keeps the write from overlapping the synchronized step methods that
		// change runLog.
		synchronized (this) {
			if (isUpdating.get()) {
				try {
					orm.update(runLog);
				} finally {
					// Cleared in finally so a failed update does not stop later updates from being
					// queued.
					isUpdating.set(false);
				}
			}
		}
	}
	
	/**
	 * Writes at once, bypassing the delay and the isUpdating flag.
	 */
	public void updateManual() {
		orm.update(runLog);
	}

	@Override
	public void deleteRunLog() {
		// A log without an id was never stored, so there is nothing to delete.
		if (runLog.getString("id") != null) {
			orm.delete(runLog);
		}
	}	

	/**
	 * Holds the current step entry and its sub-step entries; the constructor rejects a null entry.
	 */
	public static class Wrapper {

		private DynamicObject entryLogInfo;
		private ArrayList<DynamicObject> subs;

		public Wrapper(DynamicObject entryLogInfo) {
			if (entryLogInfo == null) {
				throw new RuntimeException("entryLogInfo can not be null");
			}
			this.entryLogInfo = entryLogInfo;
			this.subs = new ArrayList<>();
		}

	}

}
