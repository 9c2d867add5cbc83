/* Stand-in for the platform's audit log module (bof.repository.IOperationLogModule, not part of this product). */
package bof.repository;

/** The platform audit log: one row per user operation. */
public interface IOperationLogModule {
	void addOperationLog(String userName, String userAlias, String type, String detail, String sessionId);
}
