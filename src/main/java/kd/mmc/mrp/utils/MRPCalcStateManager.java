/*
 * Coordinates the stop signals of one MRP calculation between a master and its workers through a
 * distributed cache shared by all instances. It uses three keys built from the context id: a state
 * value, an exception text and a master heartbeat time. The master's timers check the state every
 * 10 seconds for a worker finish or a manual stop, and write the heartbeat every 30 seconds. A
 * worker's timer checks every 10 seconds whether the master asked it to stop or its heartbeat is
 * stale. Callbacks run on Timer threads, and each start method needs its stop method to end them.
 */
package kd.mmc.mrp.utils;

import java.util.Timer;
import java.util.TimerTask;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 提供MRP计算的终止状态管理
 */
public class MRPCalcStateManager {

	private final String mrpContextId;
	private static DistributeSessionlessCache cache =
			CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
	private final String stateKey;
	private final String exceptionKey;
	private final String keepAliveKey;
	private static final String STATE_TERMINATED = "terminated";
	// 主计算终止
	private static final String STATE_MASTER_TERMINATED = "master_terminated";
	// 手工终止
	private static final String STATE_MANUTERMINATED = "manu_terminated";
	private CallBack callback;

	private int masterCheckPeriod = 10 * 1000;
	private int workerCheckPeriod = 10 * 1000;

	private int masterKeepAlivePeriod = 30 * 1000;// 主线程发送心跳的间隔
	/**
	 * 78000 ms is 2.6 heartbeat periods: a gap from one missed beat (60 s) passes, but two missed
	 * beats (90 s) exceed it.
	 */
	private long masterKeepAliveTimeout = 78000L;// 超过该时长未收到主线程心跳，就认为主线程已丢失
	private Timer timer = null;

	private Timer keepAliveTimer = null;

	public interface CallBack {
		// 当工作线程被终止时调用
		void workerTerminated();

		// 当主线程被终止时调用
		void masterTerminated();

		// 当主线程丢失时调用
		void masterLost();
		// 当手工终止时调用
		void manuTerminated();
	}

	public MRPCalcStateManager(String mrpContextId, CallBack callback) {
		this.mrpContextId = mrpContextId;
		this.stateKey = makeStateKey();
		this.exceptionKey = makeExceptionKey();
		this.keepAliveKey = makeKeepAliveKey();
		this.callback = callback;
	}

	/**
	 * Static form used by setManuTerminated so a stop can be signalled without an instance. It
	 * must build the same key as makeStateKey().
	 */
	private static String makeStateKey(String mrpContextId) {
		return "mrpcalc-state-" + mrpContextId;
	}

	private String makeStateKey() {
		return "mrpcalc-state-" + this.mrpContextId;
	}

	private String makeExceptionKey() {
		return "mrpcalc-exception-" + this.mrpContextId;
	}

	private String makeKeepAliveKey() {
		return "mrpcalc-keepalive-" + this.mrpContextId;
	}

	/**
	 * 工作线程调用，定期检查主线程是否已经终止
	 */
	public void startWorkerCheckThread() {
		timer = new Timer();
		timer.scheduleAtFixedRate(workerTimeTask, workerCheckPeriod, workerCheckPeriod);
	}

	/**
	 * 主线程调用，定期检查工作线程是否已经终止
	 */
	public void startMasterCheckThread() {
		timer = new Timer();
		timer.scheduleAtFixedRate(masterTimeTask, masterCheckPeriod, masterCheckPeriod);
		keepAliveTimer = new Timer();
		keepAliveTimer.scheduleAtFixedRate(keepAliveTimeTask, 10, masterKeepAlivePeriod);
		// Writes a heartbeat at once so the key exists before the first scheduled beat, because
		// isMasterLost treats a missing key as lost.
		setKeepAlive();
	}

	/**
	 * 工作线程调用，完成或者异常后调用
	 */
	public void stopWorkerThread() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * 主线程调用，完成或者异常后调用
	 */
	public void stopMasterWorker() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			// The heartbeat timer is cancelled only here, so it keeps running after masterTimeTask
			// has cancelled the check timer.
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}
	}

	private TimerTask workerTimeTask = new TimerTask() {
		@Override
		public void run() {
			// 检测后台控制状态
			// 工作线程调用
			if (isMasterTerminated()) {
				callback.masterTerminated();
				stopWorkerThread();
			} else if (isMasterLost()) {
				callback.masterLost();
				stopWorkerThread();
			}
		}
	};

	private TimerTask masterTimeTask = new TimerTask() {
		@Override
		public void run() {
			// master 线程调用
			if (isWorkerTerminated()) {
				callback.workerTerminated();
				timer.cancel();
			}
			// Both checks run on each tick; once timer.cancel runs, no further ticks follow.
			if(isManuTerminated()) {
				callback.manuTerminated();
				timer.cancel();
			}
		}
	};

	/**
	 * 定期通知工作线程，主线程还活着
	 */
	private TimerTask keepAliveTimeTask = new TimerTask() {
		@Override
		public void run() {
			setKeepAlive();
		}
	};

	private void setKeepAlive() {
		cache.put(keepAliveKey, "" + System.currentTimeMillis());
	}

	/**
	 * 工作线程判断master线程是否存活
	 */
	public boolean isMasterLost() {
		String value = (String) cache.get(keepAliveKey);
		if (value == null) {
			return true;
		}
		long timestamp = Long.parseLong(value);
		// Example: a heartbeat written at 1,000,000 ms and checked at 1,080,000 ms gives 80,000 >
		// 78,000, so the master counts as lost.
		return (System.currentTimeMillis() - timestamp) > masterKeepAliveTimeout;
	}

	/**
	 * 工作线程判断主线程发出的停止工作通知
	 */
	public boolean isMasterTerminated() {
		String value = (String) cache.get(stateKey);
		return STATE_MASTER_TERMINATED.equals(value);
	}

	/**
	 * 主线程判断工作线程已经停止的通知
	 */
	public boolean isWorkerTerminated() {
		String value = (String) cache.get(stateKey);
		return value != null && STATE_TERMINATED.equals(value);
	}

	/**
	 * 获取终止时记录的异常信息
	 */
	public String getTerminatedException() {
		return (String) cache.get(exceptionKey);
	}

	/**
	 * 工作线程调用，完成或者工作线程异常退出调用
	 * 
	 * @param exception
	 */
	public void setTerminated(String exception) {
		// Writes only when no state is set, so an earlier master or manual stop is not
		// overwritten. The exception is stored only with the first terminated state.
		if (cache.get(stateKey) == null) {
			cache.put(stateKey, STATE_TERMINATED);
			if (exception != null) {
				cache.put(exceptionKey, exception);
			}
		}
	}

	/**
	 * 主线程调用，发出停止信号
	 */
	public void setMasterTerminated() {
		cache.put(stateKey, STATE_MASTER_TERMINATED);
	}
	
	/**
	 * 判断是否收到手工终止的通知
	 */
	public boolean isManuTerminated(){
		String value = (String) cache.get(stateKey);
		return value != null && STATE_MANUTERMINATED.equals(value);
	}
	
	/**
	 * 发出手工终止信号
	 * @param mrpContextId
	 */
	public static void setManuTerminated(String mrpContextId) {
		// Overwrites any state without checking it; the master sees it on its next 10 second
		// check.
		cache.put(makeStateKey(mrpContextId), STATE_MANUTERMINATED);
	}
 
}
