/* Stand-in for the platform's audit log module implementation (not part of this product). */
package bof.repository;

import bof.connectionpool.ConnectionPool;
import bof.util.UUIDGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Writes audit rows into the platform table t_operationlog of the repository database (created by
 * the upgrade runner). Each row is committed at once, so the audit trail survives a rolled-back
 * request; a failure is logged and does not break the operation being audited.
 */
public class OperationLogModule implements IOperationLogModule {

	private static final Logger log = Logger.getLogger(OperationLogModule.class);

	private static final OperationLogModule INSTANCE = new OperationLogModule();

	public static OperationLogModule getInstance() {
		return INSTANCE;
	}

	protected OperationLogModule() {
	}

	public void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getInstance().getConnection(ConnectionPool.REPOSITORY);
			PreparedStatement ps = conn.prepareStatement("insert into t_operationlog"
					+ "(c_id, c_username, c_useralias, c_type, c_detail, c_sessionid, c_time) values(?,?,?,?,?,?,?)");
			ps.setString(1, UUIDGenerator.generate());
			ps.setString(2, userName);
			ps.setString(3, userAlias);
			ps.setString(4, type);
			ps.setString(5, detail);
			ps.setString(6, sessionId);
			ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			log.error("Cannot write the operation log: " + e.getMessage(), e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					// ignore
				}
			}
		}
	}
}
