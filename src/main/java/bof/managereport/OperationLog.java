/*
 * Singleton that records designer report operations in the log module held by ManageReportModule.
 * Each entry is tagged with the current user's name and alias and the session id.
 */
package bof.managereport;

import bof.repository.IOperationLogModule;

import com.galtanor.managereport.util.DesignerReportOperationType;
import com.galtanor.util.CatalogElementType;

import org.apache.log4j.Logger;

/**
 * 模式报表操作日志
 */
public class OperationLog {
	private static Logger log = Logger.getLogger(OperationLog.class);

	/**
	 * Created once when the class loads; the private constructor keeps it the only instance.
	 */
	private static OperationLog operationLog = new OperationLog();

	public static OperationLog getInstance() {
		return operationLog;
	}

	private OperationLog() {
	}

	/**
	 * 添加操作日志
	 */
	public void addOperationLog(CatalogElementType resType, String resId,
			String resAlias, String remark,
			DesignerReportOperationType operationType) {
		String logDetail = "";
		// Every resource type reaches the default branch, which logs a fixed detail text under the
		// given operation type.
		switch (resType) {
		default:
			logDetail = "未认识的资源类型";
			addOperationLog(operationType, logDetail);
		}
	}

	public void addOperationLog(DesignerReportOperationType type,
			String detail) {
		// Reads the log module, the user and the session from ManageReportModule on each call, so
		// a current user and a session must exist whenever an entry is logged.
		IOperationLogModule operationLogModule = ManageReportModule
				.getInstance().getLogModule();
		String userName = ManageReportModule.getInstance().getStateModule()
				.getCurrentUser().getName();
		String userAlias = ManageReportModule.getInstance().getStateModule()
				.getCurrentUser().getAlias();
		String sessionId = ManageReportModule.getInstance().getStateModule()
				.getSession().getId();
		operationLogModule.addOperationLog(userName, userAlias, type.getMsg()
				, detail, sessionId);
	}

}
