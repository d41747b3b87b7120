/*
 * Records timed step entries for a calculation task, both in the task's detail records through
 * TaskServiceHelper and in the platform log. Each entry carries a start time and a duration. The
 * plain write methods measure from the previous entry, writeInfoNew takes both ends from the
 * caller, and finish measures from when the logger was created. The cost type and task id should
 * be set before writing, since every stored entry is tagged with them.
 */
package kd.macc.cad.algox;

import java.io.Serializable;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.algox.calc.helper.TaskServiceHelper;

/**
 * 业务日志
 * 
 */
public class BizLogger implements Serializable {

	private static final Log logger = LogFactory.getLog(BizLogger.class);
	/**
	 * Creation time of the logger; finish and getTotalTime measure the whole run from here.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Moved forward on every write, so each entry's duration covers the time since the previous
	 * entry, or since creation for the first one.
	 */
	private long methodStartTime = System.currentTimeMillis();
	private long taskId = 0;
	private Long costTypeId = 0L;

	public Long getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(Long costTypeId) {
		this.costTypeId = costTypeId;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	/**
	 * 写入调试日志
	 * 
	 * @param catalog
	 * @param desc
	 */
	public void writeDebug(String catalog, String desc) {
		write(9, catalog, desc);
	}

	/**
	 * 写入信息日志
	 * 
	 * @param catalog
	 * @param desc
	 */
	public void writeInfo(String catalog, String desc) {
		write(3, catalog, desc);
	}

	/**
	 * 写入信息日志(开始时间和结束时间都不是自然写日志的时间)
	 * 
	 * @param catalog
	 * @param desc
	 */
	public void writeInfoNew(String catalog, String desc, long startTime, long endTime) {
		writeNew(3, catalog, desc, startTime, endTime);
	}

	/**
	 * 写入错误日志
	 * 
	 * @param catalog
	 * @param exp
	 */
	public void writeError(String catalog, Exception exp) {
		StringBuilder sb = new StringBuilder();
		// Business exceptions are stored as their message only. Other exceptions get their text
		// plus at most 31 stack frames, because the counter is checked after each frame is
		// appended.
		if (exp instanceof KDBizException) {
			write(2, catalog, exp.getMessage());
			return;
		}
		sb.append(exp);
		int i = 0;
		for (StackTraceElement e : exp.getStackTrace()) {
			sb.append("\n").append(e.toString());
			if (++i > 30) {
				break;
			}
		}
		write(2, catalog, sb.toString());
	}

	/**
	 * 写日志（开始时间和结束时间都不是一般写日志的时间）
	 * 
	 * @param errorType
	 * @param catalog
	 * @param desc
	 * @param startTime
	 * @param endTime
	 */
	private void writeNew(int errorType, String catalog, String desc, long startTime, long endTime) {
		long duration = endTime - startTime;
		write2db(errorType, startTime, duration, catalog, desc);
	}

	/**
	 * 写日志（以上次写日志的时间为开始时间）
	 * 
	 * @param errorType
	 * @param catalog
	 * @param desc
	 */
	private void write(int errorType, String catalog, String desc) {
		long startTime = methodStartTime;
		methodStartTime = System.currentTimeMillis();
		long duration = System.currentTimeMillis() - startTime;

		write2db(errorType, startTime, duration, catalog, desc);
	}

	private void write2db(int errorType, long startTime, long duration, String catalog, String desc) {
		// Type 9, used by writeDebug, goes only to the platform log. A failure to store an entry
		// is caught and logged, so writing a log line does not abort the caller.
		if (errorType != 9) {
			try {
				TaskServiceHelper.addTaskDetail(this.getCostTypeId(), this.getTaskId(), new Date(startTime), duration,
						errorType, catalog, desc);
			} catch (Exception exp) {
				logger.error("写入日志错误", exp);
			}
		}
		if (errorType == 2) {
			logger.error(String.format("%s耗时%sms:%s", catalog, duration, desc));
		} else {
			logger.info(String.format("%s耗时%sms:%s", catalog, duration, desc));
		}
	}

	public void finish(String catalog, String desc) {

		long duration = getTotalTime();

		// Unlike write2db, a failure here is not caught and reaches the caller.
		TaskServiceHelper.addTaskDetail(this.getCostTypeId(), this.getTaskId(), new Date(startTime), duration, 3,
				catalog, desc);
		logger.error(String.format("%s耗时%sms:%s", catalog, duration, desc));
	}

	public long getTotalTime() {
		return System.currentTimeMillis() - startTime;
	}

}
